/*
 * Owns one client's socket.io connection. prepareConnect discards any previous Socket and
 * NetStateCenter and builds new ones for the first tavern server in ConstantConfigure. It then
 * re-applies the remembered event names and login-state listeners, so registrations made before or
 * between logins carry over; startConnect opens the socket afterwards. Each event name gets a
 * single socket hook that dispatches to its handlers in eventFactory. initDBSocket must run before
 * reconnect, disconnect or forceUpdateQuery, which read the lateinit userModel.
 */
package com.rz.gms.connect

import com.rz.gms.bean.LoginParams
import com.rz.gms.callback.LoginStateCallback
import com.rz.gms.connect.config.ConstantConfigure
import io.socket.client.Ack
import io.socket.client.Socket
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedQueue

/**
 * 与 tavern 服务器的 socket 连接：每次登录创建新的 Socket 和 NetStateCenter，
 * 事件处理者和登录状态监听在多次登录之间保留
 */
class DbSocketClient {

    private val eventFactory = DBSocketEventFactory()
    /**
     * Holds the names already hooked, so each name is hooked once per socket however many handlers
     * share it.
     */
    private val eventNames = ConcurrentHashMap.newKeySet<String>()
    private val loginStateCallbacks = ConcurrentLinkedQueue<LoginStateCallback>()
    private var listener: DbSocketClientListener? = null
    private lateinit var userModel: UserModel
    private var dbSocketFactory: DbSocketFactory? = null
    private var socket: Socket? = null
    private var netStateCenter: NetStateCenter? = null

    fun initDBSocket(listener: DbSocketClientListener, userModel: UserModel) {
        this.listener = listener
        this.userModel = userModel
    }

    @Synchronized
    fun prepareConnect(loginParams: LoginParams) {
        // The old socket's listeners are removed and the socket is closed first, so its events can
        // no longer reach eventFactory.
        releaseSocket()
        // Only index 0 is used. An empty tavernServers list throws IndexOutOfBoundsException; a
        // null configBean or data throws NullPointerException.
        val url = ConstantConfigure.configBean.data.tavernServers[0]
        DebugInfoInstance.tavernServer = url
        val factory = DbSocketFactory()
        val newSocket = factory.createSocket(url, loginParams)
        dbSocketFactory = factory
        socket = newSocket
        eventNames.forEach { hookEvent(newSocket, it) }
        val center = NetStateCenter(newSocket, listener, this, userModel, factory)
        loginStateCallbacks.forEach { center.registerLoginStateListener(it) }
        netStateCenter = center
    }

    fun startConnect(uid: String) {
        // Connects only when NetStateCenter accepts the uid. Before any prepareConnect, the null
        // center makes the comparison false and nothing happens.
        if (netStateCenter?.startConnect(uid) == true) {
            socket?.connect()
        }
    }

    fun sendSocketMsg(event: String, json: JSONObject, ack: DBAck) {
        // With no socket, the emit is skipped and ack is never called, so the caller's callback
        // never fires.
        socket?.emit(event, arrayOf<Any>(json), Ack { args -> ack.call(args) })
    }

    fun registerEventListener(event: String, eventInterface: EventInterface) {
        eventFactory.addEventInterface(event, eventInterface)
        // Only a new name is hooked. If no socket exists yet, the hook is added at the next
        // prepareConnect.
        if (eventNames.add(event)) {
            socket?.let { hookEvent(it, event) }
        }
    }

    /**
     * The event names stay hooked; dispatch simply finds fewer handlers.
     */
    fun removeEventListenerByTag(tag: String) {
        eventFactory.removeEventInterfaceByTag(tag)
    }

    fun registerLoginStateListener(loginStateCallback: LoginStateCallback) {
        if (!loginStateCallbacks.contains(loginStateCallback)) {
            loginStateCallbacks.add(loginStateCallback)
        }
        netStateCenter?.registerLoginStateListener(loginStateCallback)
    }

    fun unRegisterLoginStateListener(loginStateCallback: LoginStateCallback) {
        loginStateCallbacks.remove(loginStateCallback)
        netStateCenter?.unRegisterLoginStateListener(loginStateCallback)
    }

    fun notifyConnectionState(state: Int, reason: Int) {
        listener?.onConnectionStateChanged(state, reason)
    }

    /**
     * 已登录的用户连接断开后重新连接，登录参数不变
     */
    fun reconnect() {
        val current = socket ?: return
        // Runs only for a logged-in user whose socket is not connected. The same socket then
        // reconnects with its current query.
        if (userModel.isLogin() && !current.connected()) {
            userModel.loginDisconnect()
            current.connect()
        }
    }

    /**
     * 断开连接，用户回到空闲状态，并通知登录状态监听者 STATE_IDEL
     */
    fun disconnect() {
        userModel.logout()
        socket?.disconnect()
        // reversed() iterates over a copy, so listeners that unregister during the callback do not
        // disturb the loop. The newest listener hears STATE_IDEL first.
        for (item in loginStateCallbacks.reversed()) {
            item.onStateChange(LoginStateCallback.STATE_IDEL, "")
        }
    }

    @Synchronized
    fun destroy() {
        releaseSocket()
        eventFactory.clear()
        eventNames.clear()
        loginStateCallbacks.clear()
    }

    /**
     * 更新重连时使用的登录参数（如新的 token），未登录时返回 false
     */
    fun forceUpdateQuery(loginParams: LoginParams): Boolean {
        val factory = dbSocketFactory ?: return false
        if (!userModel.isLogin()) return false
        factory.updateQuery(loginParams)
        return true
    }

    private fun hookEvent(target: Socket, event: String) {
        target.on(event) { args ->
            eventFactory.getEvent(event)?.let { ArrayList(it) }?.forEach { it.invoke(*args) }
        }
    }

    private fun releaseSocket() {
        // The center is stopped before socket.off() and close(). Every reference is then cleared,
        // so later calls see no connection.
        netStateCenter?.stopReconnectThread()
        netStateCenter?.release()
        netStateCenter = null
        socket?.off()
        socket?.close()
        socket = null
        dbSocketFactory = null
    }
}
