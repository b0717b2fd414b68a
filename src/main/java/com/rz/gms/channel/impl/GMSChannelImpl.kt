/*
 * Implements one channel on top of a shared socket client. The constructor registers listeners for
 * member joins and leaves, messages, attribute updates and member counts, plus a login-state
 * callback. Join, leave, send and member-list requests go out as socket messages, and their
 * replies are handled by closures. Requests are guarded by channelRwl, and every incoming reply
 * and event handler holds callBackRwl while it runs. onStateChange keeps the volatile disConnect
 * flag and channelState in line with the connection, and rejoins after a reconnect when
 * allowRejoined permits; releaseImpl unregisters everything.
 */
package com.rz.gms.channel.impl

import com.rz.gms.ErrorInfo
import com.rz.gms.ResultCallback
import com.rz.gms.callback.LoginStateCallback
import com.rz.gms.channel.GMSChannel
import com.rz.gms.channel.GMSChannelListener
import com.rz.gms.channel.bean.GMSChannelAttribute
import com.rz.gms.channel.bean.GMSChannelMember
import com.rz.gms.client.impl.GMSClientImplLoginState
import com.rz.gms.connect.DBAck
import com.rz.gms.connect.DbSocketClient
import com.rz.gms.connect.DbSocketEvent
import com.rz.gms.connect.EventInterface
import com.rz.gms.connect.UserModel
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.error.ErrorConstant
import com.rz.gms.error.ErrorInfoMap
import com.rz.gms.utils.ByteBufferUtils
import com.rz.gms.utils.DBAckResultUtils
import com.rz.gms.utils.EmptyUtils
import com.rz.gms.utils.JsonObjectUtils
import com.rz.gms.utils.LogUtils

import java.util.concurrent.locks.ReentrantLock

import org.json.JSONObject

/**
 * 频道接口实现
 */
internal class GMSChannelImpl(
    channelId: String,
    listener: GMSChannelListener,
    loginClient: GMSClientImplLoginState,
    dbSocketClient: DbSocketClient,
    userModelInfo: UserModel
) : GMSChannel(channelId, listener, loginClient,userModelInfo), LoginStateCallback {
    /**
     * Only checks its preconditions and sends the request; success or failure reaches
     * resultCallback later, through GMSChannelImplJoinImplClosure, which also receives this
     * channel.
     */
    override fun joinImpl(resultCallback: ResultCallback<Void>) {

        // Every request that carries channelId rejects an empty id with code -5 before touching
        // the socket.
        if (EmptyUtils.isEmpty(channelId)) {
            resultCallback.onFailure(ErrorInfo(-5,"CHANNEL_ID_NOT_EMPTY"))
            return
        }

        // While disconnected the request fails at once with -6 instead of being queued;
        // onStateChange clears the flag before its automatic rejoin, so that call gets past this
        // check.
        if(disConnect){
            resultCallback.onFailure(ErrorInfo(-6,"JOIN_CHANNEL_TIMEOUT"))
            return
        }
        // The lock covers only building and handing off the request, not the wait for the server's
        // answer.
        channelRwl.lock()
        //发送加入频道请求
        val obj = mutableMapOf<String, Any>("channelId" to channelId)
        dbSocketClient.sendSocketMsg(
            DbSocketEvent.CALL_JOIN,
            JsonObjectUtils.putParams(obj),
            GMSChannelImplJoinImplClosure(this,resultCallback)
        )
        channelRwl.unlock()
    }

    /**
     * Unlike join there is no empty-id check here, so an empty channelId is still sent to the
     * server.
     */
    override fun leaveImpl(resultCallback: ResultCallback<Void>) {

        // A disconnected client fails the leave at once with -1 rather than sending it.
        if(disConnect){
            resultCallback.onFailure(ErrorInfo(-1,"LEAVE_CHANNEL_TIMEOUT"))
            return
        }

        channelRwl.lock()
        //发送离开频道请求
        val obj = mutableMapOf<String, Any>("channelId" to channelId)
        dbSocketClient.sendSocketMsg(
            DbSocketEvent.LEAVE,
            JsonObjectUtils.putParams(obj),
            GMSChannelImplLeaveImplClosure(this,resultCallback)
        )
        channelRwl.unlock()
    }

    /**
     * The limit is 32768; text is measured in String.length units and binary in bytes, each
     * against the same number.
     */
    private val SEND_TEXT_LIMIT = 32 * 1024

    /**
     * Builds {"channelId", "content", "option"}, where content is either {"text": ...} or
     * {"binary": ...} and option is {"option": isOfflineMessage}, then sends it; every early
     * return below first releases channelRwl.
     */
    override fun sendMessageImpl(gmsMessage: GMSMessage, resultCallback: ResultCallback<Void>) {

        if (EmptyUtils.isEmpty(channelId)) {
            resultCallback.onFailure(ErrorInfo(-5,"CHANNEL_ID_NOT_EMPTY"))
            return
        }

        if (disConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "CHANNEL_MESSAGE_ERR_TIMEOUT"
                )
            )
            return
        }

        channelRwl.lock()

        // The buffer's bytes are copied out before choosing the content, so a message with both
        // text and buffer still pays for the copy even though text wins.
        val binary = gmsMessage.buffer?.let { ByteBufferUtils.getBytes(it) }

        // Non-empty text takes precedence, and any binary is then left out of the request.
        val contentObj: JSONObject = if (!EmptyUtils.isEmpty(gmsMessage.text)) {
            // A 32768-character text passes, while 32769 characters fail with the over-limit
            // error.
            if (gmsMessage.text!!.length > SEND_TEXT_LIMIT) {
                resultCallback.onFailure(
                    ErrorInfo(
                        ErrorConstant.CHANNEL_MESSAGE_ERR_OVERLIMIT,
                        ErrorConstant.CHANNEL_MESSAGE_ERR_OVERLIMIT_MESSAGE
                    )
                )
                channelRwl.unlock()
                return
            }
            JsonObjectUtils.putParams(
                mutableMapOf(
                    "text" to (gmsMessage.text ?: "")
                )
            )
        } else if (binary != null && binary.size > 0) {
            // Same 32768 bound as for text; for example, a 40000-byte buffer fails here.
            if (binary.size > SEND_TEXT_LIMIT) {
                resultCallback.onFailure(
                    ErrorInfo(
                        ErrorConstant.CHANNEL_MESSAGE_ERR_OVERLIMIT,
                        ErrorConstant.CHANNEL_MESSAGE_ERR_OVERLIMIT_MESSAGE
                    )
                )
                channelRwl.unlock()
                return
            }
            JsonObjectUtils.putParams(
                mutableMapOf(
                    "binary" to binary
                )
            )
        } else {
            // Reached when the text is empty and the buffer is missing or has zero bytes.
            resultCallback.onFailure(
                ErrorInfo(
                    ErrorConstant.CHANNEL_MESSAGE_ERR_INVALID_MESSAGE_CODE,
                    ErrorConstant.CHANNEL_MESSAGE_ERR_INVALID_MESSAGE
                )
            )
            channelRwl.unlock()
            return
        }

        // The offline flag is wrapped in its own object under the key "option", so the server sees
        // option.option.
        val optionObj = JsonObjectUtils.putParams(
            mutableMapOf(
                "option" to gmsMessage.isOfflineMessage
            )
        )

        val obj = JsonObjectUtils.putParams(
            mutableMapOf(
                "channelId" to channelId,
                "content" to contentObj,
                "option" to optionObj
            )
        )
        // Unlike join, leave and member queries, the lock is released before the send, so the
        // socket call runs outside channelRwl.
        channelRwl.unlock()
        dbSocketClient.sendSocketMsg(
            DbSocketEvent.SEND_CHANNEL_MESSAGE,
            obj,
            GMSChannelImplSendMessageImplClosure(resultCallback)
        )
    }


    /**
     * Serializes the outgoing request paths and releaseImpl against each other.
     */
    private var channelRwl: ReentrantLock = ReentrantLock()
    /**
     * Held by every ack and event handler in this class while it reads the payload and calls the
     * listener, so those deliveries run one at a time; internal visibility lets other code in the
     * module take it too.
     */
    internal var callBackRwl:ReentrantLock = ReentrantLock()

    //used to call onSuccess or onFailue.

    override fun releaseImpl() {
        // Taking channelRwl means listeners are not removed while a request is being built.
        channelRwl.lock()
        clearSocketEvent()
        channelRwl.unlock()
    }

    /**
     * Same precondition checks as join, with -1 for the disconnected case.
     */
    override fun getChannelMembersImpl(resultCallback: ResultCallback<List<String>>) {
        if (EmptyUtils.isEmpty(channelId)) {
            resultCallback.onFailure(ErrorInfo(-5,"CHANNEL_ID_NOT_EMPTY"))
            return
        }

        if (disConnect) {
            resultCallback.onFailure(
                ErrorInfo(
                    -1,
                    "GET_MEMBERS_ERR_TIMEOUT"
                )
            )
            return
        }

        channelRwl.lock()
        //获取频道成员
        val obj = JsonObjectUtils.putParams(
            mutableMapOf(
                "channelId" to channelId
            )
        )

        dbSocketClient.sendSocketMsg(
            DbSocketEvent.GET_CHANNEL_MEMBER,
            obj,
            object :DBAck{
                // The reply array carries a status at its front; the data object is read from
                // index 1 only after the check passes.
                override fun call(it: Array<Any?>) {
                    callBackRwl.lock()
                    // When the check reports an error, handling stops here and this method does
                    // not call resultCallback itself.
                    if(DBAckResultUtils.checkResponseError(it, ErrorInfoMap.TYPE_GetChannelMembersError,resultCallback)){
                        callBackRwl.unlock()
                        return
                    }

                    // A reply without "members" yields an empty list as success, not a failure.
                    val dataJo = it[1] as JSONObject
                    val result = mutableListOf<String>()

                    if (!dataJo.has("members")) {
                        resultCallback.onSuccess(result)
                        callBackRwl.unlock()
                        return
                    }

                    val members = dataJo.optJSONArray("members")
                    // The repeat index shadows the reply array's it, and inserting at that index
                    // appends, so the list keeps the server's order.
                    repeat(members.length()){

                        result.add(it,members.optString(it))
                    }
                    resultCallback.onSuccess(result)
                    callBackRwl.unlock()
                }
            }
        )
        channelRwl.unlock()
    }

    public override fun getId():String{
        // Goes through the getChannelId lambda, which reads the current channelId.
        return getChannelId.invoke()
    }

    /**
     * 开启频道消息监听
     */
    private fun initSocketEvent() {
        // Every listener is built with this channelId, which clearSocketEvent later passes as the
        // tag when removing them.
        dbSocketClient.registerLoginStateListener(this)
        //频道成员加入事件
        dbSocketClient.registerEventListener(
            DbSocketEvent.MEMBER_JOINED,
            object : EventInterface(channelId) {
                // Each event's payload is the JSONObject at index 0, and it is filtered by its
                // channelId field so events for other channels do nothing.
                override fun invoke(it: Array<Any?>) {
                    callBackRwl.lock()
                    val dataJO = it[0] as JSONObject
                    //这里判断和频道ID是否匹配
                    val channelId = dataJO.optString("channelId")
                    // optString returns "" for a missing key, so events without a channel id are
                    // dropped here.
                    if (EmptyUtils.isEmpty(channelId)) {
                        callBackRwl.unlock()

                        return
                    }

                    // Only events for this channel reach onMemberJoined; the userId may be "" if
                    // the payload lacks it.
                    if (channelId.equals(this@GMSChannelImpl.channelId)) {
                        //当前接受到的消息位于当前频道
                        val userId = dataJO.optString("userId")
                        listener?.onMemberJoined(
                            GMSChannelMember(channelId, userId)
                        )
                        LogUtils.i("channel_member_joined", channelId, userId)
                    }
                    callBackRwl.unlock()
                }
            }
        )
        //其他人离开频道
        dbSocketClient.registerEventListener(
            DbSocketEvent.MEMBER_LEFT,
            object : EventInterface(channelId) {
                override fun invoke(it: Array<Any?>) {
                    callBackRwl.lock()

                    val dataJO = it[0] as JSONObject
                    val channelId = dataJO.optString("channelId")
                    // There is no empty check here; a missing id becomes "", which fails this
                    // comparison unless this channel's own id is empty.
                    if (channelId.equals(this@GMSChannelImpl.channelId)) {
                        //这里判断和频道ID是否匹配
                        val userId = dataJO.optString("userId")
                        val reason = dataJO.optString("reason")
                        LogUtils.i("channel_member_left", channelId, userId)
                        listener?.onMemberLeft(
                            GMSChannelMember(channelId, userId),
                            reason
                        )
                    }
                    callBackRwl.unlock()
                }
            }
        )
        dbSocketClient.registerEventListener(
            DbSocketEvent.CHANNEL_MESSAGE_RECEIVED,
            object : EventInterface(channelId) {
                override fun invoke(it: Array<Any?>) {
                    callBackRwl.lock()
                    val dataJO = it[0] as JSONObject
                    LogUtils.i("channel_message_received", dataJO)
                    val fromObj = dataJO.optJSONObject("from")
                    // If "from" is absent, channelId is null and the nullable equals below is
                    // false, so the message is ignored.
                    val channelId = fromObj?.optString("channelId")
                    if (channelId.equals(this@GMSChannelImpl.channelId)) {
                        //当前消息为本频道消息
                        val contentObj = dataJO.optJSONObject("content")
                        val serverTime = dataJO.optLong("serverReceivedTs")
                        val userId = fromObj?.optString("userId")
                        val msgText = contentObj?.optString("text")
                        // Binary is used only if the payload holds an actual ByteArray; any other
                        // type gives null.
                        val msgBinary: ByteArray? = contentObj?.opt("binary") as? ByteArray

                        // For a 5-byte payload the buffer gets capacity 5, put moves the position
                        // to 5, and flip resets it to 0 with limit 5, so the receiver reads all 5
                        // bytes.
                        val buffer = if (msgBinary != null) {
                            val fixSizeByteBuffer =
                                ByteBufferUtils.getFixSizeByteBuffer(msgBinary.size)
                            fixSizeByteBuffer.put(msgBinary)
                            fixSizeByteBuffer.flip()
                            fixSizeByteBuffer

                        } else {
                            null
                        }

                        listener?.onMessageReceived(
                            GMSMessage(
                                msgText, serverTime,
                                buffer = buffer
                            ),GMSChannelMember(channelId!!,userId!!))
                    }
                    callBackRwl.unlock()
                }
            }
        )
        dbSocketClient.registerEventListener(
            DbSocketEvent.CHANNEL_ATTRIBUTES_UPDATED,
            object :EventInterface(channelId){
                // Converts the attributes object into a list of key/value pairs and reports the
                // full list in one call.
                override fun invoke(it: Array<Any?>) {
                    callBackRwl.lock()
                    val dataJO = it[0] as JSONObject
                    // getString throws JSONException when "channelId" is missing, unlike the
                    // optString used in the other handlers.
                    val channelId = dataJO.getString("channelId")
                    if(this@GMSChannelImpl.channelId == channelId){
                        var newAttributeMap:MutableMap<String,String>? = null
                        val attributesObj = dataJO.optJSONObject("attributes")
                        // Without an "attributes" object no map is built and the listener is not
                        // called.
                        attributesObj?.keys()?.let {
                            newAttributeMap = mutableMapOf<String,String>();
                            //解析成功
                            for(key in it){
                                val value = attributesObj.getString(key)
                                newAttributeMap!!.put(key,value)
                            }

                            val result = mutableListOf<GMSChannelAttribute>()
                            // The map from mutableMapOf keeps insertion order, so the list follows
                            // the key order returned by keys().
                            for(entry in newAttributeMap!!){
                                result.add(GMSChannelAttribute(entry.key,entry.value))
                            }

                            LogUtils.i("channel_attributes_updated",result)
                            listener?.onAttributesUpdated(result)
                        }
                    }
                    callBackRwl.unlock()
                }
            }
        )
        dbSocketClient.registerEventListener(
            DbSocketEvent.channelMemberCount,
            object :EventInterface(channelId){
                // The counts object is keyed by channel id, so one event can carry counts for
                // several channels.
                override fun invoke(it: Array<Any?>) {
                    callBackRwl.lock()
                    val dataJO = it[0] as JSONObject
                    val countsJO = dataJO.optJSONObject("counts")
                    if(countsJO == null){
                        callBackRwl.unlock()
                        return
                    }
                    // -1 marks a missing entry: with counts {"a":3}, channel "a" reports 3, while
                    // channel "b" gets -1 and no callback.
                    val count = countsJO.optInt(this@GMSChannelImpl.channelId,-1)
                    if(count != -1){
                        LogUtils.i("channel_member_count",this@GMSChannelImpl.channelId,count)
                        listener?.onMemberCountUpdated(count)
                    }
                    callBackRwl.unlock()
                }
            }
        )
    }

    /**
     * 清除所有的频道相关事件监听
     */
    private fun clearSocketEvent() {
        // Undoes both registrations made in initSocketEvent, the state callback and all listeners
        // tagged with channelId.
        dbSocketClient.unRegisterLoginStateListener(this)
        dbSocketClient.removeEventListenerByTag(channelId)
    }

    /**
     * Evaluated on each call, so callers always see the current channelId.
     */
    val getChannelId = { this@GMSChannelImpl.channelId }

    private var dbSocketClient: DbSocketClient = dbSocketClient

    /**
     * True when channelState is at or below STATE_DISCONNECTED; onStateChange uses it both when
     * the connection drops and when it comes back.
     */
    public var allowRejoined:()->Boolean = {
            this.channelState <= STATE_DISCONNECTED
    }

    /**
     * Initializers run in declaration order, so this block has to stay below dbSocketClient;
     * placed earlier, initSocketEvent would read that property before it is assigned.
     */
    init {
        initSocketEvent()
    }


    /**
     * Written from the login-state callback and read by the request methods, so volatile makes
     * each write visible to other threads.
     */
    @Volatile
    var disConnect = false
    /**
     * States not matched below leave disConnect and channelState unchanged.
     */
    override fun onStateChange(state: Int, info: String) {
        if(state == LoginStateCallback.STATE_RECONNECT_SUCCESS){
            // The flag is cleared before joinImpl runs; otherwise the rejoin would fail at once
            // with JOIN_CHANNEL_TIMEOUT.
            disConnect = false
            //频道状态不允许重新加入时直接返回
            if(!this.allowRejoined()){
                return
            }
            // The rejoin result is only logged; the channel listener is not told about it.
            this.joinImpl(object :ResultCallback<Void>{
                override fun onSuccess(responseInfo: Void?) {
                    LogUtils.i("channel_rejoin_success",channelId)
                }

                override fun onFailure(errorInfo: ErrorInfo) {
                    LogUtils.e("channel_rejoin_fail",channelId,errorInfo)
                }
            })
        }else if(state == LoginStateCallback.STATE_LOGINED){
            disConnect = false
        }else if(state == LoginStateCallback.STATE_DISCONNECT){
            // Set first, so requests made from now on fail fast.
            disConnect = true
            // If the channel may rejoin, it is marked STATE_DISCONNECTED, which still satisfies
            // allowRejoined and lets a later STATE_RECONNECT_SUCCESS trigger a rejoin; otherwise
            // it becomes STATE_IDEL and reconnecting skips it.
            if(this.allowRejoined()){
                channelState = STATE_DISCONNECTED
            }else {
                channelState = STATE_IDEL
            }
        }else if(state == LoginStateCallback.STATE_IDEL){
            // Unlike a disconnect, an idle state clears the flag, so requests pass the disConnect
            // check again.
            channelState = STATE_IDEL
            disConnect = false
        }
    }
}
