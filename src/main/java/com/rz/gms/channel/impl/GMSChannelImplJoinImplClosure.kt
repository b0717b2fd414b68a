/*
 * Handles the server's answer to a join request. It turns the ack into one result code, hands that
 * code to GMSChannelImplJoinImplClosure1x1, and then answers the caller.
 */
package com.rz.gms.channel.impl

import com.rz.gms.ResultCallback
import com.rz.gms.connect.DBAck
import com.rz.gms.utils.DBAckResultUtils
import org.json.JSONObject

/**
 * 加入频道的应答：按 result 更新频道状态，0（加入）和 6（已在频道中）为成功
 */
internal class GMSChannelImplJoinImplClosure(channelImpl: GMSChannelImpl, private val callback: ResultCallback<Void>)
    : JoinImplAction(channelImpl), DBAck {

    override fun call(args: Array<Any?>) {
        // A non-null args[0] gives REQUEST_FAILED. Otherwise the code comes from the "result"
        // field, defaulting to 0. For example, {"result":6} gives 6, a success; a missing field or
        // a non-JSONObject args[1] gives 0, also a success.
        val result = if (args[0] != null) DBAckResultUtils.REQUEST_FAILED
            else (args.getOrNull(1) as? JSONObject)?.optInt("result", 0) ?: 0
        GMSChannelImplJoinImplClosure1x1(this).invoke(result)
        if (result == 0 || result == 6) {
            callback.onSuccess(null)
        } else {
            DBAckResultUtils.checkResponseError(args, "JOIN_CHANNEL", callback)
        }
    }
}
