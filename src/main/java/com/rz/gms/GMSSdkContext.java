/*
 * Abstract provider of the data and config paths, device identity, system description and network
 * check that the SDK reads at runtime.
 */
package com.rz.gms;

/**
 * SDK 运行所需的环境信息（Android 上由 Context 提供）
 */
public abstract class GMSSdkContext {

    public abstract String getDataDir();

    public abstract String getConfigDir();

    public abstract String getDeviceId();

    public abstract String getDeviceInfo();

    public abstract String getSystemInfo();

    public abstract boolean checkNetWork();
}
