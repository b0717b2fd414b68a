/*
 * Implements a messaging client on top of a socket connection: login and logout, peer messages,
 * channel and user attributes, peer online-status and attribute subscriptions, and channel
 * creation. Each public request validates its arguments and fails fast while the connection is
 * marked as accidentally dropped. It then builds a JSON payload under clientRwl and hands it to
 * dbSocketClient with an ack object, which parses the reply under callBackRwl and completes the
 * caller's callback. Connection state arrives through onStateChange, which updates gmsClientProxy,
 * the listener and the stored loginCallback. After a successful (re)connect, onStateChange also
 * replays cached local attributes and peer subscriptions.
 */
package com.rz.gms.client.impl

import com.rz.gms.ErrorInfo
import com.rz.gms.GMSSdkContext
import com.rz.gms.ResultCallback
import com.rz.gms.SendMessageOptions
import com.rz.gms.bean.LoginParams
import com.rz.gms.callback.LoginStateCallback
import com.rz.gms.channel.GMSChannel
import com.rz.gms.channel.GMSChannelListener
import com.rz.gms.channel.bean.ChannelAttributeOptions
import com.rz.gms.channel.bean.GMSChannelAttribute
import com.rz.gms.channel.impl.GMSChannelImpl
import com.rz.gms.client.GMSClient
import com.rz.gms.client.GMSClientListener
import com.rz.gms.connect.Connect
import com.rz.gms.connect.DBAck
import com.rz.gms.connect.DbSocketClient
import com.rz.gms.connect.DbSocketClientListener
import com.rz.gms.connect.DbSocketEvent
import com.rz.gms.connect.DebugInfoInstance
import com.rz.gms.connect.EventInterface
import com.rz.gms.connect.UserModel
import com.rz.gms.connect.bean.ClientDebugInfo
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.connect.bean.Options
import com.rz.gms.connect.bean.TavernSocket
import com.rz.gms.connect.config.ConfigerReader
import com.rz.gms.constant.LoginStateConstant
import com.rz.gms.error.ErrorConstant
import com.rz.gms.error.ErrorInfoMap
import com.rz.gms.invite.InvitationManager
import com.rz.gms.invite.impl.InvitationManagerImpl
import com.rz.gms.invite.timer.Timers
import com.rz.gms.user.GMSAttribute
import com.rz.gms.user.GMSAttributeWithState
import com.rz.gms.utils.ByteBufferUtils
import com.rz.gms.utils.DBAckResultUtils
import com.rz.gms.utils.EmptyUtils
import com.rz.gms.utils.LogUtils
import com.rz.gms.utils.RegexMatches

import java.nio.ByteBuffer
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.LinkedHashMap
import java.util.concurrent.locks.ReentrantLock

import org.json.JSONArray
import org.json.JSONObject

/**
 * Acts as both the GMSClient implementation and the LoginStateCallback registered with its own
 * socket client, so requests go out and state changes come back through the same object.
 * Construction reads the server URL, creates and initialises the socket client and registers
 * push-event handlers right away. gmsClientProxy and loginCallback are lateinit and must be
 * assigned before any state callback reads them.
 */
internal class GMSClientImplLoginState(context: GMSSdkContext, appId: String,
                                       options: Options?, gmsClientListener: GMSClientListener)
    : GMSClient(), LoginStateCallback{

    /**
     * Passed to every EventInterface registered in initSocketEvent. clearSocketEvent removes
     * listeners by this same tag, so both places must keep using it.
     */
    private val TAG = GMSClientImpl::class.java.simpleName

    private var context: GMSSdkContext

    private var appId = ""

    /**
     * Nullable and always read with ?., so events and state changes are dropped without error
     * while it is null.
     */
    internal var gmsClientListener: GMSClientListener?

    lateinit var loginCallback: ResultCallback<Void>
    /**
     * Receives updateState(true) when connected or accidentally disconnected. It receives
     * updateState(false) on idle, on a failed login and on a login attempt rejected as already in
     * progress. It is lateinit, so it must be set before login or onStateChange reach those calls.
     */
    lateinit var gmsClientProxy: GMSClientImpl;

    /**
     * Upper bound for a peer message, 32 * 1024 = 32768. It is compared with the character count
     * of text or the byte count of binary.
     */
    private val SEND_TEXT_LIMIT = 32 * 1024

    /**
     * Maximum length, 8 * 1024 = 8192 characters, of a single channel or local user attribute
     * value. Longer values are rejected with code -3 before anything is sent.
     */
    private val ATTRIBUTE_LENGTH_LIMIT = 8 * 1024

    /**
     * Caps how many user ids the peer attribute subscribe, unsubscribe and get calls accept in one
     * request.
     */
    private val PEERS_ATTRIBUTE_LENGTH_LIMIT = 512

    //channel
    val MAX_CHANNELS = 20

    /**
     * Channels created through createChannel, one per channel id, with MAX_CHANNELS as the initial
     * capacity. It is searched and extended only while clientRwl is held.
     */
    var gmsChannelsList: ArrayList<GMSChannelImpl> = ArrayList(MAX_CHANNELS)

    /**
     * Held while a request is built and sent, and while logout or beKickedOff clear cached state,
     * so those steps do not interleave across threads. Each early return inside a locked region
     * unlocks before leaving.
     */
    private val clientRwl = ReentrantLock()

    /**
     * Serialises the ack handlers and the push-event handlers, so reply parsing and listener calls
     * from different responses do not run at the same time.
     */
    internal var callBackRwl = ReentrantLock()

    private var options: Options? = null

    /**
     * Set true when the socket reports STATE_DISCONNECT, and reset to false on idle, connected or
     * failed-login states. While it is true, the request methods below fail immediately with code
     * -1 and a timeout reason, without touching the socket.
     */
    var accidentDisConnect = false

    /**
     * Cache of the attributes this user last set, keyed by attribute key and created lazily.
     * setLocalUserAttributes replaces it, addOrUpdate merges into it, a successful delete prunes
     * it, and resetUserAttributes replays it after each successful (re)connect.
     */
    internal var localUserAttributesList : HashMap<String, GMSAttribute>? = null

    /**
     * User ids whose online status this client subscribed to. subscribePeersOnlineStatus adds to
     * it before the server answers, a successful unsubscribe removes from it, and
     * resubscribePeersOnlineStatus resends it after reconnecting.
     */
    internal var subscribePeersSet : HashSet<String>? = null

    /**
     * Built in the constructor. It resolves the server URL up front and reads config
     * asynchronously at each login before the socket connects.
     */
    private lateinit var configerReader: ConfigerReader

    /**
     * Login state shared with the socket client, every channel and the invitation manager. Its
     * isLogin, isLoginStart and canLogin decide whether login and logout proceed.
     */
    private val userModelInfo = UserModel()

    /**
     * Created in the constructor and not reassigned in this class, which the !! uses below depend
     * on. release destroys it.
     */
    internal var dbSocketClient: DbSocketClient? = null

    /**
     * Kotlin runs property initialisers and init blocks in declaration order, so this object
     * already exists when the init block passes it to initDBSocket.
     */
    var listener: DbSocketClientListener = GMSClientImplLoginStateListenerClosure(this)

    /**
     * Created by the first getGMSCallManager call. It is cleared on logout, on kick-off and on
     * each successful (re)connect.
     */
    internal var invitationManagerImpl: InvitationManagerImpl? = null

    /**
     * Last online state reported for each peer, so the PEERS_ONLINE_STATUS_CHANGED handler can
     * forward only changes. It is created on the first such event and cleared on logout and
     * kick-off.
     */
    internal var peersOnlineStatusChangeMap: MutableMap<String, Int>? = null

    /**
     * Order matters here: the socket client must exist before initSocketEvent runs. Its
     * registrations use ?. and would be skipped without error on a null client.
     */
    init {
        this.context = context
        this.appId = appId
        this.options = options
        this.gmsClientListener = gmsClientListener

        // The reader gets the API server from the optional environment config, or null when
        // options or envConfig is null.
        configerReader = ConfigerReader(this.context, this.appId, options?.envConfig?.apiServer);

        configerReader.getServerUrl();

        dbSocketClient = DbSocketClient()

        // The socket client reports connection progress through listener and reads or updates the
        // shared userModelInfo.
        dbSocketClient?.initDBSocket(listener, userModelInfo);

        initSocketEvent();
    }

    /**
     * Tears down only after logout has run. When logout fails because no session is active, the
     * socket is still disconnected explicitly. Both paths then unregister events, release every
     * channel and destroy the socket client. logout calls its callback synchronously, so teardown
     * completes before release returns.
     */
    override fun release() {
        // Iterating a copy of gmsChannelsList lets a channel's release change the list without
        // breaking the loop.
        val doRelease = {
            clearSocketEvent();
            ArrayList(gmsChannelsList).forEach { it.release(); }
            dbSocketClient!!.destroy();
        }

        logout(object : ResultCallback<Void?> {
            override fun onSuccess(responseInfo: Void?) {
                doRelease();
            }

            override fun onFailure(errorInfo: ErrorInfo) {
                dbSocketClient!!.disconnect()
                doRelease();
            }
        })
    }

    /**
     * Runs its checks in a fixed order: uid format, already logged in, then whether userModelInfo
     * allows a new attempt. Only when canLogin is true does it announce CONNECTING, read the
     * remote config and, on success, hand over to realLogin. The final result arrives later from
     * onStateChange through loginCallback.
     */
    override fun login(loginParams: LoginParams, result: ResultCallback<Void>){
        // Debug info records the arguments even when the login is then rejected.
        DebugInfoInstance.setLoginArguments(loginParams.uid,
            loginParams.token,
            loginParams.timeStamp);

        // The uid must be 1 to 64 characters, each from the bracketed set. An empty uid or one
        // containing a space fails with code -1. The same pattern checks channel and user ids
        // throughout this class.
        if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}\$",
                loginParams.uid)) {
            result.onFailure(ErrorInfo(-1, "LOGIN_ERR_INVALID_ARGUMENT"))
            return
        }

        // A session that is already established is rejected, with the CONNECTED state as the error
        // code, and the current login is left untouched.
        if (userModelInfo.isLogin()) {
            result.onFailure(ErrorInfo(Connect.CONNECTION_STATE_CONNECTED, "LOGIN_ERR_ALREADY_LOGIN"));
            return;
        }

        // The app id is written into the caller's params object before connecting, so the socket
        // client sends it with the login.
        loginParams.setAppid(appId)

        // When canLogin is false and isLogin is false, the code treats the call as a login already
        // in progress. It resets the proxy state and fails with the CONNECTING code instead of
        // starting a second connection.
        if (userModelInfo.canLogin()) {
            //? 这个地方是返回的connecting的意思，表明状态假设处于正在登录中
            gmsClientListener?.onConnectionStateChanged(Connect.CONNECTION_STATE_CONNECTING,
                Connect.CONNECTION_CHANGE_REASON_LOGINING);

            // If reading the config fails, the caller gets that error, and nothing here follows up
            // the CONNECTING state that was already announced.
            configerReader.readConfigInfo(object : ResultCallback<Void?>{
                override fun onSuccess(responseInfo: Void?) {
                    realLogin(loginParams, result);
                }

                override fun onFailure(errorInfo: ErrorInfo) {
                    result.onFailure(errorInfo);
                }
            });
        }
        else{
            gmsClientProxy.updateState(false);

            result.onFailure(ErrorInfo(Connect.CONNECTION_STATE_CONNECTING,
                "LOGIN_ERR_LOGINING"))
        }
    }

    /**
     * Stores result as loginCallback before starting the connection, so onStateChange can complete
     * it when the outcome is reported. A newer login overwrites the callback of an older one.
     */
    private fun realLogin(loginParams: LoginParams, result: ResultCallback<Void>){
        clientRwl.lock();

        loginCallback = result;

        // prepareConnect receives the full params before startConnect begins with the uid.
        dbSocketClient?.prepareConnect(loginParams);

        dbSocketClient?.startConnect(loginParams.uid);

        clientRwl.unlock();
    }

    /**
     * Clears the local caches, pending invitations and all Timers runnables before checking state,
     * so even a call made while logged out wipes them. Otherwise it disconnects, clears the debug
     * connection fields, reports DISCONNECTED with reason LOGOUT and succeeds synchronously.
     */
    override fun logout(result: ResultCallback<Void>){
        clientRwl.lock()

        if (localUserAttributesList != null) {
            localUserAttributesList?.clear()
        }

        if (peersOnlineStatusChangeMap != null) {
          peersOnlineStatusChangeMap?.clear()
        }

        if (subscribePeersSet != null) {
            subscribePeersSet?.clear()
        }

        if (invitationManagerImpl != null) {
            invitationManagerImpl?.clear()
        }

        Timers.getInstance().clearRunnable()

        // When the user is neither logging in nor logged in, the call fails, using the LOGOUT
        // reason constant as the error code.
        if (!userModelInfo.isLoginStart() && !userModelInfo.isLogin()) {
            //设置ErrorInfo的code
            result.onFailure(ErrorInfo(Connect.CONNECTION_CHANGE_REASON_LOGOUT,
                "LOGOUT_ERR_USER_NOT_LOGGED_IN"))
        } else {
            // Login arguments are cleared before disconnecting, and connectionId and tavernServer
            // are nulled, so getDebugInfo after logout carries none of them.
            DebugInfoInstance.clearLoginArguments();
            dbSocketClient!!.disconnect()
            DebugInfoInstance.connectionId = null;
            DebugInfoInstance.tavernServer = null;
            gmsClientListener?.onConnectionStateChanged(Connect.CONNECTION_STATE_DISCONNECTED,
                Connect.CONNECTION_CHANGE_REASON_LOGOUT)
            result.onSuccess(null)
        }

        clientRwl.unlock()
    }

    /**
     * Forced local logout: it disconnects and clears the same caches as logout. It leaves Timers
     * and debug info alone and notifies nobody, so each caller reports its own connection-state
     * reason afterwards.
     */
    private fun beKickedOff() {
        clientRwl.lock()
        dbSocketClient!!.disconnect()

        if (localUserAttributesList != null) {
            localUserAttributesList?.clear()
        }

        if (peersOnlineStatusChangeMap != null) {
            peersOnlineStatusChangeMap?.clear()
        }

        if (subscribePeersSet != null) {
            subscribePeersSet?.clear()
        }

        if (invitationManagerImpl != null) {
            invitationManagerImpl?.clear()
        }

        clientRwl.unlock()
    }

    /**
     * Returns the existing channel when the id is already known and ignores the new listener, so
     * two calls with the same id share one object and its first listener. An id that fails the
     * pattern is logged and yields null rather than an error callback.
     */
    override fun createChannel(channelId : String, listener: GMSChannelListener): GMSChannel? {

        if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}$", channelId)){
            LogUtils.i(TAG, "CREATE_CHANNEL_ERR_INVALID_ARGUMENT")
            return null;
        }

        clientRwl.lock()

        for (gmsChannel in gmsChannelsList){
            if (channelId == gmsChannel.getChannelId.invoke()) {
                clientRwl.unlock()
                return gmsChannel
            }
        }

        // Each channel shares this client, the socket client and userModelInfo, so channel
        // operations use the same connection and login state.
        val newChannel = GMSChannelImpl(channelId, listener,
            this, dbSocketClient!!, userModelInfo);
        gmsChannelsList.add(newChannel)
        clientRwl.unlock()
        return newChannel
    }

    override fun createMessage(text: String): GMSMessage {
        return GMSMessage(text = text);
    }

    /**
     * The buffer is stored as given. sendMessageToPeer later reads its bytes through
     * ByteBufferUtils.
     */
    override fun createMessage(buffer: ByteBuffer): GMSMessage {
        return GMSMessage(buffer = buffer);
    }

    override fun createMessage(): GMSMessage {
        return GMSMessage();
    }

    /**
     * Sends {targetUserId, option:{offline}, content}, with text taking precedence: binary goes
     * out only when text is empty. Checks run in this order: disconnect (-1), empty id (-2), bad
     * id format (-1), then the payload checks, which run under the lock.
     */
    override fun sendMessageToPeer(peerId: String, message: GMSMessage,
                                   options: SendMessageOptions, resultCallback: ResultCallback<Void>) {

        if (accidentDisConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "PEER_MESSAGE_ERR_TIMEOUT"))
            return;
        }

        // Checked before the pattern, so an empty id gets -2 rather than the -1 the pattern check
        // would give.
        if (EmptyUtils.isEmpty(peerId)) {
            resultCallback.onFailure(ErrorInfo(-2, "PEER_MESSAGE_ERR_INVALID_USERID"))
            return;
        }

        if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}$",peerId)) {
            resultCallback.onFailure(ErrorInfo(-1, "PEER_MESSAGE_ERR_INVALID_USERID"))
            return;
        }

        clientRwl.lock()

        var attrsMap = HashMap<String, Any>();
        attrsMap.put("targetUserId", peerId);

        val binary = message.buffer?.let { ByteBufferUtils.getBytes(it) }

        var content = HashMap<String, Any>();

        // Empty text selects the binary path, so a message carrying both text and a buffer sends
        // only the text.
        if (EmptyUtils.isEmpty(message.text) ){

            // Neither text nor bytes, as with createMessage() called without arguments, fails with
            // the invalid-message error.
            if (binary == null || binary.size <= 0) {
                resultCallback.onFailure(ErrorInfo(ErrorConstant.PEER_MESSAGE_ERR_INVALID_MESSAGE_CODE,
                    ErrorConstant.PEER_MESSAGE_ERR_INVALID_MESSAGE))
                clientRwl.unlock()
                return;
            }

            // Binary size is counted in bytes: 32768 bytes pass and 32769 fail with the over-limit
            // error.
            if (binary.size > SEND_TEXT_LIMIT) {
                resultCallback.onFailure(ErrorInfo(ErrorConstant.PEER_MESSAGE_ERR_OVERLIMIT,
                    ErrorConstant.PEER_MESSAGE_ERR_OVERLIMIT_MESSAGE))
                clientRwl.unlock()
                return;
            }

            content["binary"] = binary

        }
        else  {

            // Text is measured in UTF-16 chars, not encoded bytes, so 32768 chars pass even when
            // their UTF-8 form is longer.
            if ((message.text?.length ?: 0) > SEND_TEXT_LIMIT) {
                resultCallback.onFailure(ErrorInfo(ErrorConstant.PEER_MESSAGE_ERR_OVERLIMIT,
                    ErrorConstant.PEER_MESSAGE_ERR_OVERLIMIT_MESSAGE))
                clientRwl.unlock()
                return;
            }

            content["text"] = message.text ?: ""

        }

        var optionsMap = HashMap<String, Any>();
        // enableOfflineMessaging is sent under the key offline inside option. The receive handler
        // reads option.offline back from incoming messages.
        optionsMap.put("offline", options.enableOfflineMessaging);

        attrsMap.put("option", optionsMap);
        attrsMap.put("content", content);

        val json = JSONObject(attrsMap)

        // The closure receives the ack and completes resultCallback. The lock is released as soon
        // as sendSocketMsg returns, not when the reply arrives.
        dbSocketClient?.sendSocketMsg(DbSocketEvent.SEND_MESSAGE_TO_PEER, json,
            GMSClientImplLoginStateSendMessageToPeerClosure(resultCallback));

        clientRwl.unlock()

    }

    /**
     * Replaces a channel's attribute set with list. Validation runs in this order: disconnect
     * (-1), channel id (-2), empty list (-2), then any value over 8192 chars (-3) under the lock.
     * One oversized value rejects the whole call, and nothing is sent.
     */
    override fun setChannelAttributes(channelId: String, list: List<GMSChannelAttribute>,
                                         options: ChannelAttributeOptions,
                                         resultCallback: ResultCallback<Void>) {

        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "ATTRIBUTE_OPERATION_ERR_TIMEOUT"
                )
            )
            return;
        }
        if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}$", channelId)
        ) {
            resultCallback.onFailure(
                ErrorInfo(
                    -2,
                    "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }
        if (list.size == 0) {
            resultCallback.onFailure(
                ErrorInfo(
                    -2,
                    "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }

        clientRwl.lock()

        var attrsMap = HashMap<String, Any>();

        // Duplicate keys collapse in the HashMap, with the later entry winning: [a=1, a=2] sends
        // {a:2}.
        for (attrs in list) {
            val value = attrs.value
            if (value.length > ATTRIBUTE_LENGTH_LIMIT) {
                resultCallback.onFailure(
                    ErrorInfo(
                        -3,
                        "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
                    )
                )
                clientRwl.unlock()
                return;
            }
            attrsMap.put(attrs.key, attrs.value);
        }

        var map : HashMap<String, Any> = HashMap<String, Any>();

        map["channelId"] = channelId
        map["attributes"] = attrsMap

        var optionsMap = HashMap<String, Any>();
        // The notify flag is forwarded unchanged as option.notify.
        optionsMap.put("notify", options.notify);

        map["option"] = optionsMap

        val json = JSONObject(map)

        dbSocketClient?.sendSocketMsg(DbSocketEvent.SET_CHANNEL_ATTRIBUTES, json,
            GMSClientImplLoginStateSetChannelAttributesClosure(resultCallback));

        clientRwl.unlock()

    }

    /**
     * Sends one key/value pair for the channel. The value length is checked before the lock is
     * taken, so that failure path needs no unlock.
     */
    override fun addOrUpdateChannelAttributes(channelId: String,
                                            gmsChannelAttribute: GMSChannelAttribute,
                                            options: ChannelAttributeOptions,
                                            resultCallback: ResultCallback<Void>) {

        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "ATTRIBUTE_OPERATION_ERR_TIMEOUT"
                )
            )
            return;
        }

        if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}$", channelId)
        ) {
            resultCallback.onFailure(
                ErrorInfo(
                    -2,
                    "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }

        if (gmsChannelAttribute.value.length > ATTRIBUTE_LENGTH_LIMIT) {
            resultCallback.onFailure(
                ErrorInfo(
                    -3,
                    "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }

        clientRwl.lock()

        var attrsMap = HashMap<String, Any>();
        attrsMap.put(gmsChannelAttribute.key, gmsChannelAttribute.value)

        var map = HashMap<String, Any>()

        map["channelId"] = channelId
        map["attributes"] = attrsMap

        var optionsMap = HashMap<String, Any>();
        optionsMap.put("notify", options.notify);

        map["option"] = optionsMap

        val json = JSONObject(map)

        dbSocketClient?.sendSocketMsg(DbSocketEvent.ADD_OR_UPDATE_CHANNEL_ATTRIBUTES, json,
            GMSClientImplLoginStateAddOrUpdateChannelAttributesClosure(resultCallback));

        clientRwl.unlock()

    }

    /**
     * Sends the keys as a JSON array under attributeKeys. An empty key list is rejected with -2
     * before anything is sent.
     */
    override fun deleteChannelAttributesByKeys(channelId: String,
                                               attributeKeys: List<String>,
                                               options: ChannelAttributeOptions,
                                               resultCallback: ResultCallback<Void>) {

        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "ATTRIBUTE_OPERATION_ERR_TIMEOUT"
                )
            )
            return;
        }
        if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}$", channelId)
        ) {
            resultCallback.onFailure(
                ErrorInfo(
                    -2,
                    "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }
        if (attributeKeys.size == 0) {
            resultCallback.onFailure(
                ErrorInfo(
                    -2,
                    "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }

        clientRwl.lock()

        var map = HashMap<String, Any>()

        map["channelId"] = channelId
        val jsonArray = JSONArray(attributeKeys)
        map["attributeKeys"] = jsonArray

        var optionsMap = HashMap<String, Any>();
        optionsMap.put("notify", options.notify);

        map["option"] = optionsMap

        val json = JSONObject(map)

        dbSocketClient?.sendSocketMsg(DbSocketEvent.DELETE_CHANNEL_ATTRIBUTES_BY_KEYS, json,
            GMSClientImplLoginStateDeleteChannelAttributesByKeysClosure(resultCallback));

        clientRwl.unlock()

    }

    /**
     * Sends only the channel id and option, with no key list.
     */
    override fun clearChannelAttributes(channelId: String,
                                        options: ChannelAttributeOptions,
                                        resultCallback: ResultCallback<Void>) {

        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "ATTRIBUTE_OPERATION_ERR_TIMEOUT"
                )
            )
            return;
        }
        if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}$", channelId)
        ) {
            resultCallback.onFailure(
                ErrorInfo(
                    -2,
                    "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }

        clientRwl.lock()

        var map = HashMap<String, Any>()

        map["channelId"] = channelId

        var optionsMap = HashMap<String, Any>();
        optionsMap.put("notify", options.notify);

        map["option"] = optionsMap

        val json = JSONObject(map)

        dbSocketClient?.sendSocketMsg(DbSocketEvent.CLEAR_CHANNEL_ATTRIBUTES, json,
            GMSClientImplLoginStateClearChannelAttributesClosure(resultCallback));

        clientRwl.unlock()

    }

    /**
     * Fetches all attributes of a channel and turns the attributes object of the reply into a
     * list. A non-null first ack element is treated as an error and handed to checkResponseError.
     * Otherwise the second element is cast to JSONObject.
     */
    override fun getChannelAttributes(channelId: String,
                                             resultCallback: ResultCallback<List<GMSChannelAttribute>>) {

        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "ATTRIBUTE_OPERATION_ERR_TIMEOUT"
                )
            )
            return;
        }
        if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}$", channelId)
        ) {
            resultCallback.onFailure(
                ErrorInfo(
                    -2,
                    "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }

        clientRwl.lock()

        var json = JSONObject()
        json.put("channelId", channelId)

        dbSocketClient?.sendSocketMsg(DbSocketEvent.GET_CHANNEL_ATTRIBUTES, json, object : DBAck {
            override fun call(it: Array<Any?>) {
                callBackRwl.lock()

                if (it[0] != null) {
                    DBAckResultUtils.checkResponseError(
                        it,
                        "",
                        resultCallback
                    )
                    callBackRwl.unlock()
                    return
                }
                val ob = it[1] as JSONObject
                // Missing or non-object attributes give null keys and an empty list. Otherwise
                // entries are copied through a mutableMapOf map, which keeps insertion order, so
                // the list follows the reply's key order.
                val attrObj = ob.optJSONObject("attributes")
                val keys = attrObj?.keys()
                if (keys != null) {
                    val attrMap = mutableMapOf<String, String>()
                    while (keys.hasNext()) {
                        val next = keys.next()
                        val string = attrObj.getString(next)
                        attrMap.put(next, string)
                    }
                    var list = mutableListOf<GMSChannelAttribute>()
                    for ((key, value) in attrMap) {
                        list.add(GMSChannelAttribute(key, value))
                    }
                    resultCallback.onSuccess(list)
                } else {
                    resultCallback.onSuccess(mutableListOf())
                }

                callBackRwl.unlock()

            }
        })

        clientRwl.unlock()

    }

    /**
     * Works like getChannelAttributes but is restricted to attributeKeys. An empty key list fails
     * with -3 here, whereas the channel delete call uses -2.
     */
    override fun getChannelAttributesByKeys(channelId: String,
                                            attributeKeys: List<String>,
                                            resultCallback: ResultCallback<List<GMSChannelAttribute>>) {

        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "ATTRIBUTE_OPERATION_ERR_TIMEOUT"
                )
            )
            return;
        }
        if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}$", channelId)
        ) {
            resultCallback.onFailure(
                ErrorInfo(
                    -2,
                    "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }
        if (attributeKeys.size == 0) {
            resultCallback.onFailure(
                ErrorInfo(
                    -3,
                    "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }

        clientRwl.lock()

        var json = JSONObject()
        json.put("channelId", channelId)
        val jsonArray = JSONArray(attributeKeys)
        json.put("attributeKeys", jsonArray)

        dbSocketClient?.sendSocketMsg(DbSocketEvent.GET_CHANNEL_ATTRIBUTES_BY_KEYS, json,
            object : DBAck {
                override fun call(it: Array<Any?>) {
                    callBackRwl.lock()

                    if (it[0] != null) {
                        DBAckResultUtils.checkResponseError(
                            it,
                            "",
                            resultCallback
                        )
                        callBackRwl.unlock()
                        return
                    }

                    var list = mutableListOf<GMSChannelAttribute>()

                    val ob = it[1] as JSONObject
                    // A reply without attributes counts as success with an empty list, not as an
                    // error.
                    if (!ob.has("attributes")){
                        resultCallback.onSuccess(list)
                        callBackRwl.unlock()
                        return
                    }
                    val attrObj = ob.optJSONObject("attributes")
                    val keys = attrObj?.keys()
                    if (keys == null) {
                        resultCallback.onSuccess(list)
                    } else {
                        val attrMap = mutableMapOf<String, String>()
                        while (keys.hasNext()) {
                            val next = keys.next()
                            val string = attrObj.getString(next)
                            attrMap.put(next, string)
                        }
                        for ((key, value) in attrMap) {
                            list.add(GMSChannelAttribute(key, value))
                        }
                        resultCallback.onSuccess(list)
                    }

                    callBackRwl.unlock()
                }
            })

        clientRwl.unlock()

    }

    /**
     * Returns a map of channel id to member count, in the order the server lists the ids. The list
     * must be non-empty, every id must match the pattern, and at most 32 ids are allowed. The size
     * limit is checked under the lock, so that failure path unlocks before returning.
     */
    override fun getChannelMemberCount(channelIds: List<String>,
                                       resultCallback: ResultCallback<Map<String, Int>>) {

        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "GET_CHANNEL_MEMBER_COUNT_ERR_TIMEOUT"
                )
            )
            return;
        }

        if (channelIds.size == 0) {
            resultCallback.onFailure(
                ErrorInfo(
                    -3,
                    "GET_CHANNEL_MEMBER_COUNT_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }

        for (channelId in channelIds) {
            if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}$", channelId)
            ) {
                resultCallback.onFailure(
                    ErrorInfo(
                        -3,
                        "GET_CHANNEL_MEMBER_COUNT_ERR_INVALID_ARGUMENT"
                    )
                )
                return;
            }
        }

        clientRwl.lock()

        val CHANEL_LIMITS = 32

        if (channelIds.size > CHANEL_LIMITS) {
            resultCallback.onFailure(
                ErrorInfo(
                ErrorConstant.GET_CHANNEL_MEMBER_COUNT_ERR_EXCEED_LIMIT_CODE,
                ErrorConstant.GET_CHANNEL_MEMBER_COUNT_ERR_EXCEED_LIMIT
                )
            )
            clientRwl.unlock()
            return;
        }

        for (channelId in channelIds) {
            if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}$", channelId)
            ) {
                resultCallback.onFailure(
                    ErrorInfo(
                    ErrorConstant.PARAMS_NOT_MATCH_CODE,
                    ErrorConstant.PARAMS_NOT_MATCH_REASON
                    )
                )
                clientRwl.unlock()
                return;
            }
        }

        var attrsMap = HashMap<String, Any>();
        attrsMap.put("channelIds", channelIds);

        var obj = JSONObject(attrsMap)

        dbSocketClient?.sendSocketMsg(DbSocketEvent.GET_CHANNEL_MEMBER_COUNT, obj,
            object : DBAck {
                override fun call(it: Array<Any?>) {
                    callBackRwl.lock()

                    // A true result from checkResponseError ends the handler; the callback is not
                    // invoked again here.
                    if (DBAckResultUtils.checkResponseError(
                            it,
                            ErrorInfoMap.TYPE_GetChannelMemberCountError, resultCallback)) {
                        callBackRwl.unlock()
                        return
                    }

                    val map = LinkedHashMap<String, Int>()
                    val ob = it[1] as JSONObject
                    if (!ob.has("counts")) {
                        resultCallback.onSuccess(map)
                        callBackRwl.unlock()
                        return
                    }

                    // optInt gives 0 for a value that is not a number, so such a channel appears
                    // with count 0.
                    val jb = ob.optJSONObject("counts")
                    var iterator = jb.keys()
                    while (iterator.hasNext()) {
                        var channelId = iterator.next()
                        map[channelId] = jb.optInt(channelId)
                    }
                    resultCallback.onSuccess(map)
                    callBackRwl.unlock()
                }
            })

        clientRwl.unlock()

    }

    /**
     * Replaces both the local cache and the server-side set with attrs. The cache is rewritten
     * before the request goes out.
     */
    override fun setLocalUserAttributes(attrs: List<GMSAttribute>,
                                        resultCallback: ResultCallback<Void>) {

        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "ATTRIBUTE_OPERATION_ERR_TIMEOUT"
                )
            )
            return;
        }

        // An empty list is rejected with -3. Removing everything goes through
        // clearLocalUserAttributes instead.
        if (attrs.size == 0) {
            resultCallback.onFailure(
                ErrorInfo(
                    -3,
                    "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }

        for (attr in attrs) {
            if (attr.value.length > ATTRIBUTE_LENGTH_LIMIT) {
                resultCallback.onFailure(
                    ErrorInfo(
                        -3,
                        "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
                    )
                )
                return;
            }
        }

        clientRwl.lock();

        if (localUserAttributesList == null) {
            localUserAttributesList = HashMap <String, GMSAttribute>();
        }

        // Clearing first makes this a replacement: a cache of {a,b} followed by a set of [c]
        // leaves {c}.
        localUserAttributesList?.clear()
        for (it in attrs) {
            localUserAttributesList?.put(it.key, it);
        }

        var attrsMap = HashMap<String, Any>();
        for (attr in attrs) {
            attrsMap.put(attr.key, attr.value)
        }

        var map = HashMap<String, Any>()
        map["attributes"] = attrsMap

        val obj = JSONObject(map)

        dbSocketClient?.sendSocketMsg(DbSocketEvent.SET_LOCAL_USER_ATTRIBUTES, obj, GMSClientImplLoginStateSetLocalUserAttributesClosure3(resultCallback));

        clientRwl.unlock()
    }

    /**
     * Merges attrs into the cache without clearing it and sends only the given pairs. A cache of
     * {a=1,b=2} plus [b=3,c=4] gives {a=1,b=3,c=4}.
     */
    override fun addOrUpdateLocalUserAttributes(attrs: List<GMSAttribute>,
                                                resultCallback: ResultCallback<Void>) {

        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "ATTRIBUTE_OPERATION_ERR_TIMEOUT"
                )
            )
            return;
        }

        if (attrs.size == 0) {
            resultCallback.onFailure(
                ErrorInfo(
                    -3,
                    "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }

        for (attr in attrs) {
            if (attr.value.length > ATTRIBUTE_LENGTH_LIMIT) {
                resultCallback.onFailure(
                    ErrorInfo(
                        -3,
                        "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
                    )
                )
                return;
            }
        }

        clientRwl.lock();

        if (localUserAttributesList == null) {
            localUserAttributesList = HashMap <String, GMSAttribute>();
        }

        for (it in attrs) {
            localUserAttributesList?.put(it.key, it);
        }

        var attrsMap = HashMap<String, Any>();
        for (attr in attrs) {
            attrsMap.put(attr.key, attr.value)
        }

        var map = HashMap<String, Any>()
        map["attributes"] = attrsMap
        val obj = JSONObject(map)

        dbSocketClient?.sendSocketMsg(DbSocketEvent.ADD_OR_UPDATE_LOCAL_USER_ATTRIBUTES, obj,
            GMSClientImplLoginStateAddOrUpdateLocalUserAttributesClosure3(resultCallback))

        clientRwl.unlock()
    }

    /**
     * Deletes keys on the server. Unlike set and add, this call changes the cache only after a
     * successful reply, not before sending.
     */
    override fun deleteLocalUserAttributesByKeys(attributeKeys: List<String>,
                                            resultCallback: ResultCallback<Void>) {

        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "ATTRIBUTE_OPERATION_ERR_TIMEOUT"
                )
            )
            return;
        }

        if (attributeKeys.size == 0) {
            resultCallback.onFailure(
                ErrorInfo(
                    -2,
                    "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }

        clientRwl.lock()

        var map = HashMap<String, Any>()
        val jsonArray = JSONArray(attributeKeys)
        map["attributeKeys"] = jsonArray
        val json = JSONObject(map)

        dbSocketClient?.sendSocketMsg(DbSocketEvent.DELETE_LOCAL_USER_ATTRIBUTES_BY_KEYS, json,
            object : DBAck {
                override fun call(it: Array<Any?>) {
                    callBackRwl.lock()

                    // A false result means no error was reported. The callback succeeds first and
                    // the cache is pruned afterwards: a cache of {a,b,c} with keys [b,x] leaves
                    // {a,c}. Keys absent from the cache are ignored.
                    var result: Boolean = DBAckResultUtils.checkResponseError(
                        it,
                        ErrorInfoMap.TYPE_deleteLocalUserAttributesByKeys,
                        resultCallback)
                    if (!result) {
                        resultCallback.onSuccess(null)
                        if (localUserAttributesList == null) {
                            localUserAttributesList = HashMap<String, GMSAttribute>();
                        }
                        val iterator = localUserAttributesList?.iterator()
                        if (iterator != null) {
                            while (iterator.hasNext()) {
                                val deleteKey = iterator.next().key
                                for (itKey in attributeKeys) {
                                    if (deleteKey.equals(itKey)) {
                                        iterator.remove()
                                        break
                                    }
                                }
                            }
                        } else {
                            callBackRwl.unlock()
                            return
                        }

                    }
                    callBackRwl.unlock()
                }
            })

        clientRwl.unlock()
    }

    /**
     * Empties the cache at once, before the server confirms, and sends an empty JSON body. A null
     * cache stays null.
     */
    override fun clearLocalUserAttributes(resultCallback: ResultCallback<Void>) {

        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "ATTRIBUTE_OPERATION_ERR_TIMEOUT"
                )
            )
            return;
        }

        clientRwl.lock();

        localUserAttributesList?.clear()
        val json = JSONObject()
        dbSocketClient?.sendSocketMsg(DbSocketEvent.CLEAR_LOCALUSER_ATTRIBUTES, json,
            GMSClientImplLoginStateClearLocalUserAttributesClosure(resultCallback));

        clientRwl.unlock();
    }

    /**
     * Fetches all attributes of one user and maps the reply's attributes object to a list, which
     * is empty when the key is absent. Errors are detected with checkResponseError and the
     * getUserAttributes type, not by testing the first ack element.
     */
    override fun getUserAttributes(userId: String,
                                   resultCallback: ResultCallback<List<GMSAttribute>>) {

        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "ATTRIBUTE_OPERATION_ERR_TIMEOUT"
                )
            )
            return;
        }

        if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}$", userId)
        ) {
            resultCallback.onFailure(
                ErrorInfo(
                    -2,
                    "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }

        clientRwl.lock()

        val json = JSONObject()
        json.put("userId", userId);

        dbSocketClient?.sendSocketMsg(DbSocketEvent.GET_USER_ATTRIBUTES, json, object : DBAck {
            override fun call(it: Array<Any?>) {
                callBackRwl.lock()

                var result: Boolean = DBAckResultUtils.checkResponseError(
                    it,
                    ErrorInfoMap.TYPE_getUserAttributes,
                    resultCallback)
                if (result){
                    callBackRwl.unlock()
                    return
                }

                var list = mutableListOf<GMSAttribute>()

                val ob = it[1] as JSONObject
                if (!ob.has("attributes")){
                    resultCallback.onSuccess(list)
                    callBackRwl.unlock()
                    return
                }

                val attrObj = ob.optJSONObject("attributes")
                val keys = attrObj.keys()
                if (keys == null) {
                    resultCallback.onSuccess(list)
                    callBackRwl.unlock()
                    return
                }
                val attrMap = mutableMapOf<String, String>()
                while (keys.hasNext()) {
                    val next = keys.next()
                    val string = attrObj.getString(next)
                    attrMap.put(next, string)
                }
                for ((key, value) in attrMap) {
                    list.add(GMSAttribute(key, value))
                }
                resultCallback.onSuccess(list)
                callBackRwl.unlock()
            } })

        clientRwl.unlock()
    }

    /**
     * Sends userId together with the requested keys. Only the user id is checked against the
     * pattern.
     */
    override fun getUserAttributesByKeys(userId: String, attributeKeys: List<String>,
                                         resultCallback: ResultCallback<List<GMSAttribute>>) {

        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "ATTRIBUTE_OPERATION_ERR_TIMEOUT"
                )
            )
            return;
        }

        if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}$", userId)
        ) {
            resultCallback.onFailure(
                ErrorInfo(
                    -2,
                    "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }

        if (attributeKeys.size == 0) {
            resultCallback.onFailure(
                ErrorInfo(
                    -3,
                    "ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }

        clientRwl.lock()

        var map = HashMap<String, Any>()
        val jsonArray = JSONArray(attributeKeys)
        map["attributeKeys"] = jsonArray
        map["userId"] = userId
        val json = JSONObject(map)

        dbSocketClient?.sendSocketMsg(DbSocketEvent.GET_USER_ATTRIBUTES_BY_KEYS, json, object : DBAck {
            override fun call(it: Array<Any?>) {
                callBackRwl.lock()

                var result: Boolean = DBAckResultUtils.checkResponseError(
                    it,
                    ErrorInfoMap.TYPE_getUserAttributesByKeys,
                    resultCallback)
                if (result){
                    callBackRwl.unlock()
                    return
                }

                val ob = it[1] as JSONObject
                var list = mutableListOf<GMSAttribute>()
                if (!ob.has("attributes")){
                    resultCallback.onSuccess(list)
                    callBackRwl.unlock()
                    return
                }

                val attrObj = ob.optJSONObject("attributes")
                val keys = attrObj?.keys()
                if (keys == null) {
                    resultCallback.onSuccess(list)
                    callBackRwl.unlock()
                    return
                }

                val attrMap = mutableMapOf<String, String>()
                while (keys.hasNext()) {
                    val next = keys.next()
                    val string = attrObj.getString(next)
                    attrMap.put(next, string)
                }
                for ((key, value) in attrMap) {
                    list.add(GMSAttribute(key, value))
                }
                resultCallback.onSuccess(list)
                callBackRwl.unlock()
            } })

        clientRwl.unlock()

    }

    /**
     * state is sent unchanged as option. The reply's userIds array becomes a set, so repeated ids
     * collapse, and a reply without userIds yields an empty set.
     */
    override fun queryPeersBySubscriptionOption(state: Int,
                                       resultCallback: ResultCallback<Set<String>>) {

        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "QUERY_PEERS_BY_SUBSCRIPTION_OPTION_ERR_TIMEOUT"
                )
            )
            return;
        }

        clientRwl.lock()

        val json = JSONObject()
        json.put("option", state)

        dbSocketClient?.sendSocketMsg(DbSocketEvent.QUERY_PEERS_BY_SUBSCRTPTION_OPTION, json,
            object : DBAck {
                override fun call(it: Array<Any?>) {
                    callBackRwl.lock()
                    if (it[0] != null) {
                        DBAckResultUtils.checkResponseError(it, "", resultCallback)
                        callBackRwl.unlock()
                        return
                    }

                    val userIds = HashSet<String>()
                    val ob = it[1] as JSONObject
                    if (!ob.has("userIds")){
                        resultCallback.onSuccess(userIds)
                        callBackRwl.unlock()
                        return
                    }

                    val uids = ob.optJSONArray("userIds")
                    val length = uids.length()
                    for (index in 0 until length) {
                        userIds.add(uids.optString(index))
                    }
                    resultCallback.onSuccess(userIds)
                    callBackRwl.unlock()
                }
            })

        clientRwl.unlock()
    }

    /**
     * Returns one boolean per user id found in the reply's status object. Ids the server leaves
     * out are missing from the map, and a reply without status gives an empty map.
     */
    override fun queryPeersOnlineStatus(userIds: Set<String>,
                                        resultCallback: ResultCallback<Map<String, Boolean>>) {

        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "QUERY_PEERS_ONLINE_STATUS_ERR_TIMEOUT"
                )
            )
            return;
        }
        if (userIds.size == 0) {
            resultCallback.onFailure(
                ErrorInfo(
                    -3,
                    "QUERY_PEERS_ONLINE_STATUS_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }
        for (userId in userIds) {
            if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}$", userId)) {
                resultCallback.onFailure(
                    ErrorInfo(
                        -3,
                        "QUERY_PEERS_ONLINE_STATUS_ERR_INVALID_ARGUMENT"
                    )
                )
                return;
            }
        }

        clientRwl.lock()

        val jsonArray = JSONArray(userIds);
        val json = JSONObject();
        json.put("userIds", jsonArray);

        dbSocketClient?.sendSocketMsg(DbSocketEvent.QUERY_PEERS_ONLINE_STATUS, json, object : DBAck {
            override fun call(it: Array<Any?>) {
                callBackRwl.lock()
                if (it[0] != null) {
                    DBAckResultUtils.checkResponseError(it, "", resultCallback)
                    callBackRwl.unlock()
                    return
                }

                val ob = it[1] as JSONObject
                val statusMap = mutableMapOf<String, Boolean>()
                if (ob.has("status")){
                    var statusObj = ob.getJSONObject("status");
                    var keys = statusObj.keys()
                    while (keys.hasNext()) {
                        var next = keys.next();
                        statusMap[next] = statusObj.getBoolean(next)
                    }
                }

                resultCallback.onSuccess(statusMap)
                callBackRwl.unlock()
            }
        });

        clientRwl.unlock()
    }

    /**
     * Checks run before the lock: disconnect, empty set (-3), more than 512 ids (-2), then each
     * id's format (-3). The ids are recorded in subscribePeersSet before the request is sent.
     * resubscribePeersOnlineStatus calls this method with the whole remembered set, so 600
     * remembered ids make the replay fail as over-limit.
     */
    override fun subscribePeersOnlineStatus(userIds: Set<String>,
                                            resultCallback: ResultCallback<Void>) {

        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "QUERY_PEERS_BY_SUBSCRIPTION_OPTION_ERR_TIMEOUT"
                )
            )
            return;
        }

        if (userIds.size == 0) {
            resultCallback.onFailure(
                ErrorInfo(
                    -3,
                    "SUBSCRIPTION_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }

        var SIZE_LIMIT = 512
        if (userIds.size > SIZE_LIMIT) {
            resultCallback.onFailure(
                ErrorInfo(
                    -2,
                    "SUBSCRIPTION_ERR_OVER_LIMIT"
                )
            )
            return;
        }

        for (userId in userIds) {
            if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}$", userId)) {
                resultCallback.onFailure(
                    ErrorInfo(
                        -3,
                        "SUBSCRIPTION_ERR_INVALID_ARGUMENT"
                    )
                )
                return;
            }
        }

        clientRwl.lock()

        if (subscribePeersSet == null) {
            subscribePeersSet = HashSet();
        }

        subscribePeersSet?.addAll(userIds); 

        val jsonArray = JSONArray(userIds); 

        val json = JSONObject(); 

        json.put("userIds", jsonArray); 

        dbSocketClient?.sendSocketMsg(DbSocketEvent.SUBSCRIBE_PEERS_ONLINE_STATUS, json, 
            GMSClientImplLoginStateSubscribePeersOnlineStatusClosure2(resultCallback)); 

        clientRwl.unlock(); 
    } 

    /**
     * Only a reply classified as REQUEST_SUCCESS_RESPONSE_SUCCESS removes the ids from
     * subscribePeersSet. After any other result they stay and are resubscribed on the next
     * reconnect.
     */
    override fun unsubscribePeersOnlineStatus(userIds: Set<String>, 
                                            resultCallback: ResultCallback<Void>) { 

        if (accidentDisConnect) { 
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "PEER_UNSUBSCRIPTION_STATUS_ERR_TIMEOUT"
                )
            )
            return;
        }

        if (userIds.size == 0) { 
            resultCallback.onFailure(
                ErrorInfo(
                    -3,
                    "UNSUBSCRIPTION_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }

        for (userId in userIds) { 
            if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}$", userId)) {
                resultCallback.onFailure(
                    ErrorInfo( 
                        -3,
                        "UNSUBSCRIPTION_ERR_INVALID_ARGUMENT"
                    )
                )
                return;
            }
        }

        clientRwl.lock()

        val jsonArray = JSONArray(userIds)

        val json = JSONObject()

        json.put("userIds", jsonArray)

        dbSocketClient?.sendSocketMsg(DbSocketEvent.UN_SUBSCRIBE_PEERS_ONLINE_STATUS, json,
            object : DBAck {
                override fun call(it: Array<Any?>) {
                    callBackRwl.lock()
                    val result = DBAckResultUtils.execVoidResult(it, resultCallback)
                    if (result == DBAckResultUtils.REQUEST_SUCCESS_RESPONSE_SUCCESS
                        && subscribePeersSet != null) {
                        // This handler takes clientRwl while holding callBackRwl, so other code
                        // that needs both locks should take them in the same order.
                        clientRwl.lock()
                        subscribePeersSet?.removeAll(userIds)
                        clientRwl.unlock()
                    }
                    callBackRwl.unlock()
                }
            })

        clientRwl.unlock()
    }

    /**
     * Checks for an instance, then checks again under clientRwl, so concurrent first calls create
     * and attach one manager. That manager is bound to this client, the socket client and
     * userModelInfo.
     */
    override fun getGMSCallManager(): InvitationManager? { 
        if (invitationManagerImpl == null) {
            clientRwl.lock()
            if (invitationManagerImpl == null) {
                invitationManagerImpl = InvitationManagerImpl();
                invitationManagerImpl?.attach(this, dbSocketClient!!, userModelInfo);
            }
            clientRwl.unlock()
        }
        return invitationManagerImpl  
    }

    /**
     * Builds a snapshot of the shared debug fields: API server, tavern server and connection id,
     * plus the login arguments. logout nulls the connection id and tavern server and calls
     * clearLoginArguments.
     */
    override fun getDebugInfo(): ClientDebugInfo {
        return ClientDebugInfo(TavernSocket(DebugInfoInstance.apiServer,
            DebugInfoInstance.tavernServer,
            DebugInfoInstance.connectionId),
            DebugInfoInstance.loginArguments)
    }

    /**
     * Uses the same validation pattern as the online-status subscription but is capped by
     * PEERS_ATTRIBUTE_LENGTH_LIMIT. Nothing is remembered locally, so onStateChange does not
     * replay these subscriptions after a reconnect.
     */
    override fun subscribePeersUserAttributes(userIds: Set<String>,  
                                            resultCallback : ResultCallback<Void>){ 

        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "PEERS_SUBSCRIPTION_ATTRIBUTES_ERR_TIMEOUT"
                )
            )
            return;
        }

        if (userIds.size == 0) { 
            resultCallback.onFailure(
                ErrorInfo(
                -3,
                "PEERS_SUBSCRIPTION_ATTRIBUTES_ERR_INVALID_ARGUMENT"
                )
            ) 
            return;
        }
        if (userIds.size > PEERS_ATTRIBUTE_LENGTH_LIMIT) {  
            resultCallback.onFailure(
                ErrorInfo(
                -2,
                "PEERS_SUBSCRIPTION_ATTRIBUTES_ERR_OVER_LIMIT"
                )
            )
            return;
        }
        for (userId in userIds) {
            if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}$", userId)) {
                resultCallback.onFailure(
                    ErrorInfo(
                    -3,
                    "PEERS_SUBSCRIPTION_ATTRIBUTES_ERR_INVALID_ARGUMENT"
                    )
                )
                return;
            }
        }

        clientRwl.lock()

        val jsonArray = JSONArray(userIds) 
        val json = JSONObject()  
        json.put("userIds", jsonArray) 

        dbSocketClient?.sendSocketMsg(DbSocketEvent.SUBSCRIBE_PEERS_USER_ATTRIBUTES, json,
            object : DBAck {
                override fun call(it: Array<Any?>) {
                    callBackRwl.lock()
                    // execVoidResult maps the ack to success or failure, and
                    // TYPE_SubscribePeersAttrs selects the error mapping. The unsubscribe ack uses
                    // the default mapping.
                    DBAckResultUtils.execVoidResult(it, resultCallback, ErrorInfoMap.TYPE_SubscribePeersAttrs)
                    callBackRwl.unlock()
                }
            }); 

        clientRwl.unlock()
    }
    override fun unSubscribePeersUserAttributes( userIds : Set<String>,  
                                                resultCallback:ResultCallback<Void>){ 
        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "PEERS_UNSUBSCRIPTION_ATTRIBUTES_ERR_TIMEOUT"
                )
            )
            return;
        }

        if (userIds.size == 0) { 
            resultCallback.onFailure(
                ErrorInfo(
                -3,
                "PEERS_UNSUBSCRIPTION_ATTRIBUTES_ERR_INVALID_ARGUMENT"
                )
            ) 
            return;
        }
        if (userIds.size > PEERS_ATTRIBUTE_LENGTH_LIMIT) {  
            resultCallback.onFailure(
                ErrorInfo(
                -2,
                "PEERS_UNSUBSCRIPTION_ATTRIBUTES_ERR_OVER_LIMIT"
                )
            ) 
            return;
        }
        for (userId in userIds) {
            if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}$", userId)) {
                resultCallback.onFailure(
                    ErrorInfo(
                    -3,
                    "PEERS_UNSUBSCRIPTION_ATTRIBUTES_ERR_INVALID_ARGUMENT"
                    )
                )
                return;
            }
        }

        clientRwl.lock()

        val jsonArray = JSONArray(userIds) 
        val json = JSONObject()  
        json.put("userIds", jsonArray) 

        dbSocketClient?.sendSocketMsg(DbSocketEvent.UN_SUBSCRIBE_PEERS_USER_ATTRIBUTES, json,
            object : DBAck {
                override fun call(it: Array<Any?>) {
                    callBackRwl.lock()
                    DBAckResultUtils.execVoidResult(it, resultCallback)
                    callBackRwl.unlock()
                }
            }); 

        clientRwl.unlock()
    }
    /**
     * Builds a map from user id to attribute list out of the reply's attributes object, where each
     * user entry carries its own result code. Only users with result 0 and an attributes object
     * are included. For {u1:{result:0,attributes:{a:x}}, u2:{result:5}} the map is {u1:[a=x]}, and
     * u2 is left out rather than reported as a failure.
     */
    override fun getPeersUserAttributes( userIds : Set<String>, 
                                resultCallback:ResultCallback<Map<String, List<GMSAttribute>>>){ 

        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "GET_PEERS_ATTRIBUTES_ERR_TIMEOUT"
                )
            )
            return;
        } 

        if (userIds.size == 0) {  
            resultCallback.onFailure(
                ErrorInfo(
                -3,
                "GET_PEERS_ATTRIBUTES_ERR_INVALID_ARGUMENT"
                )
            )
            return;
        }
        if (userIds.size > PEERS_ATTRIBUTE_LENGTH_LIMIT) {  
            resultCallback.onFailure(
                ErrorInfo(
                -2,
                "GET_PEERS_ATTRIBUTES_ERR_OVER_LIMIT"
                )
            )
            return;
        }
        for (userId in userIds) {
            if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}$", userId)) {
                resultCallback.onFailure(
                    ErrorInfo(
                    -3,
                    "GET_PEERS_ATTRIBUTES_ERR_INVALID_ARGUMENT"
                    )
                )
                return;
            }
        }

        clientRwl.lock()

        val jsonArray = JSONArray(userIds);
        val json = JSONObject();
        json.put("userIds", jsonArray);
        dbSocketClient?.sendSocketMsg(DbSocketEvent.GET_PEERS_USER_ATTRIBUTES, json, object : DBAck {
            override fun call(it: Array<Any?>) {
                callBackRwl.lock()
                if (it[0] != null) {
                    DBAckResultUtils.checkResponseError(it, "", resultCallback)
                    callBackRwl.unlock()
                    return
                }
                val ob = it[1] as JSONObject
                val users = ob.optJSONObject("attributes")
                val keys = users?.keys()

                val userAttributes = mutableMapOf<String, MutableList<GMSAttribute>>()
                if (keys != null) {
                    while (keys.hasNext()) {
                        val userId = keys.next();
                        val singleUserAttributes = users.optJSONObject(userId);
                        val attrsList = mutableListOf<GMSAttribute>();
                        if (singleUserAttributes != null) {
                            var result = singleUserAttributes.getInt("result");
                            if (result == 0) {
                                var realAttrs = singleUserAttributes.optJSONObject("attributes")
                                if (realAttrs != null) {
                                    var attrKeys = realAttrs.keys();
                                    while (attrKeys.hasNext()) {
                                        var key = attrKeys.next();
                                        var value = realAttrs.getString(key)
                                        attrsList.add(GMSAttribute(key, value))
                                    }
                                    userAttributes[userId] = attrsList;
                                }
                            }
                        }
                    }
                }

                resultCallback.onSuccess(userAttributes);

                callBackRwl.unlock()
            }
        });
        clientRwl.unlock()
    }

    /**
     * Works like getPeersUserAttributes with an attributeKeys array added. Both sets must be
     * non-empty, and only the user ids are pattern-checked.
     */
    override fun getPeersUserAttributesByKeys( userIds : Set<String>, keys : Set<String>,
                    resultCallback : ResultCallback<Map<String, List<GMSAttribute>>>){

        if (accidentDisConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "GET_PEERS_ATTRIBUTES_BY_KEYS_ERR_TIMEOUT"
                )
            )
            return;
        }

        if (userIds.isEmpty() || keys.isEmpty()) {
            resultCallback.onFailure(
                ErrorInfo(
                -3,
                "GET_PEERS_ATTRIBUTES_BY_KEYS_INVALID_ARGUMENT"
                )
            )
            return;
        } 
        if (userIds.size > PEERS_ATTRIBUTE_LENGTH_LIMIT) {
            resultCallback.onFailure(
                ErrorInfo(
                -2,
                "GET_PEERS_ATTRIBUTES_BY_KEYS_ERR_OVER_LIMIT"
                )
            )
            return;
        }
        for (userId in userIds) {
            if (!RegexMatches.matches("^[a-zA-Z0-9!#\$%&()+-:,;<=>?@^_{}|~,]{1,64}$", userId)) {
                resultCallback.onFailure(
                    ErrorInfo(
                    -3,
                    "GET_PEERS_ATTRIBUTES_BY_KEYS_ERR_INVALID_ARGUMENT"
                    )
                )
                return;
            }
        }

        clientRwl.lock()

        val params = JSONObject()

        params.put("userIds", JSONArray(userIds))

        params.put("attributeKeys", JSONArray(keys))

        dbSocketClient?.sendSocketMsg(DbSocketEvent.GET_PEERS_USER_ATTRIBUTES_BY_KEYS, params, object : DBAck {
            override fun call(it: Array<Any?>) {
                callBackRwl.lock()
                if (it[0] != null) {
                    DBAckResultUtils.checkResponseError(it, "", resultCallback)
                    callBackRwl.unlock()
                    return
                }
                val ob = it[1] as JSONObject
                val users = ob.optJSONObject("attributes")
                // This local keys shadows the keys parameter inside the ack, so it is the iterator
                // over user ids, not the requested attribute keys.
                val keys = users?.keys()
                val userAttributes = mutableMapOf<String, MutableList<GMSAttribute>>()

                if (keys != null) {
                    while (keys.hasNext()) {
                        val userId = keys.next();
                        val singleUserAttributes = users.optJSONObject(userId);
                        val attrsList = mutableListOf<GMSAttribute>();
                        if (singleUserAttributes != null) {
                            var result = singleUserAttributes.getInt("result");
                            if (result == 0) {
                                var realAttrs = singleUserAttributes.optJSONObject("attributes")
                                if (realAttrs != null) {
                                    var attrKeys = realAttrs.keys();
                                    while (attrKeys.hasNext()) {
                                        var key = attrKeys.next();
                                        var value = realAttrs.getString(key)
                                        attrsList.add(GMSAttribute(key, value))
                                    }
                                    userAttributes[userId] = attrsList;
                                }
                            }
                        }
                    }
                }

                resultCallback.onSuccess(userAttributes);

                callBackRwl.unlock()
            }
        });

        clientRwl.unlock()

    }

    //register events
    private fun initSocketEvent() {
        // Registers this object for login-state changes and adds three push handlers. All of them
        // use TAG, so clearSocketEvent can remove them together.
        dbSocketClient?.registerLoginStateListener(this);
        dbSocketClient?.registerEventListener(DbSocketEvent.MESSAGE_TO_PEER_RECEIVED, object : EventInterface(TAG) {
            override fun invoke(obj: Array<Any?>) {
                callBackRwl.lock();
                // Each push carries a msgs array. A missing or empty array releases the lock and
                // ends the handler without calling the listener.
                val jsonObject = obj[0] as JSONObject
                LogUtils.i("MessageToPeerReceived", jsonObject);
                val jsonArray = jsonObject.optJSONArray("msgs") ?: run {
                    callBackRwl.unlock();
                    return;
                };
                val size = jsonArray.length();
                if(size <= 0){
                    callBackRwl.unlock();
                    return;
                }
                var json : JSONObject

                // Each message in the batch is delivered separately to onMessageReceived, in array
                // order.
                for (index in 0 until size) {
                    json = jsonArray.getJSONObject(index);
                    json ?: continue;
                    val fromUserId = json.optString("fromUserId")
                    val contentObj = json.optJSONObject("content")
                    val serverTime = json.optLong("serverReceivedTs")
                    val optionObj = json.optJSONObject("option")

                    // A missing option or text becomes false or an empty string when the message
                    // is built.
                    val isOffline = optionObj?.optBoolean("offline");
                    val msgTxt = contentObj?.optString("text")
                    // Only a value that is already a ByteArray becomes a buffer; anything else
                    // leaves buffer null.
                    val msgBinary = contentObj?.opt("binary") as? ByteArray

                    var buffer : ByteBuffer? = null
                    if (msgBinary != null) {
                        // Bytes are copied into a buffer of exactly their size and flipped, so the
                        // receiver reads from position 0 up to the last byte.
                        buffer = ByteBufferUtils.getFixSizeByteBuffer(msgBinary.size)
                        buffer?.put(msgBinary)
                        buffer?.flip()
                    }

                    gmsClientListener?.onMessageReceived(GMSMessage(msgTxt ?: "",
                        serverTime,
                        isOffline ?: false,
                        buffer),
                        fromUserId!!)
                }

                callBackRwl.unlock();

            }
        })

        // Forwards only entries whose state differs from the last one seen. With {a:1} remembered,
        // an event {a:1,b:0} delivers {b:0} and remembers b, and a later {a:2} delivers {a:2}.
        // When nothing changed, the listener is not called.
        dbSocketClient?.registerEventListener(DbSocketEvent.PEERS_ONLINE_STATUS_CHANGED,
            object : EventInterface(TAG) {
            override fun invoke(obj: Array<Any?>) {
                callBackRwl.lock()
                val json = obj[0] as JSONObject
                if (!json.has("status")) {
                    callBackRwl.unlock()
                    return
                }

                // Created before the loop because checkContainsPeersOnlineStatusChange
                // dereferences the map with !!.
                if (peersOnlineStatusChangeMap == null) {
                    peersOnlineStatusChangeMap = LinkedHashMap<String, Int>()
                }

                val newMap = LinkedHashMap<String, Int>()
                val statusObj = json.optJSONObject("status")
                statusObj?.let {
                    val keys = statusObj.keys()
                    while (keys.hasNext()) {
                        var key = keys.next();
                        var value = statusObj.getInt(key);

                        if (!checkContainsPeersOnlineStatusChange(key, value)) {
                            newMap[key] = value
                            peersOnlineStatusChangeMap!![key] = value
                        }
                    }

                    if (!newMap.isEmpty()) {
                        gmsClientListener?.onPeersOnlineStatusChanged(newMap)
                        LogUtils.i("peers_online_status_changed", newMap);
                    }
                }
                callBackRwl.unlock()
            }
        })

        // Converts each user's changed attributes into GMSAttributeWithState entries and delivers
        // them all in one call. Within each user object, only the value under its first key is
        // read as the attribute set. Users whose value there is not a JSON object are left out.
        dbSocketClient?.registerEventListener(DbSocketEvent.PEERS_ATTRIBUTES_CHANGED,
            object : EventInterface(TAG) {
            override fun invoke(obj: Array<Any?>) {
                callBackRwl.lock()
                val json = obj[0] as JSONObject
                if (!json.has("attributes")) {
                    callBackRwl.unlock()
                    return
                }

                val userAttrs = LinkedHashMap<String, List<GMSAttributeWithState>>()
                val users = json.optJSONObject("attributes")
                users?.let {
                    val keys = users.keys()
                    while (keys.hasNext()) {
                        var userId = keys.next();
                        val singleUserAttributes = users.optJSONObject(userId);
                        val firstKey = singleUserAttributes.keys().next()
                        val realAttrs = singleUserAttributes.optJSONObject(firstKey)
                        val gmsAttributeWithStates = ArrayList<GMSAttributeWithState>()
                        realAttrs?.let {
                            val attrKeys = realAttrs.keys()
                            while (attrKeys.hasNext()) {
                                val key = attrKeys.next();
                                var value = realAttrs.getString(key)
                                // marker value the server sends for a deleted attribute
                                if (value == "!!&@#DELETED#@&!!") {
                                    // Deleted entries are reported with an empty value and the
                                    // deleted flag set to true, so listeners can tell a removal
                                    // from an empty value.
                                    gmsAttributeWithStates.add(GMSAttributeWithState(key, "", true))
                                } else {
                                    gmsAttributeWithStates.add(GMSAttributeWithState(key, value))
                                }
                            }
                            userAttrs[userId] = gmsAttributeWithStates
                        }
                    }
                    // An event with no usable users produces no callback.
                    if (!userAttrs.isEmpty()) {
                        gmsClientListener?.onPeersUserAttributesChanged(userAttrs)
                        LogUtils.i("peers_attributes_changed", userAttrs);
                    }
                }
                callBackRwl.unlock()
            }
        })
    }

    /**
     * Undoes initSocketEvent: it removes the login-state listener explicitly and the three push
     * handlers by their shared TAG.
     */
    private fun clearSocketEvent() {
        dbSocketClient!!.unRegisterLoginStateListener(this);
        dbSocketClient!!.removeEventListenerByTag(TAG);
    }

    /**
     * Returns true only when key is already stored with a non-null value equal to value, which
     * marks the update as a repeat to skip. Absent keys and different values return false.
     * peersOnlineStatusChangeMap must be non-null when this is called.
     */
    private fun checkContainsPeersOnlineStatusChange(key: String, value: Int) : Boolean {

        if (!peersOnlineStatusChangeMap!!.containsKey(key)) {
            return false;
        }

        if (peersOnlineStatusChangeMap!!.get(key) != null) {
            var integer = peersOnlineStatusChangeMap!!.get(key);
            if (integer != null) {
                if (integer != value) {
                    return false;
                }
            }
        }

        return peersOnlineStatusChangeMap!!.get(key) != null;
    }

    /**
     * Masks state with STATE_CONSTANT before comparing, except in the idle test, which compares
     * the raw value. Branches are tried in order: idle, then any masked value up to
     * STATE_RECONNECT_SUCCESS as connected, then disconnect, then login failure. A state that
     * matches none of them is ignored.
     */
    override fun onStateChange(state: Int, info: String) {

        if (state == LoginStateCallback.STATE_IDEL) {
            accidentDisConnect = false
            gmsClientProxy.updateState(false);
        } else if (state != LoginStateCallback.STATE_IDEL && (LoginStateConstant.STATE_CONSTANT and state) <= LoginStateCallback.STATE_RECONNECT_SUCCESS) {

            gmsClientProxy.updateState(true);
            LogUtils.e("LOG_TYPE_SERVER_EVENT_LOGIN : ", "login success:" + state);
            // Reset before the replays below, because setLocalUserAttributes and
            // subscribePeersOnlineStatus would otherwise fail fast on the disconnect flag. The
            // connected path then drops pending invitations and reports CONNECTED.
            accidentDisConnect = false
            resetUserAttributes()
            resubscribePeersOnlineStatus()
            invitationManagerImpl?.clear() 
            gmsClientListener?.onConnectionStateChanged(Connect.CONNECTION_STATE_CONNECTED,
                Connect.CONNECTION_CHANGE_REASON_LOGIN_SUCCESS)
            // Only a masked STATE_LOGINED completes loginCallback. Any other state that passes the
            // range test reports CONNECTED without invoking it.
            if ((LoginStateConstant.STATE_CONSTANT and state) == LoginStateCallback.STATE_LOGINED) { 
                loginCallback.onSuccess(null)
            }
        } else if ((LoginStateConstant.STATE_CONSTANT and state) == LoginStateCallback.STATE_DISCONNECT) {
            LogUtils.e("LOG_TYPE_SERVER_EVENT_LOGIN : ", info, "state:" + state);
            // The flag makes request methods fail fast with a timeout error until a later state
            // clears it. The proxy receives true here, as in the connected case.
            accidentDisConnect = true
            gmsClientProxy.updateState(true);
            dealDisconnectError(info)
        } else if ((LoginStateConstant.STATE_CONSTANT and state) == LoginStateCallback.STATE_LOGIN_Failed) {
            LogUtils.e("LOG_TYPE_SERVER_EVENT_LOGIN : ", info, " --state:" + state);
            accidentDisConnect = false
            // On a failed login, local state is cleared. The listener and loginCallback get a
            // timeout-specific reason when info is "timeout"; otherwise info itself becomes the
            // error message.
            beKickedOff()
            gmsClientProxy.updateState(false);
            gmsClientListener?.onConnectionStateChanged(
                Connect.CONNECTION_STATE_DISCONNECTED,
                if ("timeout" == info) Connect.CONNECTION_CHANGE_REASON_LOGIN_TIMEOUT else Connect.CONNECTION_CHANGE_REASON_LOGIN_FAILURE
            ) 
            loginCallback.onFailure(ErrorInfo(-2, if ("timeout" == info) "LOGIN_ERR_TIMEOUT" else info)); 
        } 
    } 

    /**
     * Does nothing when no subscription was ever made or the set is empty.
     */
    private fun resubscribePeersOnlineStatus() {
        if (subscribePeersSet == null) { 
            return;
        }
        if (subscribePeersSet!!.size > 0) { 
            // A copy is passed because subscribePeersOnlineStatus adds its argument back into
            // subscribePeersSet. Without the copy, the same collection would be read and written
            // in that call.
            subscribePeersOnlineStatus(HashSet(subscribePeersSet!!),
                GMSClientImplLoginStateResubscribePeersOnlineStatusClosure2()); 
        }
    }  

    /**
     * Picks the reaction from the disconnect reason string. Remote login, server disconnect and
     * app forbidden clear state and report DISCONNECTED, while a server exit reconnects instead.
     * Token errors split between onTokenExpired and a full teardown. Any other reason only reports
     * INTERRUPTED, leaving accidentDisConnect true and the caches intact.
     */
    private fun dealDisconnectError(info: String) { 
        if (isKickOff(info)) { 
            beKickedOff()
            gmsClientListener?.onConnectionStateChanged(Connect.CONNECTION_STATE_DISCONNECTED,
                Connect.CONNECTION_CHANGE_REASON_REMOTE_LOGIN)
        } else if (isServerDisconnect(info)) { 
            beKickedOff() 
            gmsClientListener?.onConnectionStateChanged(
                Connect.CONNECTION_STATE_DISCONNECTED,
                Connect.CONNECTION_CHANGE_REASON_INTERRUPTED
            ) 
        } else if (isServerExit(info)) { 
            // No beKickedOff here, so the caches survive and are replayed when onStateChange later
            // sees a connected state. The socket client is asked to reconnect and to report
            // RECONNECTING.
            dbSocketClient?.reconnect()
            dbSocketClient?.notifyConnectionState(Connect.CONNECTION_STATE_RECONNECTING,
                Connect.CONNECTION_CHANGE_REASON_INTERRUPTED); 
        } else if (isTokenError(info)) { 
            // An expired token only notifies the listener and keeps local state; renewToken can
            // then send new params through forceUpdateQuery. Every other token reason tears down
            // and fails loginCallback with info as the message.
            if (LoginStateConstant.STATE_SERVER_TOKENEXIRED_REASON == info) {
                gmsClientListener?.onTokenExpired() 
            } else { 
                beKickedOff() 
                gmsClientListener?.onConnectionStateChanged(
                    Connect.CONNECTION_STATE_DISCONNECTED,
                    Connect.CONNECTION_CHANGE_REASON_TOKEN
                )
                loginCallback.onFailure(ErrorInfo(-1, info))
            } 
        } else if (isAppForbidden(info)) { 
            beKickedOff()
            gmsClientListener?.onConnectionStateChanged(Connect.CONNECTION_STATE_DISCONNECTED,
                Connect.CONNECTION_CHANGE_REASON_LOGIN_FAILURE)
            // A forbidden app fails the pending login with code 2 and LOGIN_ERR_REJECTED after
            // local state is cleared.
            loginCallback.onFailure(ErrorInfo(2, "LOGIN_ERR_REJECTED"))
        } else { 
            gmsClientListener?.onConnectionStateChanged(Connect.CONNECTION_STATE_DISCONNECTED,
                Connect.CONNECTION_CHANGE_REASON_INTERRUPTED); 
        } 
    } 

    /**
     * Replays the cached attributes through setLocalUserAttributes after reconnecting. toList()
     * copies the values first, because setLocalUserAttributes clears this same map before it
     * iterates its argument. A live values view would then be empty, so nothing would be sent and
     * the cache would be wiped.
     */
    private fun resetUserAttributes() { 
        if (localUserAttributesList != null) {  
            if (localUserAttributesList!!.size > 0) { 
                val collection = localUserAttributesList!!.values
                setLocalUserAttributes(collection.toList(), GMSClientImplLoginStateResetUserAttributesClosure2());
            }
        }
    } 

    /**
     * Five reason strings count as token errors. dealDisconnectError tests them after kick-off,
     * server disconnect and server exit.
     */
    private fun isTokenError(info: String): Boolean {
        return (LoginStateConstant.STATE_SERVER_TOKENEXIRED_REASON == info
                || LoginStateConstant.STATE_SERVER_TOKENINVALED_REASON == info
                || LoginStateConstant.STATE_SERVER_TOKENFAIL_REASON == info
                || LoginStateConstant.STATE_SERVER_TOKEN_InvalidAppid_REASON == info
                || LoginStateConstant.STATE_SERVER_TOKEN_InvalArgs_REASON == info) 
    } 

    private fun isAppForbidden(info: String): Boolean { 
        return LoginStateConstant.STATE_SERVER_APP_FORBIDDEN_REASON == info 
    } 

    /**
     * Each of these helpers is an exact string comparison against one LoginStateConstant reason,
     * so any other reason string reaches the interrupted branch.
     */
    private fun isServerDisconnect(info: String): Boolean { 
        return LoginStateConstant.STATE_SERVER_DISCONNECT_REASON == info 
    }

    private fun isServerExit(info: String): Boolean {
        return LoginStateConstant.STATE_SERVER_EXIT_REASON == info
    }

    private fun isKickOff(info: String): Boolean {
        return LoginStateConstant.STATE_KICK_OFF_REASON == info
    }

    /**
     * Sets the app id, then succeeds synchronously when forceUpdateQuery returns true. A null
     * socket client or a false result fails with -1. No login-state check runs before the call.
     */
    override fun renewToken(params: LoginParams, resultCallback: ResultCallback<Void>) {
        params.setAppid(appId)

        if (dbSocketClient != null) {
            if (dbSocketClient!!.forceUpdateQuery(params)) {
                resultCallback.onSuccess(null)
                return
            }
        }

        resultCallback.onFailure(ErrorInfo(-1, "update token error"))
    }
}
