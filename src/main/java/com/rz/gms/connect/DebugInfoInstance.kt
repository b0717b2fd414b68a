/*
 * Process-wide mutable holder of debug strings. Because it is a single object, every client in the
 * process overwrites the same fields, as each prepareConnect does with tavernServer.
 */
package com.rz.gms.connect

/**
 * 调试信息：配置服务地址、tavern 服务器、连接 id 和登录参数
 */
object DebugInfoInstance {

    var apiServer: String? = null

    var tavernServer: String? = null

    var connectionId: String? = null

    var loginArguments: String? = null

    fun setLoginArguments(uid: String, token: String, timeStamp: Long) {
        loginArguments = "uid=$uid, token=$token, timeStamp=$timeStamp"
    }

    fun clearLoginArguments() {
        loginArguments = null
    }
}
