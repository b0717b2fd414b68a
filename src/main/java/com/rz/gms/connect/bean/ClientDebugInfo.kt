package com.rz.gms.connect.bean

/**
 * 调试信息
 */
data class ClientDebugInfo(val tavernSocket: TavernSocket, val loginArguments: String?)
