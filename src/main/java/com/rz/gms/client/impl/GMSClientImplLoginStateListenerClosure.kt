/*
 * Bridges connection state changes to the login state's gmsClientListener. When that listener is
 * null, the change is dropped.
 */
package com.rz.gms.client.impl

import com.rz.gms.connect.DbSocketClientListener

/**
 * 把连接状态的变化交给客户端的 GMSClientListener
 */
internal class GMSClientImplLoginStateListenerClosure(private val loginState: GMSClientImplLoginState) : DbSocketClientListener {
    override fun onConnectionStateChanged(state: Int, reason: Int) {
        loginState.gmsClientListener?.onConnectionStateChanged(state, reason)
    }
}
