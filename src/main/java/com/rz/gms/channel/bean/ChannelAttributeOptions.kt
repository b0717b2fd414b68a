package com.rz.gms.channel.bean

/**
 * 频道属性操作选项，notify 为 true 时通知频道成员
 */
class ChannelAttributeOptions(var notify: Boolean)
