/*
 * Tracks one user's login through five states. startLogin is the only guarded transition: it
 * accepts idle or failed, records the uid and moves to starting. Because it is synchronized, only
 * one of two racing calls can pass. The other setters overwrite the volatile state without checks.
 */
package com.rz.gms.connect

/**
 * 当前用户及其登录状态
 */
class UserModel {

    class UserInfo(var uid: String = "")

    private val STATE_IDLE = 0
    private val STATE_LOGIN_START = 1
    private val STATE_LOGINED = 2
    private val STATE_LOGIN_FAILED = 3
    private val STATE_DISCONNECT = 4

    @Volatile
    private var state = STATE_IDLE

    val userInfo = UserInfo()

    fun canLogin(): Boolean = state == STATE_IDLE || state == STATE_LOGIN_FAILED

    //断线重连期间仍视为已登录
    fun isLogin(): Boolean = state == STATE_LOGINED || state == STATE_DISCONNECT

    fun isLoginStart(): Boolean = state == STATE_LOGIN_START

    @Synchronized
    fun startLogin(uid: String): Boolean {
        // A start while starting, logged in or disconnected returns false and keeps the previous
        // uid.
        if (!canLogin()) return false
        userInfo.uid = uid
        state = STATE_LOGIN_START
        return true
    }

    fun loginSuccess() {
        state = STATE_LOGINED
    }

    fun loginFailed() {
        state = STATE_LOGIN_FAILED
    }

    fun loginDisconnect() {
        state = STATE_DISCONNECT
    }

    fun logout() {
        state = STATE_IDLE
    }

    fun isloginFailed(): Boolean = state == STATE_LOGIN_FAILED

    fun isLoginDisconnect(): Boolean = state == STATE_DISCONNECT
}
