/*
 * Checks whether a network is currently connected by asking the system ConnectivityManager for its
 * active network. A missing manager and no active network both count as offline.
 */
package com.rz.gms.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class ConnectUtils {

    /**
     * 当前是否有可用的网络连接
     */
    public static boolean CheckNetWork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager == null ? null : manager.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }
}
