/*
 * Gathers values for a crash record: the app's version name and code from PackageManager, a device
 * id from GMSSysUtils and a throwable's full stack trace text. It also reports whether the
 * INTERNET permission is granted.
 */
package com.rz.gms.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.rz.gms.GMSSysUtils;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * 崩溃记录需要的应用与设备信息
 */
public class LogCollectorUtility {

    /**
     * 崩溃记录需要上传，要求网络权限
     */
    public static boolean hasPermission(Context context) {
        return PermissionsUtils.checkSelfPermission(context, Manifest.permission.INTERNET);
    }

    public static String getVerName(Context context) {
        PackageInfo info = getPackageInfo(context);
        // Both version getters fall back to an empty string when the package lookup fails.
        return info == null ? "" : info.versionName;
    }

    public static String getVerCode(Context context) {
        PackageInfo info = getPackageInfo(context);
        return info == null ? "" : String.valueOf(info.versionCode);
    }

    public static String getMid(Context context) {
        // The context argument is not used.
        return GMSSysUtils.INSTANCE.getDeviceId();
    }

    public static String getErrorInfo(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // printStackTrace writes the trace, including its cause chain, into the in-memory writer,
        // which is returned as one string.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    private static PackageInfo getPackageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
