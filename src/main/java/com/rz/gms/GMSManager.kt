/*
 * Builds GMSClient instances by handing GMSClientImpl an anonymous GMSSdkContext, together with
 * the app id, optional options and listener, which pass through unchanged. The context supplies
 * storage directories, device and system details and a network check. The two overloads differ
 * only in how that context answers: one takes its answers from an Android Context, the other works
 * without one.
 */
package com.rz.gms

import android.content.Context
import com.rz.gms.client.GMSClient
import com.rz.gms.client.GMSClientListener
import com.rz.gms.client.impl.GMSClientImpl
import com.rz.gms.connect.bean.Options
import com.rz.gms.utils.ConnectUtils

object GMSManager {

    /**
     * Each context method reads from the captured Context or GMSSysUtils at the moment it is
     * called, so nothing is cached here; data goes to app storage and config to the cache
     * directory.
     */
    fun createGMSInstance(context: Context, appId: String, options: Options?, gmsClientListener: GMSClientListener): GMSClient {
        return GMSClientImpl(object : GMSSdkContext() {
            override fun getDataDir(): String {
                return GMSSysUtils.getAppStorageDir(context)
            }

            override fun getConfigDir(): String {
                return GMSSysUtils.getCacheDir(context)
            }

            override fun getDeviceId(): String {
                return GMSSysUtils.getDeviceId()
            }

            override fun getDeviceInfo(): String {
                return GMSSysUtils.getDeviceInfo()
            }

            override fun getSystemInfo(): String {
                return GMSSysUtils.getSystemInfo()
            }

            override fun checkNetWork(): Boolean {
                // Network availability is checked through ConnectUtils using the captured Context.
                return ConnectUtils.CheckNetWork(context)
            }
        }, appId = appId, options = options, gmsClientListener = gmsClientListener)

    }

    /**
     * Meant for use without an Android Context. Every directory, device and system value returned
     * is an empty string, and checkNetWork always returns true, so this context never reports the
     * network as down.
     */
    fun createGMSInstance(appId: String, options: Options?, gmsClientListener: GMSClientListener): GMSClient {
        return GMSClientImpl(object : GMSSdkContext() {
            override fun getDataDir(): String {
                return ""
            }

            override fun getConfigDir(): String {
                return ""
            }

            override fun getDeviceId(): String {
                return ""
            }

            override fun getDeviceInfo(): String {
                return ""
            }

            override fun getSystemInfo(): String {
                return ""
            }

            override fun checkNetWork(): Boolean {
                return true
            }
        }, appId = appId, options = options, gmsClientListener = gmsClientListener)

    }
}
