/*
 * Passes the server's answer to a channel message send to DBAckResultUtils.execVoidResult, along
 * with the caller's callback and the CHANNEL_MESSAGE tag.
 */
package com.rz.gms.channel.impl

import com.rz.gms.ResultCallback
import com.rz.gms.connect.DBAck
import com.rz.gms.utils.DBAckResultUtils

/**
 * 发送频道消息的应答
 */
internal class GMSChannelImplSendMessageImplClosure(private val callback: ResultCallback<Void>) : DBAck {

    override fun call(args: Array<Any?>) {
        DBAckResultUtils.execVoidResult(args, callback, "CHANNEL_MESSAGE")
    }
}
