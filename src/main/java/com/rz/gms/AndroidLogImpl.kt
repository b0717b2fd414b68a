/*
 * Maps each log level to an android.util.Log call: the client's info filter goes to Log.i, its
 * error filter to Log.e, and any other level to Log.wtf.
 */
package com.rz.gms

import android.util.Log
import com.rz.gms.client.GMSClient
import com.rz.gms.utils.LogUtils

/**
 * 把 SDK 日志输出到 android.util.Log
 */
class AndroidLogImpl : LogUtils.LogInterface {

    override fun log(level: Int, tag: String, msg: String) {
        when (level) {
            GMSClient.LOG_FILTER_INFO -> Log.i(tag, msg)
            GMSClient.LOG_FILTER_ERROR -> Log.e(tag, msg)
            else -> Log.wtf(tag, msg)
        }
    }
}
