/*
 * Client that answers while no session exists. It holds a GMSClientImplLoginState and forwards two
 * kinds of call to it unchanged: session control (login, logout, token renewal, release) and the
 * local factories and getters for messages, channels, debug info and the call manager. Every other
 * call fails at once through notLoggedIn, on the caller's thread, with nothing sent and no
 * argument read. setClientLoginState has to run before any forwarded call, because loginState is
 * lateinit and reading it unset throws UninitializedPropertyAccessException. The failing calls
 * never touch it.
 */
package com.rz.gms.client.impl

import com.rz.gms.ErrorInfo
import com.rz.gms.ResultCallback
import com.rz.gms.SendMessageOptions
import com.rz.gms.bean.LoginParams
import com.rz.gms.callback.ResultCallbackFail
import com.rz.gms.channel.GMSChannel
import com.rz.gms.channel.GMSChannelListener
import com.rz.gms.channel.bean.ChannelAttributeOptions
import com.rz.gms.channel.bean.GMSChannelAttribute
import com.rz.gms.client.GMSClient
import com.rz.gms.connect.bean.ClientDebugInfo
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.invite.InvitationManager
import com.rz.gms.user.GMSAttribute
import java.nio.ByteBuffer

/**
 * 未登录时的客户端：登录、注销、释放、创建消息和频道等交给登录状态处理，
 * 需要会话的调用直接回调未登录错误
 */
internal class GMSClientImlLogoutState : GMSClient() {

    private lateinit var loginState: GMSClientImplLoginState

    /**
     * There is no null or repeat check here: a later call replaces the target for all forwarding
     * that follows.
     */
    fun setClientLoginState(loginState: GMSClientImplLoginState) {
        this.loginState = loginState
    }

    /**
     * Uses code -1, the same code GMSChannel.checkLogin reports. onFailure runs before the public
     * method returns, so the failure is not delivered asynchronously.
     */
    private fun notLoggedIn(resultCallback: ResultCallbackFail) {
        resultCallback.onFailure(ErrorInfo(-1, "USER_NOT_LOGGED_IN"))
    }

    /**
     * Release is not refused in this state; the login state carries it out.
     */
    override fun release() = loginState.release()

    /**
     * This class keeps no login status of its own; whether a login may start is decided by the
     * login state object.
     */
    override fun login(loginParams: LoginParams, result: ResultCallback<Void>) = loginState.login(loginParams, result)

    override fun logout(result: ResultCallback<Void>) = loginState.logout(result)

    /**
     * A null channel from the login state is returned to the caller unchanged.
     */
    override fun createChannel(channelId: String, listener: GMSChannelListener): GMSChannel? =
        loginState.createChannel(channelId, listener)

    /**
     * Building a message needs no session, so messages can be created before login.
     */
    override fun createMessage(text: String): GMSMessage = loginState.createMessage(text)

    override fun createMessage(buffer: ByteBuffer): GMSMessage = loginState.createMessage(buffer)

    override fun createMessage(): GMSMessage = loginState.createMessage()

    override fun getGMSCallManager(): InvitationManager? = loginState.getGMSCallManager()

    override fun getDebugInfo(): ClientDebugInfo = loginState.getDebugInfo()

    /**
     * Token renewal is forwarded rather than refused, unlike the calls below.
     */
    override fun renewToken(params: LoginParams, resultCallback: ResultCallback<Void>) =
        loginState.renewToken(params, resultCallback)

    /**
     * Fails with USER_NOT_LOGGED_IN; peerId, message and options are ignored.
     */
    override fun sendMessageToPeer(peerId: String, message: GMSMessage, options: SendMessageOptions,
                                   resultCallback: ResultCallback<Void>) = notLoggedIn(resultCallback)

    /**
     * Channel attribute writes fail without looking at the channel id, the attributes or the
     * options.
     */
    override fun setChannelAttributes(channelId: String, list: List<GMSChannelAttribute>,
                                      options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>) =
        notLoggedIn(resultCallback)

    override fun addOrUpdateChannelAttributes(channelId: String, gmsChannelAttribute: GMSChannelAttribute,
                                              options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>) =
        notLoggedIn(resultCallback)

    override fun deleteChannelAttributesByKeys(channelId: String, attributeKeys: List<String>,
                                               options: ChannelAttributeOptions, resultCallback: ResultCallback<Void>) =
        notLoggedIn(resultCallback)

    override fun clearChannelAttributes(channelId: String, options: ChannelAttributeOptions,
                                        resultCallback: ResultCallback<Void>) = notLoggedIn(resultCallback)

    /**
     * Reads fail through onFailure and onSuccess is never called, so the caller receives no empty
     * list.
     */
    override fun getChannelAttributes(channelId: String, resultCallback: ResultCallback<List<GMSChannelAttribute>>) =
        notLoggedIn(resultCallback)

    override fun getChannelAttributesByKeys(channelId: String, attributeKeys: List<String>,
                                            resultCallback: ResultCallback<List<GMSChannelAttribute>>) =
        notLoggedIn(resultCallback)

    /**
     * Fails for the whole request, whatever ids the list holds, including an empty list.
     */
    override fun getChannelMemberCount(channelIds: List<String>, resultCallback: ResultCallback<Map<String, Int>>) =
        notLoggedIn(resultCallback)

    /**
     * Local user attribute writes fail the same way; the passed list is ignored.
     */
    override fun setLocalUserAttributes(attrs: List<GMSAttribute>, resultCallback: ResultCallback<Void>) =
        notLoggedIn(resultCallback)

    override fun addOrUpdateLocalUserAttributes(attrs: List<GMSAttribute>, resultCallback: ResultCallback<Void>) =
        notLoggedIn(resultCallback)

    override fun deleteLocalUserAttributesByKeys(attrs: List<String>, resultCallback: ResultCallback<Void>) =
        notLoggedIn(resultCallback)

    override fun clearLocalUserAttributes(resultCallback: ResultCallback<Void>) = notLoggedIn(resultCallback)

    /**
     * Attribute reads for any user, the local one included, fail as well.
     */
    override fun getUserAttributes(userId: String, resultCallback: ResultCallback<List<GMSAttribute>>) =
        notLoggedIn(resultCallback)

    override fun getUserAttributesByKeys(userId: String, attributeKeys: List<String>,
                                         resultCallback: ResultCallback<List<GMSAttribute>>) = notLoggedIn(resultCallback)

    /**
     * Presence queries fail regardless of the state value or the set of ids.
     */
    override fun queryPeersBySubscriptionOption(state: Int, resultCallback: ResultCallback<Set<String>>) =
        notLoggedIn(resultCallback)

    override fun queryPeersOnlineStatus(userIds: Set<String>, resultCallback: ResultCallback<Map<String, Boolean>>) =
        notLoggedIn(resultCallback)

    /**
     * Subscribe and unsubscribe calls are refused, not queued; this class stores no id sets.
     */
    override fun subscribePeersOnlineStatus(userIds: Set<String>, resultCallback: ResultCallback<Void>) =
        notLoggedIn(resultCallback)

    override fun unsubscribePeersOnlineStatus(userIds: Set<String>, resultCallback: ResultCallback<Void>) =
        notLoggedIn(resultCallback)

    override fun subscribePeersUserAttributes(userIds: Set<String>, resultCallback: ResultCallback<Void>) =
        notLoggedIn(resultCallback)

    override fun unSubscribePeersUserAttributes(userIds: Set<String>, resultCallback: ResultCallback<Void>) =
        notLoggedIn(resultCallback)

    /**
     * Peer attribute reads fail as well, with or without a key filter.
     */
    override fun getPeersUserAttributes(userIds: Set<String>,
                                        resultCallback: ResultCallback<Map<String, List<GMSAttribute>>>) =
        notLoggedIn(resultCallback)

    override fun getPeersUserAttributesByKeys(userIds: Set<String>, keys: Set<String>,
                                              resultCallback: ResultCallback<Map<String, List<GMSAttribute>>>) =
        notLoggedIn(resultCallback)
}
