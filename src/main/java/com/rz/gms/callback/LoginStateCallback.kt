/*
 * Listener for login state changes, with the states as constants 1 to 5. Under the rule in the
 * interface comment (at most STATE_RECONNECT_SUCCESS, excluding STATE_IDEL), the logged-in values
 * are 2 and 3.
 */
package com.rz.gms.callback

/**
 * 登录状态变化回调；状态值在 LoginStateConstant.STATE_CONSTANT 的掩码之内，
 * 不大于 STATE_RECONNECT_SUCCESS 的（STATE_IDEL 除外）表示已登录
 */
interface LoginStateCallback {

    fun onStateChange(state: Int, info: String)

    companion object {
        const val STATE_IDEL = 1
        const val STATE_LOGINED = 2
        const val STATE_RECONNECT_SUCCESS = 3
        const val STATE_DISCONNECT = 4
        const val STATE_LOGIN_Failed = 5
    }
}
