/*
 * Answers a peer message send by passing the ack's args, the caller's callback and the
 * PEER_MESSAGE tag to DBAckResultUtils.execVoidResult.
 */
package com.rz.gms.client.impl

import com.rz.gms.ResultCallback
import com.rz.gms.connect.DBAck
import com.rz.gms.utils.DBAckResultUtils

/**
 * 发送点对点消息的应答
 */
internal class GMSClientImplLoginStateSendMessageToPeerClosure(private val resultCallback: ResultCallback<Void>) : DBAck {
    override fun call(args: Array<Any?>) {
        DBAckResultUtils.execVoidResult(args, resultCallback, "PEER_MESSAGE")
    }
}
