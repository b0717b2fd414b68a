package com.rz.gms.client

import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.user.GMSAttributeWithState

/**
 * 客户端事件回调
 */
interface GMSClientListener {

    /**
     * 连接状态改变，state 与 reason 取值见 Connect
     */
    fun onConnectionStateChanged(state: Int, reason: Int)

    /**
     * 收到点对点消息
     */
    fun onMessageReceived(message: GMSMessage, peerId: String)

    /**
     * 订阅的用户在线状态改变
     */
    fun onPeersOnlineStatusChanged(peersStatus: Map<String, Int>)

    /**
     * 订阅的用户属性改变
     */
    fun onPeersUserAttributesChanged(peersAttributes: Map<String, List<GMSAttributeWithState>>)

    /**
     * 登录 token 过期
     */
    fun onTokenExpired()
}
