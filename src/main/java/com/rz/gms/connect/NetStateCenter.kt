/*
 * Turns socket events into login states and drives automatic reconnection. Construction registers
 * TAG-tagged handlers on the DbSocketClient, and those handlers report LoginStateCallback states
 * through onStateChange. Unrecognised disconnects, and connect errors after the first login, call
 * startReconnectThread, which hands this object to the shared pool so run can make one delayed
 * reconnect. A login success stops reconnection and resets the counter, and release removes the
 * handlers and listeners.
 */
package com.rz.gms.connect

import com.rz.gms.callback.LoginStateCallback
import com.rz.gms.constant.LoginStateConstant
import com.rz.gms.utils.LogUtils
import io.socket.ThreadPoolManager
import io.socket.client.Socket
import java.util.concurrent.ConcurrentLinkedQueue

class NetStateCenter(socketInstance: Socket, listener: DbSocketClientListener?, dbSocketClient: DbSocketClient, _userModelInfo: UserModel, dbSocketFactory: DbSocketFactory?): Runnable {

    internal var socketInstance: Socket
    private var listener: DbSocketClientListener?
    internal var dbSocketClient: DbSocketClient
    private var TAG: String = "NetStateCenter"
    /**
     * Each callback is held once, since registerLoginStateListener skips duplicates.
     */
    private var loginStateCallbackLists = ConcurrentLinkedQueue<LoginStateCallback>()
    /**
     * Cleared by the first LOGIN_SUCCESS. While it is true, a connect error counts as a failed
     * login instead of starting reconnection, and success is reported as STATE_LOGINED.
     */
    var firstConnect = true  //是否第一次连接
    private var startReconnectThread = true
    private val RECONNECT_TIME_DELAY = 10000L
    internal var userModelInfo: UserModel?
    internal var dbSocketFactory: DbSocketFactory? = dbSocketFactory
    /**
     * Stored by the DISCONNECT_REASON event and consumed by the next server-side disconnect, which
     * reports it once and empties it.
     */
    private var disconnectReason: String = ""
    private var hasStartCheckThread = true
    /**
     * Reconnects made by run since the last login success or stopReconnectThread.
     */
    internal var autoConnectTimes = 0
    private val AUTO_CONNECT_TIME = 6

    init {
        this.socketInstance = socketInstance
        this.listener = listener
        this.dbSocketClient = dbSocketClient
        userModelInfo = _userModelInfo
        initSocketListener()
    }

    /**
     * 注册事件
     */
    private fun  initSocketListener() {
        // Every handler carries TAG so that clearSocketEvent can remove them all in one call.
        dbSocketClient.registerEventListener("connect", object : EventInterface(TAG) {
            override fun invoke(vararg obj: Any?) {
                LogUtils.i("LOG_TYPE_CONNECT : ", "EVENT_CONNECT: ")
            }
        })

        dbSocketClient.registerEventListener("reconnect", object : EventInterface(TAG) {
            override fun invoke(vararg obj: Any?) {
                LogUtils.i("LOG_TYPE_CONNECT : ", "EVENT_RECONNECT: " + obj[0])
            }
        })

        dbSocketClient.registerEventListener("disconnect", object : EventInterface(TAG) {
            override fun invoke(vararg obj: Any?) {
                val reason = obj[0] as String
                LogUtils.e("LOG_TYPE_CONNECT : ", "EVENT_DISCONNECT: " + reason)
                // A server disconnect is reported only if a reason arrived beforehand; with an
                // empty stored reason nothing is reported and no reconnect starts.
                if (reason == LoginStateConstant.STATE_SERVER_DISCONNECT_REASON) {
                    if (disconnectReason != "") {
                        onStateChange(LoginStateCallback.STATE_DISCONNECT, disconnectReason)
                        disconnectReason = ""
                    }
                }
                else if (reason == LoginStateConstant.STATE_CLIENT_DISCONNECT_REASON) {
                    // A client-initiated disconnect is only logged, with no state change and no
                    // reconnect.
                    LogUtils.e("EVENT_DISCONNECT ", "LOGOUT  STATE_CLIENT_DISCONNECT_REASON")
                }
                else {
                    // Any other reason is treated as an unexpected drop: listeners get the raw
                    // reason and reconnection begins.
                    onStateChange(LoginStateCallback.STATE_DISCONNECT, reason)
                    startReconnectThread()
                }
            }
        })


        dbSocketClient.registerEventListener("connect_error", object : EventInterface(TAG) {
            override fun invoke(vararg obj: Any?) {
                val errMsg = (obj[0] as Throwable).message!!
                LogUtils.e("LOG_TYPE_CONNECT : ", "EVENT_CONNECT_ERROR: " + errMsg)
                // Before the first login success, an error means the login itself failed, so no
                // retry is made here.
                if (firstConnect) {
                    if (userModelInfo != null) userModelInfo!!.loginFailed()
                    onStateChange(LoginStateCallback.STATE_LOGIN_Failed, errMsg)
                }
                else {
                    LogUtils.e("LOG_TYPE_CONNECT : ", "发生错误, 关闭连接, 重新连接")
                    startReconnectThread()
                }
            }
        })


        dbSocketClient.registerEventListener("reconnect_attempt", object : EventInterface(TAG) {
            override fun invoke(vararg obj: Any?) {
                val currentConnectTimes = obj[0] as Int
                LogUtils.e("LOG_TYPE_CONNECT : ", "EVENT_RECONNECT_ATTEMPT: " + currentConnectTimes)

                // The delay before the next attempt is set from the attempt number, and only
                // attempt 1 announces RECONNECTING.
                dbSocketFactory?.setReconnectDelayTimeByTimes(currentConnectTimes)
                if (currentConnectTimes == 1) {
                    dbSocketClient.notifyConnectionState(Connect.CONNECTION_STATE_RECONNECTING,
                            Connect.CONNECTION_CHANGE_REASON_INTERRUPTED)
                }

            }
        })


        //登录成功时区分是第一次连接还是断线重连
        dbSocketClient.registerEventListener(DbSocketEvent.LOGIN_SUCCESS, object : EventInterface(TAG) {
            override fun invoke(vararg obj: Any?) {
                // Reconnection is stopped and the counter reset before listeners hear of the
                // success.
                DebugInfoInstance.connectionId = socketInstance.id()
                if (userModelInfo != null) userModelInfo!!.loginSuccess()
                autoConnectTimes = 0
                stopReconnectThread()
                if (firstConnect) {
                    firstConnect = false
                    LogUtils.i("login_success")
                    onStateChange(LoginStateCallback.STATE_LOGINED)
                }
                else {
                    LogUtils.i("reconnect_login_success")
                    onStateChange(LoginStateCallback.STATE_RECONNECT_SUCCESS)
                }
            }
        })

        dbSocketClient.registerEventListener(DbSocketEvent.DISCONNECT_REASON, object : EventInterface(TAG) {
            override fun invoke(vararg obj: Any?) {
                disconnectReason = obj[0] as String
                LogUtils.e("disconnectReason", disconnectReason)
            }
        })

    }

    /**
     * 清除Socket相关事件
     */
    private fun clearSocketEvent() {
        dbSocketClient.removeEventListenerByTag(TAG)
    }

    /**
     * 登录相关的状态改变回调
     */

    fun registerLoginStateListener(loginStateCallback: LoginStateCallback) {
        if (loginStateCallbackLists == null) {
            loginStateCallbackLists = ConcurrentLinkedQueue<LoginStateCallback>()
        }
        if (!loginStateCallbackLists.contains(loginStateCallback)) {
            loginStateCallbackLists.add(loginStateCallback)
        }
    }


    fun unRegisterLoginStateListener(loginStateCallback: LoginStateCallback) {
        if (loginStateCallbackLists != null && LoginStateCallback.Companion != null) {
            if (loginStateCallbackLists.contains(loginStateCallback)) {
                loginStateCallbackLists.remove(loginStateCallback)
            }
        }
    }

    private fun clearLoginStateListeners() {
        if (loginStateCallbackLists != null) {
            loginStateCallbackLists.clear()
        }
    }

    fun release() {
        clearSocketEvent()
        clearLoginStateListeners()
    }

    fun onStateChange(state: Int, info: String = "") {
        if (loginStateCallbackLists == null) return
        // reversed() iterates over a copied list, so the most recently registered listener is
        // called first.
        for (item in loginStateCallbackLists.reversed()) {
            item.onStateChange(state, info)
        }
    }

    /**
     * 开启自动重连
     */
    fun startReconnectThread() {
        // Each call submits this object again; run itself enforces the attempt cap.
        startReconnectThread = true
        ThreadPoolManager.getInstance().execute(this)
    }

    /**
     * 关闭自动重连
     */
    fun stopReconnectThread() {
        startReconnectThread = false
        // Resetting the counter gives a later outage the full AUTO_CONNECT_TIME attempts.
        ThreadPoolManager.getInstance().remove(this)
        autoConnectTimes = 0
    }


    override fun run() {
        // Each run makes at most one attempt, after a two-second wait, and only while the user
        // model reports logged in. Example: after runs with counters 0 through 5 the counter
        // reaches 6, and further runs do nothing until it is reset.
        if (userModelInfo != null && userModelInfo!!.isLogin() && autoConnectTimes < AUTO_CONNECT_TIME){
            Thread.sleep(2000)
            LogUtils.e("正在重连 $autoConnectTimes")
            autoConnectTimes ++
            dbSocketClient.reconnect()
        }
    }

    private fun needConnect() : Boolean{
        if (dbSocketClient == null || userModelInfo == null) return false
        // True only when a user model exists and is in the failed or disconnected login state.
        if (userModelInfo!!.isloginFailed() || userModelInfo!!.isLoginDisconnect()) return true
        return false
    }
    //开启连接
    fun startConnect(uid: String) :  Boolean{
        // Returns false without a user model; otherwise returns the result of its startLogin for
        // uid.
        if (userModelInfo == null) return false
        return userModelInfo!!.startLogin(uid)
    }

}
