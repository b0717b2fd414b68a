/*
 * Turns an integer join result into the channel state of joinImpl's channelImpl, setting it to
 * joined or idle.
 */
package com.rz.gms.channel.impl

class GMSChannelImplJoinImplClosure1x1(private val joinImpl: JoinImplAction) : (Int) -> Unit {
    override fun invoke(result: Int) {
        // Only results 0 and 6 give STATE_JOINED; 5 and every other value give STATE_IDEL.
        when (result) {
            0 -> joinImpl.channelImpl.channelState = joinImpl.channelImpl.STATE_JOINED
            5 -> joinImpl.channelImpl.channelState = joinImpl.channelImpl.STATE_IDEL
            6 -> joinImpl.channelImpl.channelState = joinImpl.channelImpl.STATE_JOINED
            else -> joinImpl.channelImpl.channelState = joinImpl.channelImpl.STATE_IDEL
        }
    }
}
