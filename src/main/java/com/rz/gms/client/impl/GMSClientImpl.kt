/*
 * Presents the client API as a facade that forwards each call to whichever of two state objects is
 * the current delegate. Construction first checks any configured API server URL, then builds the
 * logged-in state from the context, app id, options and listener. It gives that state a
 * back-reference to this facade, hands it to the logged-out state, and starts with the logged-out
 * state as the delegate. updateState swaps the delegate. Every override reads gmsClientProxy at
 * call time, so a swap only affects calls made after it.
 */
package com.rz.gms.client.impl

import com.rz.gms.GMSSdkContext
import com.rz.gms.ResultCallback
import com.rz.gms.SendMessageOptions
import com.rz.gms.bean.LoginParams
import com.rz.gms.channel.GMSChannel
import com.rz.gms.channel.GMSChannelListener
import com.rz.gms.channel.bean.ChannelAttributeOptions
import com.rz.gms.channel.bean.GMSChannelAttribute
import com.rz.gms.client.GMSClient
import com.rz.gms.client.GMSClientListener
import com.rz.gms.client.InternalGMSHelper
import com.rz.gms.connect.bean.ClientDebugInfo
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.connect.bean.Options
import com.rz.gms.invite.InvitationManager
import com.rz.gms.user.GMSAttribute
import com.rz.gms.utils.RegexMatches
import java.nio.ByteBuffer

/**
 * The constructor parameters are not stored as properties. They are passed on to the logged-in
 * state, except the context, whose dataDir also sets the log path.
 */
internal class GMSClientImpl(
    context: GMSSdkContext,
    appId: String,
    options: Options?,
    gmsClientListener: GMSClientListener
) : GMSClient() {

    /**
     * Logged-in implementation. It is assigned once in init and is not reassigned anywhere in this
     * class.
     */
    internal lateinit var gmsClientImplLoginState: GMSClientImplLoginState
    /**
     * Logged-out implementation. It is assigned once in init and holds a reference to the
     * logged-in state.
     */
    internal lateinit var gmsClientImplLogoutState: GMSClientImlLogoutState
    /**
     * Current delegate for every forwarded call. It is public and mutable, so code outside
     * updateState can also replace it.
     */
    lateinit var gmsClientProxy: GMSClient

    init {
        // Validation runs only when options, envConfig and apiServer are all non-null. A null at
        // any level skips the check entirely.
        options?.let {
            it.envConfig?.apiServer?.let { url ->
                if (!checkServeConfig(url)){
                    // Throwing here aborts construction, so neither state object is built and the
                    // log path is never set.
                    throw RuntimeException(" Illegal Url! Please check your serverConfig url!")
                }
            }
        }
        // The logged-in state is built first because the logged-out state needs a reference to it.
        gmsClientImplLoginState = GMSClientImplLoginState(
            context,
            appId,
            options,
            gmsClientListener
        )
        // This back-reference points at the facade, not at the state itself.
        gmsClientImplLoginState.gmsClientProxy = this
        gmsClientImplLogoutState = GMSClientImlLogoutState()
        // Links the logged-out state to the logged-in one before the logged-out state becomes the
        // delegate.
        gmsClientImplLogoutState.setClientLoginState(gmsClientImplLoginState)
        // A new client starts logged out, so the first login call is handled by the logged-out
        // state.
        gmsClientProxy = gmsClientImplLogoutState
        // This runs only after URL validation has passed.
        InternalGMSHelper.setLogPath(context.dataDir)
    }


    // Accepts an http(s) server address made of a host name or an IPv4 address, with an optional port.
    private fun checkServeConfig(url: String): Boolean {
        return RegexMatches.matches("^https?:\\/\\/(([a-z0-9]+|[a-z0-9]+[a-z0-9\\-_]*[a-z0-9]+)\\.)+([a-z]+)(:\\d+)?\$", url)
                || RegexMatches.matches("^https?:\\/\\/(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])\\.(\\d{1,2}|1\\d\\d|2[0-4]\\d|25[0-5])(:\\d+)?\$", url)
    }


    // Switches the delegate between the logged-in and logged-out implementations.
    internal fun updateState(login:Boolean){
        // Only the delegate reference changes. Neither state object is reset or released here.
        gmsClientProxy = if (login){
            gmsClientImplLoginState
        }else{
            gmsClientImplLogoutState
        }
    }


    /**
     * Only the current delegate receives release. The inactive state object is not called.
     */
    override fun release() {
        gmsClientProxy.release()
    }

    /**
     * Login is forwarded like every other call, so before any updateState(true) it is handled by
     * the logged-out state.
     */
    override fun login(loginParams: LoginParams, result: ResultCallback<Void>) {
        gmsClientProxy.login(loginParams, result)
    }

    override fun logout(result: ResultCallback<Void>) {
        gmsClientProxy.logout(result)
    }

    override fun createChannel(
        channelId: String,
        listener: GMSChannelListener
    ): GMSChannel? {
        // A null channel is passed through unchanged. Whether one is returned depends on the
        // current delegate.
        return gmsClientProxy.createChannel(channelId, listener)
    }

    override fun createMessage(text: String): GMSMessage {
        // Even message construction is forwarded, so its behaviour depends on the current state.
        return gmsClientProxy.createMessage(text)
    }

    override fun createMessage(buffer: ByteBuffer): GMSMessage {
        return gmsClientProxy.createMessage(buffer)
    }

    override fun createMessage(): GMSMessage {
        return gmsClientProxy.createMessage()
    }

    override fun sendMessageToPeer(
        peerId: String,
        message: GMSMessage,
        options: SendMessageOptions,
        resultCallback: ResultCallback<Void>
    ) {
        // The message, options and callback are forwarded as given, and the result arrives only
        // through resultCallback.
        gmsClientProxy.sendMessageToPeer(peerId, message, options, resultCallback)
    }

    override fun setChannelAttributes(
        channelId: String,
        list: List<GMSChannelAttribute>,
        options: ChannelAttributeOptions,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientProxy.setChannelAttributes(channelId, list, options, resultCallback)
    }

    override fun addOrUpdateChannelAttributes(
        channelId: String,
        gmsChannelAttribute: GMSChannelAttribute,
        options: ChannelAttributeOptions,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientProxy.addOrUpdateChannelAttributes(
            channelId,
            gmsChannelAttribute,
            options,
            resultCallback
        )
    }

    override fun deleteChannelAttributesByKeys(
        channelId: String,
        attributeKeys: List<String>,
        options: ChannelAttributeOptions,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientProxy.deleteChannelAttributesByKeys(
            channelId,
            attributeKeys,
            options,
            resultCallback
        )
    }

    override fun clearChannelAttributes(
        channelId: String,
        options: ChannelAttributeOptions,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientProxy.clearChannelAttributes(channelId, options, resultCallback)
    }

    override fun getChannelAttributes(
        channelId: String,
        resultCallback: ResultCallback<List<GMSChannelAttribute>>
    ) {
        gmsClientProxy.getChannelAttributes(channelId, resultCallback)
    }

    override fun getChannelAttributesByKeys(
        channelId: String,
        attributeKeys: List<String>,
        resultCallback: ResultCallback<List<GMSChannelAttribute>>
    ) {
        gmsClientProxy.getChannelAttributesByKeys(channelId, attributeKeys, resultCallback)
    }

    override fun getChannelMemberCount(
        channelIds: List<String>,
        resultCallback: ResultCallback<Map<String, Int>>
    ) {
        // The map returned through the callback is keyed by the ids passed in channelIds.
        gmsClientProxy.getChannelMemberCount(channelIds, resultCallback)
    }

    override fun setLocalUserAttributes(
        attrs: List<GMSAttribute>,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientProxy.setLocalUserAttributes(attrs, resultCallback)
    }

    override fun addOrUpdateLocalUserAttributes(
        attrs: List<GMSAttribute>,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientProxy.addOrUpdateLocalUserAttributes(attrs, resultCallback)
    }

    override fun deleteLocalUserAttributesByKeys(
        attributeKeys: List<String>,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientProxy.deleteLocalUserAttributesByKeys(attributeKeys, resultCallback)
    }

    override fun clearLocalUserAttributes(resultCallback: ResultCallback<Void>) {
        gmsClientProxy.clearLocalUserAttributes(resultCallback)
    }

    override fun getUserAttributes(
        userId: String,
        resultCallback: ResultCallback<List<GMSAttribute>>
    ) {
        gmsClientProxy.getUserAttributes(userId, resultCallback)
    }

    override fun getUserAttributesByKeys(
        userId: String,
        attributeKeys: List<String>,
        resultCallback: ResultCallback<List<GMSAttribute>>
    ) {
        gmsClientProxy.getUserAttributesByKeys(userId, attributeKeys, resultCallback)
    }

    override fun queryPeersBySubscriptionOption(
        state: Int,
        resultCallback: ResultCallback<Set<String>>
    ) {
        // The integer state is passed through without any interpretation here.
        gmsClientProxy.queryPeersBySubscriptionOption(state, resultCallback)
    }

    override fun queryPeersOnlineStatus(
        userIds: Set<String>,
        resultCallback: ResultCallback<Map<String, Boolean>>
    ) {
        gmsClientProxy.queryPeersOnlineStatus(userIds, resultCallback)
    }

    override fun subscribePeersOnlineStatus(
        userIds: Set<String>,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientProxy.subscribePeersOnlineStatus(userIds, resultCallback)
    }

    override fun unsubscribePeersOnlineStatus(
        userIds: Set<String>,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientProxy.unsubscribePeersOnlineStatus(userIds, resultCallback)
    }

    override fun getGMSCallManager(): InvitationManager? {
        // A null manager from the delegate is returned to the caller as is.
        return gmsClientProxy.getGMSCallManager()
    }

    override fun getDebugInfo(): ClientDebugInfo {
       // The debug info is non-null by type, and the delegate must supply it in both states.
       return gmsClientProxy.getDebugInfo()
    }

    override fun subscribePeersUserAttributes(
        userIds: Set<String>,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientProxy.subscribePeersUserAttributes(userIds, resultCallback)
    }

    override fun unSubscribePeersUserAttributes(
        userIds: Set<String>,
        resultCallback: ResultCallback<Void>
    ) {
        gmsClientProxy.unSubscribePeersUserAttributes(userIds, resultCallback)
    }

    override fun getPeersUserAttributes(
        userIds: Set<String>,
        resultCallback: ResultCallback<Map<String, List<GMSAttribute>>>
    ) {
        gmsClientProxy.getPeersUserAttributes(userIds, resultCallback)
    }

    override fun getPeersUserAttributesByKeys(
        userIds: Set<String>,
        keys: Set<String>,
        resultCallback: ResultCallback<Map<String, List<GMSAttribute>>>
    ) {
        gmsClientProxy.getPeersUserAttributesByKeys(userIds, keys, resultCallback)
    }

    override fun renewToken(params: LoginParams, resultCallback: ResultCallback<Void>) {
        // Token renewal takes the same LoginParams type as login and is routed to the current
        // delegate.
        gmsClientProxy.renewToken(params,resultCallback)
    }


}
