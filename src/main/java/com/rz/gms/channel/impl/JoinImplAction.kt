package com.rz.gms.channel.impl

/**
 * 加入频道的操作，持有要更新状态的频道
 */
open class JoinImplAction internal constructor(internal val channelImpl: GMSChannelImpl)
