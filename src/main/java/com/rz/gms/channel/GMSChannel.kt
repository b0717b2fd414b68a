/*
 * Base class for a channel tied to one client session. Each public operation first checks the
 * shared UserModel. When logged in, it calls the matching abstract *Impl method; otherwise it
 * fails the callback with code -1 and an operation-specific text, so subclasses need no login
 * check of their own. release runs the subclass cleanup, then removes the channel from the
 * client's gmsChannelsList.
 */
package com.rz.gms.channel

import com.rz.gms.ErrorInfo
import com.rz.gms.ResultCallback
import com.rz.gms.client.impl.GMSClientImplLoginState
import com.rz.gms.connect.UserModel
import com.rz.gms.connect.bean.GMSMessage

/**
 * 频道：加入、离开、发送频道消息、获取成员和释放
 */
abstract class GMSChannel internal constructor(
    val channelId: String,
    val listener: GMSChannelListener?,
    internal val loginClient: GMSClientImplLoginState,
    internal val userModelInfo: UserModel
) {

    //频道状态：STATE_JOINED <= STATE_DISCONNECTED 时断线重连后重新加入
    val STATE_JOINED = 0
    /**
     * These are instance properties, not companion constants, so handlers read them through a
     * channel object, as the leave handler does with channelImpl.STATE_IDEL.
     */
    val STATE_DISCONNECTED = 1
    val STATE_IDEL = 2

    /**
     * Starts idle. The field is volatile, so a state written on a response thread is seen by other
     * threads.
     */
    @Volatile
    var channelState = STATE_IDEL
        internal set

    protected abstract fun joinImpl(resultCallback: ResultCallback<Void>)

    protected abstract fun leaveImpl(resultCallback: ResultCallback<Void>)

    protected abstract fun sendMessageImpl(gmsMessage: GMSMessage, resultCallback: ResultCallback<Void>)

    protected abstract fun getChannelMembersImpl(resultCallback: ResultCallback<List<String>>)

    protected abstract fun releaseImpl()

    open fun getId(): String = channelId

    /**
     * 加入频道
     */
    fun join(resultCallback: ResultCallback<Void>) {
        if (checkLogin(resultCallback, "JOIN_CHANNEL_ERR_USER_NOT_LOGGED_IN")) joinImpl(resultCallback)
    }

    /**
     * 离开频道
     */
    fun leave(resultCallback: ResultCallback<Void>) {
        if (checkLogin(resultCallback, "LEAVE_CHANNEL_ERR_USER_NOT_LOGGED_IN")) leaveImpl(resultCallback)
    }

    /**
     * 发送频道消息
     */
    fun sendMessage(message: GMSMessage, resultCallback: ResultCallback<Void>) {
        if (checkLogin(resultCallback, "CHANNEL_MESSAGE_ERR_USER_NOT_LOGGED_IN")) sendMessageImpl(message, resultCallback)
    }

    /**
     * 获取频道成员的用户 id
     */
    fun getChannelMembers(resultCallback: ResultCallback<List<String>>) {
        if (checkLogin(resultCallback, "GET_MEMBERS_ERR_USER_NOT_LOGGED_IN")) getChannelMembersImpl(resultCallback)
    }

    /**
     * 释放频道：不再接收频道事件，并从客户端的频道列表中移除
     */
    fun release() {
        releaseImpl()
        loginClient.gmsChannelsList.remove(this)
    }

    /**
     * isLogin also counts the reconnecting state, so calls made during a reconnect still reach the
     * *Impl methods.
     */
    private fun checkLogin(resultCallback: ResultCallback<*>, errorMsg: String): Boolean {
        if (userModelInfo.isLogin()) return true
        resultCallback.onFailure(ErrorInfo(-1, errorMsg))
        return false
    }
}
