package com.rz.gms.channel.bean

/**
 * 频道成员
 */
data class GMSChannelMember(val channelId: String, val userId: String)
