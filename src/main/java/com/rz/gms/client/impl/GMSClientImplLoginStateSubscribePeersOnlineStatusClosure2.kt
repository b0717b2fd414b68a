/*
 * Answers an online-status subscription by passing the ack's args, the caller's callback and the
 * SUBSCRIPTION tag to DBAckResultUtils.execVoidResult.
 */
package com.rz.gms.client.impl

import com.rz.gms.ResultCallback
import com.rz.gms.connect.DBAck
import com.rz.gms.utils.DBAckResultUtils

/**
 * 订阅用户在线状态的应答
 */
internal class GMSClientImplLoginStateSubscribePeersOnlineStatusClosure2(private val resultCallback: ResultCallback<Void>) : DBAck {
    override fun call(args: Array<Any?>) {
        DBAckResultUtils.execVoidResult(args, resultCallback, "SUBSCRIPTION")
    }
}
