package com.rz.gms.invite.impl

import com.rz.gms.ErrorInfo
import com.rz.gms.ResultCallback
import com.rz.gms.callback.LoginStateCallback
import com.rz.gms.client.GMSClient
import com.rz.gms.connect.DbSocketClient
import com.rz.gms.connect.DbSocketEvent
import com.rz.gms.connect.EventInterface
import com.rz.gms.connect.UserModel
import com.rz.gms.constant.LoginStateConstant
import com.rz.gms.error.ErrorInfoMap
import com.rz.gms.invite.GMSInvitationEventListener
import com.rz.gms.invite.InvitaionTimerTask
import com.rz.gms.invite.Invitation
import com.rz.gms.invite.InvitationApiCallError
import com.rz.gms.invite.InvitationManager
import com.rz.gms.invite.InvitationNotifyType
import com.rz.gms.invite.InviteState
import com.rz.gms.invite.InviteType
import com.rz.gms.invite.timer.Timers
import com.rz.gms.utils.EmptyUtils
import com.rz.gms.utils.LogUtils
import com.rz.gms.utils.RegexMatches
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import org.json.JSONObject

class InvitationManagerImpl : InvitationManager(), LoginStateCallback {
    private var TAG: String = InvitationManagerImpl::class.java.simpleName
    private var gmsInvitationEventListener: GMSInvitationEventListener? = null
    private var rtmClient: GMSClient? = null
    private var invitationMap: ConcurrentHashMap<Invitation, InvitaionTimerTask> = ConcurrentHashMap()
    private var invitelRwl = ReentrantLock()
    private var callBackRwl = ReentrantLock()
    private var dbSocketClient: DbSocketClient? = null

    @Volatile
    var disConnect: Boolean = false

    override fun setEventListener(listener: GMSInvitationEventListener) {
        gmsInvitationEventListener = listener
        registerInviteListener()
    }

    private fun registerInviteListener() {
        dbSocketClient?.unRegisterLoginStateListener(this)
        dbSocketClient?.registerLoginStateListener(this)
        dbSocketClient?.removeEventListenerByTag(TAG)
        dbSocketClient?.registerEventListener(DbSocketEvent.INVITATION_NOTIFY, object : EventInterface(TAG) {
            override fun invoke(obj: Array<Any?>) {
                callBackRwl.withLock {
                    val ob = obj[0] as JSONObject
                    val type = ob.optString("type")
                    val invitationObj: JSONObject? = ob.optJSONObject("invitation")
                    if (invitationObj == null) {
                        LogUtils.e("Invite", "type:$type -- invitation : $invitationObj")
                    } else {
                        val inviter = invitationObj.optString("inviter")
                        val invitee = invitationObj.optString("invitee")
                        var invitation = invitationMap.keys.firstOrNull { it.inviter == inviter && it.invitee == invitee }
                        if (invitation == null) {
                            invitation = Invitation(inviter, getUserModelInfo()!!)
                            invitation.invitee = invitee
                        }
                        invitation.state = invitationObj.optInt("state")
                        invitation.requestInfo = invitationObj.optString("requestInfo")
                        invitation.responseInfo = invitationObj.optString("responseInfo")
                        LogUtils.i("Invite", invitation.toString())
                        when (type) {
                            InvitationNotifyType.ARRIVED.name.lowercase() -> {
                                startSendInvitaionTimer(invitation)
                                invitation.state = InviteState.INVITATION_STATE_ARRIVED
                                gmsInvitationEventListener?.onArrived(invitation)
                            }

                            InvitationNotifyType.CANCELED.name.lowercase() -> {
                                cancelSendInvitaionTimer(invitation)
                                invitation.state = InviteState.INVITATION_STATE_CANCELED
                                gmsInvitationEventListener?.onCanceled(invitation)
                            }

                            InvitationNotifyType.ACCEPTED.name.lowercase() -> {
                                cancelSendInvitaionTimer(invitation)
                                invitation.state = InviteState.INVITATION_STATE_ACCEPTED
                                gmsInvitationEventListener?.onAccepted(invitation)
                            }

                            InvitationNotifyType.REFUSED.name.lowercase() -> {
                                cancelSendInvitaionTimer(invitation)
                                invitation.state = InviteState.INVITATION_STATE_REFUSED
                                gmsInvitationEventListener?.onRefused(invitation)
                            }

                            else -> {
                                LogUtils.e("Invite", "type:$type -- invitation : $invitation")
                            }
                        }
                    }
                }
            }
        })
    }

    private fun startSendInvitaionTimer(invitation: Invitation) {
        var task = invitationMap[invitation]
        if (task == null) {
            invitationMap[invitation] = InvitaionTimerTask(invitation)
            task = invitationMap[invitation]
            task!!.runnable.listener = gmsInvitationEventListener
        }
        Timers.getInstance().postRunnableDelay(object : Runnable {
            override fun run() {
                task.runnable.run()
                invitationMap.remove(invitation)
            }
        }, task.runnable.TIME_LIMIT, task.runnable)
    }

    private fun cancelSendInvitaionTimer(invitation: Invitation) {
        val task = invitationMap[invitation]
        task ?: return
        invitationMap.remove(invitation)
        task.runnable.dealInTime = true
        if (!task.runnable.isDone) {
            Timers.getInstance().removeRunnable(task.runnable)
        }
    }

    fun attach(rtmClient: GMSClient, dbSocketClient: DbSocketClient, userModelInfo: UserModel) {
        this.rtmClient = rtmClient
        this.dbSocketClient = dbSocketClient
        this.setUserModelInfo(userModelInfo)
    }

    override fun createImpl(invitee: String, requestInfo: String?): Invitation? {
        val info = userModelInfo?.userInfo
        if (info == null) {
            LogUtils.a("createImpl params emtpy")
            throw java.lang.NullPointerException("params emtpy")
        }

        if (!RegexMatches.matches("^[a-zA-Z0-9!#$%&()+-:,;<=>?@^_{}|~,]{1,64}$", invitee)) {
            LogUtils.i(
                TAG, "INVITATION_API_CALL_ERR_INVALID_ARGUMENT:$invitee"
            )
            throw java.lang.IllegalArgumentException("INVITATION_API_CALL_ERR_INVALID_ARGUMENT")
        }
        invitelRwl.lock()
        val inviter = info.uid
        var invitation = invitationMap.keys.firstOrNull { it.inviter == inviter && it.invitee == invitee }
        if (invitation == null) {
            invitation = Invitation(inviter, userModelInfo!!)
            invitation.invitee = invitee
            if (!EmptyUtils.isEmpty(requestInfo)) {
                val result = invitation.setRequestInfo(requestInfo!!)
                if (InvitationApiCallError.INVITATION_API_CALL_ERR_OK != result) {
                    invitelRwl.unlock()
                    return null
                }
            }
            invitation.state = InviteState.INVITATION_STATE_IDLE
        }
        invitelRwl.unlock()

        return invitation
    }

    override fun sendImpl(invitation: Invitation, resultCallback: ResultCallback<Invitation?>): Int {
        if (disConnect) {
            resultCallback.onFailure(ErrorInfo(-1, "SEND_INVITATION_TIMEOUT"))
            return InvitationApiCallError.INVITATION_API_CALL_ERR_PEER_OFFLINE
        }
        if (invitation.state == null || invitation.state != InviteState.INVITATION_STATE_IDLE) {
            resultCallback.onFailure(ErrorInfo(-2, "INVITATION_API_CALL_ERR_INVALID_STATE"))
            return InvitationApiCallError.INVITATION_API_CALL_ERR_INVALID_STATE
        }
        invitelRwl.lock()
        val json = org.json.JSONObject()
        json.put("type", InviteType.SEND)
        invitation.state = InviteState.INVITATION_STATE_IDLE
        json.put("invitation", invitation.jsonObject)
        dbSocketClient?.sendSocketMsg(DbSocketEvent.INVITATION_OP, json) {
            callBackRwl.withLock {
                val result = getResult(it)
                if (result == SUCCESS) {
                    invitation.state = InviteState.INVITATION_STATE_ARRIVED
                    startSendInvitaionTimer(invitation)
                    resultCallback.onSuccess(invitation)
                } else if (result == FAILED) {
                    resultCallback.onFailure(ErrorInfo(-3, "${it[0]}"))
                } else {
                    resultCallback.onFailure(
                        ErrorInfoMap.getErrorMsg(
                            ErrorInfoMap.TYPE_invitationOp, result
                        )
                    )
                }
            }
        }
        invitelRwl.unlock()
        return InvitationApiCallError.INVITATION_API_CALL_ERR_OK
    }

    private fun checkState(invitation: Invitation, resultCallback: ResultCallback<Invitation?>?, checkInvitee:Boolean = true): Int {
        if (disConnect) {
            resultCallback?.onFailure(ErrorInfo(-1, "CANCEL_INVITATION_TIMEOUT"))
            return InvitationApiCallError.INVITATION_API_CALL_ERR_PEER_OFFLINE
        }
        if (invitation.state == null || invitation.state != InviteState.INVITATION_STATE_ARRIVED) {
            resultCallback?.onFailure(ErrorInfo(-2, "INVITATION_API_CALL_ERR_INVALID_STATE"))
            return InvitationApiCallError.INVITATION_API_CALL_ERR_INVALID_STATE
        }
        if (getUserModelInfo() == null) {
            LogUtils.e("Invite", "LOG_TYPE_INVITATION:userinfo empty")
            return InvitationApiCallError.INVITATION_API_CALL_ERR_INVALID_STATE
        }
        if (getUserModelInfo()!!.userInfo.uid != if (checkInvitee) invitation.invitee else invitation.inviter) {
            resultCallback?.onFailure(ErrorInfo(-3, "INVITATION_API_CALL_ERR_WRONG_IDENTITY"))
            return InvitationApiCallError.INVITATION_API_CALL_ERR_WRONG_IDENTITY
        }
        return InvitationApiCallError.INVITATION_API_CALL_ERR_OK
    }

    override fun cancelImpl(invitation: Invitation, resultCallback: ResultCallback<Invitation?>): Int {
        val check = checkState(invitation, resultCallback, false)
        if (check != InvitationApiCallError.INVITATION_API_CALL_ERR_OK) {
            return check
        }
        invitelRwl.lock()
        val json = org.json.JSONObject()
        json.put("type", InviteType.CANCEL)
        invitation.state = InviteState.INVITATION_STATE_ARRIVED
        json.put("invitation", invitation.jsonObject)
        dbSocketClient?.sendSocketMsg(DbSocketEvent.INVITATION_OP, json) {
            callBackRwl.withLock {
                val result = getResult(it)
                if (result == SUCCESS) {
                    invitation.state = InviteState.INVITATION_STATE_CANCELED
                    cancelSendInvitaionTimer(invitation)
                    resultCallback.onSuccess(invitation)
                } else if (result == FAILED) {
                    resultCallback.onFailure(ErrorInfo(-1, "${it[0]}"))
                } else {
                    resultCallback.onFailure(
                        ErrorInfoMap.getErrorMsg(
                            ErrorInfoMap.TYPE_invitationOp, result
                        )
                    )
                }
            }
        }
        invitelRwl.unlock()
        return InvitationApiCallError.INVITATION_API_CALL_ERR_OK
    }

    override fun acceptImpl(invitation: Invitation, resultCallback: ResultCallback<Invitation?>): Int {
        val check = checkState(invitation, resultCallback)
        if (check != InvitationApiCallError.INVITATION_API_CALL_ERR_OK) {
            return check
        }
        invitelRwl.lock()
        val json = org.json.JSONObject()
        json.put("type", InviteType.ACCEPT)
        invitation.state = InviteState.INVITATION_STATE_ARRIVED
        json.put("invitation", invitation.jsonObject)
        dbSocketClient?.sendSocketMsg(DbSocketEvent.INVITATION_OP, json) {
            callBackRwl.withLock {
                val result = getResult(it)
                if (result == SUCCESS) {
                    invitation.state = InviteState.INVITATION_STATE_ACCEPTED
                    cancelSendInvitaionTimer(invitation)
                    resultCallback.onSuccess(invitation)
                } else if (result == FAILED) {
                    resultCallback.onFailure(ErrorInfo(-1, "${it[0]}"))
                } else {
                    resultCallback.onFailure(
                        ErrorInfoMap.getErrorMsg(
                            ErrorInfoMap.TYPE_invitationOp, result
                        )
                    )
                }
            }
        }
        invitelRwl.unlock()
        return InvitationApiCallError.INVITATION_API_CALL_ERR_OK
    }

    override fun refuseImpl(invitation: Invitation, resultCallback: ResultCallback<Invitation?>): Int {
        val check = checkState(invitation, resultCallback)
        if (check != InvitationApiCallError.INVITATION_API_CALL_ERR_OK) {
            return check
        }
        invitelRwl.lock()
        val json = org.json.JSONObject()
        json.put("type", InviteType.REFUSE)
        invitation.state = InviteState.INVITATION_STATE_ARRIVED
        json.put("invitation", invitation.jsonObject)
        dbSocketClient?.sendSocketMsg(DbSocketEvent.INVITATION_OP, json) {
            callBackRwl.withLock {
                val result = getResult(it)
                if (result == SUCCESS) {
                    invitation.state = InviteState.INVITATION_STATE_REFUSED
                    cancelSendInvitaionTimer(invitation)
                    resultCallback.onSuccess(invitation)
                } else if (result == FAILED) {
                    resultCallback.onFailure(ErrorInfo(-1, "${it[0]}"))
                } else {
                    resultCallback.onFailure(
                        ErrorInfoMap.getErrorMsg(
                            ErrorInfoMap.TYPE_invitationOp, result
                        )
                    )
                }
            }
        }
        invitelRwl.unlock()
        return InvitationApiCallError.INVITATION_API_CALL_ERR_OK
    }

    private val SUCCESS = -1
    private var FAILED = 0

    // Maps a socket ack to SUCCESS, FAILED (error present) or the server's result code.
    private fun getResult(it: Array<Any?>): Int {
        if (it[0] != null) {
            return FAILED
        }
        val ob = it[1] as org.json.JSONObject
        val result = ob.optInt("result", -1)
        if (result == 0) {
            return SUCCESS
        }
        return result
    }

    override fun onStateChange(state: Int, info: String) {
        if (state == LoginStateCallback.STATE_IDEL) {
            disConnect = false
        } else if (state != LoginStateCallback.STATE_IDEL && (LoginStateConstant.STATE_CONSTANT and state) <= LoginStateCallback.STATE_RECONNECT_SUCCESS) {
            disConnect = false
        } else if (state == LoginStateCallback.STATE_DISCONNECT) {
            disConnect = true
        } else if (state == LoginStateCallback.STATE_LOGIN_Failed) {
            disConnect = false
        }
    }

    fun clear() {
        invitationMap.toMap().forEach {
            cancelSendInvitaionTimer(it.key)
        }
        invitationMap.clear()
    }
}
