package com.rz.gms.connect.bean

/**
 * 当前连接的服务器信息
 */
data class TavernSocket(val apiServer: String?, val tavernServer: String?, val connectionId: String?)
