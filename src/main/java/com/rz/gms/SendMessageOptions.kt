package com.rz.gms

/**
 * 点对点消息的发送选项
 */
class SendMessageOptions(var enableOfflineMessaging: Boolean, var enableHistoricalMessaging: Boolean)
