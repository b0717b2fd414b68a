/*
 * Builds file-system paths and device description strings from Android platform APIs. The log path
 * uses a package-named folder on external storage only when both storage permissions are granted
 * and media is mounted. Otherwise it falls back to the external cache dir, then the internal cache
 * dir, and "log" is appended in every case. Device strings join Build fields with "/" and are
 * lowercased, except in one special case inside getDeviceId.
 */
package com.rz.gms

import android.Manifest
import android.content.Context
import android.os.Build
import android.os.Environment
import com.rz.gms.utils.EmptyUtils
import com.rz.gms.utils.PermissionsUtils
import java.io.File
import java.util.regex.Pattern

object GMSSysUtils {

    /**
     * 获取GMS文件保存的路径
     */
    fun getAppStorageDir(context: Context): String {
        var path = ""
        // Both WRITE and READ external storage permissions must be granted; if either is missing,
        // the path falls back to a cache directory.
        val haveStoreFilePermission = checkSaveFilePermissions(context)
        val state = Environment.getExternalStorageState()
        if (haveStoreFilePermission && Environment.MEDIA_MOUNTED == state) {
            if (Environment.getExternalStorageDirectory() != null) {
                path = Environment.getExternalStorageDirectory().absolutePath +
                        File.separatorChar + context.packageName
            } else {
                path = (context.externalCacheDir ?: context.cacheDir).absolutePath
            }
        } else {
            // externalCacheDir is null when shared storage is unavailable, so internal cacheDir is
            // the last resort.
            path = (context.externalCacheDir ?: context.cacheDir).absolutePath
        }
        path += File.separator + "log"
        return path
    }

    /**
     * 获取应用的私有路径
     */
    private fun getPirvatePath(context: Context): String {
        var path: String
        path = context.getDir(context.packageName, Context.MODE_PRIVATE).absolutePath
        // External cache replaces the private dir only when its path is empty; if external cache
        // is also null, the empty string is returned.
        if (EmptyUtils.isEmpty(path)) {
            if (context.externalCacheDir != null) {
                path = context.externalCacheDir!!.absolutePath
            }
        }
        return path
    }

    /**
     * 检查外部存储的读写权限
     *
     * @return boolean
     */
    private fun checkSaveFilePermissions(context: Context?): Boolean {
        var result = true
        val permissionString = arrayOf(
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )
        if (PermissionsUtils.checkSelfPermissions(context, permissionString) == false) {
            result = false
        }
        return result
    }

    /**
     * 获取配置文件存放路径
     */
    fun getCacheDir(context: Context): String {
        val sb = StringBuffer()
        // Result keeps a trailing separator, e.g. "<private dir>/config/".
        sb.append(getPirvatePath(context)).append(File.separator).append("config").append(File.separator)
        return sb.toString()
    }

    /**
     * 获取本地库路径
     */
    fun getNativeLibraryDir(context: Context): String {
        return context.getApplicationInfo().nativeLibraryDir
    }

    fun getDeviceId(): String {
        var device = Build.MANUFACTURER + "/" + Build.MODEL + "/" +
                Build.PRODUCT + "/" + Build.DEVICE + "/" + Build.VERSION.SDK_INT + "/" + System.getProperty(
            "os.version"
        )
        if (device != null) {
            device = device.toLowerCase()
        }
        val id = Build.ID
        // find() with this pattern checks whether Build.ID ends in an uppercase letter, then a
        // letter from A to M, then a digit.
        val pattern = Pattern.compile(".*[A-Z][A-M][0-9]$")
        val matcher = pattern.matcher(id)
        // All four conditions must hold. The replacement string drops the manufacturer and is not
        // lowercased, because it is built after the lowercasing step.
        if (Build.BRAND.toLowerCase() == "samsung" && Build.DEVICE.toLowerCase().startsWith("cs02") && !matcher.find() && Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            device = "yeshen/simulator/" + Build.MODEL + "/" +
                    Build.PRODUCT + "/" + Build.DEVICE + "/" + Build.VERSION.SDK_INT + "/" + System.getProperty(
                "os.version"
            )
        }
        return device
    }

    fun getDeviceInfo(): String {
        // For example, "Google/Pixel" becomes "google/pixel".
        var deviceInfo = Build.MANUFACTURER + "/" + Build.MODEL
        if (deviceInfo != null) {
            deviceInfo = deviceInfo.toLowerCase()
        }
        return deviceInfo
    }

    fun getSystemInfo(): String {
        return "Android/" + Build.VERSION.RELEASE
    }
}
