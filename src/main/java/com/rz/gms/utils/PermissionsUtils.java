/*
 * Static helpers that check and request Android runtime permissions, treating every permission as
 * granted below Android 6.0, which has no runtime checks.
 */
package com.rz.gms.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionsUtils {

    /**
     * Returns false for a null context or an empty permission name. From API 23 it asks
     * ContextCompat; below that it returns true because permissions are granted at install.
     */
    public static boolean checkSelfPermission(Context context, String permission) {
        if (context == null || TextUtils.isEmpty(permission)) {
            return false;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { // android 6.0
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        } else { // android 6.0以下
            return true;
        }
    }

    /**
     * True when every non-empty name is granted. A null array, a null context or an API level
     * below 23 also yields true, empty names are skipped, and the loop stops at the first denied
     * permission.
     */
    public static boolean checkSelfPermissions(Context context, String[] permissions){
        if(permissions == null){
            return true;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && null != context) {
            for(String permission : permissions){
                if(!TextUtils.isEmpty(permission)){
                    if(ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED){
                        return false;
                    }
                }
            }
            return true;
        }else {
            return true;
        }
    }

    /**
     * A null activity is ignored; otherwise the answer arrives asynchronously in the activity's
     * onRequestPermissionsResult with requestCode.
     */
    public static void reqeustPermission(Activity activity, String[] permissions, int requestCode) {
        if (activity != null) {
            ActivityCompat.requestPermissions(activity,permissions , requestCode);
        }
    }
}
