/*
 * Static, unsynchronized holder; DbSocketClient.prepareConnect fails while configBean is null.
 */
package com.rz.gms.connect.config;

/**
 * 当前有效的服务器配置
 */
public class ConstantConfigure {

    public static ConfigBean configBean;
}
