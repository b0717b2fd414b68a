/*
 * Answers a leave request. When DBAckResultUtils.checkResponseError returns false, the channel is
 * set idle before onSuccess runs, so the callback already sees the new state. Otherwise the state
 * is left unchanged.
 */
package com.rz.gms.channel.impl

import com.rz.gms.ResultCallback
import com.rz.gms.connect.DBAck
import com.rz.gms.utils.DBAckResultUtils

/**
 * 离开频道的应答：成功后频道回到空闲状态
 */
internal class GMSChannelImplLeaveImplClosure(private val channelImpl: GMSChannelImpl, private val callback: ResultCallback<Void>) : DBAck {

    override fun call(args: Array<Any?>) {
        if (!DBAckResultUtils.checkResponseError(args, "LEAVE_CHANNEL", callback)) {
            channelImpl.channelState = channelImpl.STATE_IDEL
            callback.onSuccess(null)
        }
    }
}
