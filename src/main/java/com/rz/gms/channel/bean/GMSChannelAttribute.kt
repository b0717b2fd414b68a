package com.rz.gms.channel.bean

/**
 * 频道属性
 */
data class GMSChannelAttribute(val key: String, val value: String)
