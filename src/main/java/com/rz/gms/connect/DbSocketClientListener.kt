/*
 * Receives connection state and reason codes, which DbSocketClient forwards through
 * notifyConnectionState.
 */
package com.rz.gms.connect

interface DbSocketClientListener {

    fun onConnectionStateChanged(state: Int, reason: Int)
}
