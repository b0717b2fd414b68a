/*
 * Builds one socket.io Socket per login, with a reconnect schedule and the login parameters
 * URL-encoded into the connection query. It keeps the same IO.Options object so that updateQuery
 * and setReconnectDelayTimeByTimes can adjust it later.
 */
package com.rz.gms.connect

import com.rz.gms.bean.LoginParams
import io.socket.client.IO
import io.socket.client.Socket
import java.net.URLEncoder

/**
 * 为一次登录创建 socket，登录参数放在连接的 query 中
 */
class DbSocketFactory {

    private val RECONNECT_DELAY_STEP = 1000L
    private val RECONNECT_DELAY_MAX = 5000L
    private val options = IO.Options()
    private var socket: Socket? = null

    fun createSocket(url: String, loginParams: LoginParams): Socket {
        // forceNew makes socket.io create a new Manager for each call instead of sharing one for
        // the same URL.
        options.forceNew = true
        options.reconnectionDelay = RECONNECT_DELAY_STEP
        options.reconnectionDelayMax = RECONNECT_DELAY_MAX
        updateQuery(loginParams)
        socket = IO.socket(url, options)
        return socket!!
    }

    /**
     * 更新之后（重连时）使用的登录参数
     */
    fun updateQuery(loginParams: LoginParams) {
        // Each text value is URL-encoded, so an appId of "a b" is sent as "a+b". The timestamp is
        // a number and is appended as is.
        options.query = "appId=" + encode(loginParams.appId) + "&uid=" + encode(loginParams.uid) +
                "&token=" + encode(loginParams.token) + "&timestamp=" + loginParams.timeStamp
    }

    /**
     * 按重连次数加大重连间隔
     */
    fun setReconnectDelayTimeByTimes(times: Int) {
        // The delay is times × 1000 ms, capped at 5000: times 3 gives 3000, times 7 gives 5000.
        // Before createSocket, socket is null and nothing changes.
        socket?.io()?.reconnectionDelay(minOf(times * RECONNECT_DELAY_STEP, RECONNECT_DELAY_MAX))
    }

    private fun encode(value: String): String = URLEncoder.encode(value, "UTF-8")
}
