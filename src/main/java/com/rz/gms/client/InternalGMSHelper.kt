/*
 * Module-internal object, so only code inside this module reaches LogUtils.init through it.
 */
package com.rz.gms.client

import com.rz.gms.utils.LogUtils

internal object InternalGMSHelper {

    /**
     * 设置 SDK 日志目录，空路径不写文件
     */
    fun setLogPath(path: String) {
        LogUtils.init(path)
    }
}
