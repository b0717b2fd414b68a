/*
 * Credentials for one login. appId starts empty and changes only through setAppid, because its
 * property setter is private.
 */
package com.rz.gms.bean

/**
 * 登录参数；timeStamp 为生成 token 时的秒级时间戳
 */
class LoginParams(var token: String, var uid: String, var timeStamp: Long) {

    var appId: String = ""
        private set

    fun setAppid(appId: String) {
        this.appId = appId
    }
}
