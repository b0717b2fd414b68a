/*
 * Holds login state constants: one number derived from LoginStateCallback.STATE_IDEL and reason
 * strings for kick-off, disconnects, server exit and login failures, which @JvmField exposes to
 * Java as static fields.
 */
package com.rz.gms.constant

import com.rz.gms.callback.LoginStateCallback

object LoginStateConstant {
    /**
     * Shifting STATE_IDEL left by 7 and subtracting 1 gives STATE_IDEL * 128 - 1.
     */
    @JvmField
    val STATE_CONSTANT = (LoginStateCallback.STATE_IDEL shl 7) - 1
    @JvmField
    val STATE_KICK_OFF_REASON = "KickOff".trim()
    //socket连接在卡顿等情况下断开或者服务端主动断开。具体根据不同的Sdk接入的事件用于区分回调变化
    @JvmField
    val STATE_SERVER_DISCONNECT_REASON = "io server disconnect".trim()
    @JvmField
    val STATE_CLIENT_DISCONNECT_REASON = "io client disconnect".trim()
    @JvmField
    val STATE_SERVER_EXIT_REASON = "serverExit".trim()
    /**
     * Each login failure reason is "loginFail: " followed by the failure kind, and trim() leaves
     * these literals unchanged.
     */
    @JvmField
    val STATE_SERVER_TOKENEXIRED_REASON = "loginFail: ExpiredToken".trim()
    @JvmField
    val STATE_SERVER_TOKENINVALED_REASON = "loginFail: InvalidToken".trim()
    @JvmField
    val STATE_SERVER_TOKENFAIL_REASON = "loginFail: AuthFail".trim()
    @JvmField
    val STATE_SERVER_TOKEN_InvalidAppid_REASON = "loginFail: InvalidAppId".trim()
    @JvmField
    val STATE_SERVER_TOKEN_InvalArgs_REASON = "loginFail: InvalidArgument".trim()
    @JvmField
    val STATE_SERVER_APP_FORBIDDEN_REASON = "loginFail: AppForbidden".trim()
}
