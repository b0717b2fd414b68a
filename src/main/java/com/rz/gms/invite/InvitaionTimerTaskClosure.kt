/*
 * Fallback failure callback that logs the ErrorInfo under the InvitaionTimerTask tag and passes
 * nothing on to any caller.
 */
package com.rz.gms.invite

import com.rz.gms.ErrorInfo
import com.rz.gms.callback.ResultCallbackFail
import com.rz.gms.utils.LogUtils

/**
 * 未指定失败回调时使用：只记录日志
 */
class InvitaionTimerTaskClosure : ResultCallbackFail {
    override fun onFailure(errorInfo: ErrorInfo) {
        LogUtils.e("InvitaionTimerTask", errorInfo)
    }
}
