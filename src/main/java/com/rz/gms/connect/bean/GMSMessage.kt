package com.rz.gms.connect.bean

import java.nio.ByteBuffer

/**
 * 消息：文本或二进制内容
 */
class GMSMessage(
    var text: String? = null,
    var serverTime: Long = 0,
    var isOfflineMessage: Boolean = false,
    var buffer: ByteBuffer? = null
)
