/*
 * Holds one invitation between an inviter and an invitee: the two user ids, request and response
 * text, and a numeric state. The user model's uid decides who may write the request (the inviter)
 * and the response (the invitee). Writes return InvitationApiCallError codes instead of throwing.
 * The object can also be turned into JSON, cloned, and compared by its two ids only.
 */
package com.rz.gms.invite

import com.rz.gms.connect.UserModel
import com.rz.gms.utils.EmptyUtils
import com.rz.gms.utils.LogUtils
import org.json.JSONObject

/**
 * The constructor sets only inviter and the user model, so invitee starts null and state starts at
 * 0.
 */
class Invitation(inviter: String, userModelInfo: UserModel) :Cloneable {

    internal var inviter: String? = null
    internal var invitee: String? = null
    internal var requestInfo: String? = null
    internal var responseInfo: String? = null
    internal var state: Int? = 0

    // Limit message max length to be CONTENT_LIMIT(8k)
    internal val CONTENT_LIMIT = 8 * 1024
    internal var userModelInfo: UserModel? = null

    init {
        this.inviter = inviter
        this.userModelInfo = userModelInfo
    }

    fun getRequestinfo(): String? {
        return requestInfo
    }
    fun getResponseinfo(): String? {
        return responseInfo
    }

    //Set request information. Only the inviter may set it, otherwise a wrong identity error is returned
    fun setRequestInfo(requestInfo: String): Int {
        // The inviter comes from a non-null argument, so a missing user model or uid fails this
        // check and returns the wrong-identity code.
        if (inviter.equals(userModelInfo?.userInfo?.uid)) {
            // An empty string returns OK without storing anything, so the previous value is kept.
            if (!EmptyUtils.isEmpty(requestInfo)) {
                // The comparison is strict and counts UTF-16 chars: 8191 chars are accepted, but
                // 8192 are rejected.
                if (requestInfo.length < CONTENT_LIMIT) {
                    this.requestInfo = requestInfo
                    return InvitationApiCallError.INVITATION_API_CALL_ERR_OK
                } else {
                    LogUtils.i("Invitation,setRequestInfo over size limit")
                    return InvitationApiCallError.INVITATION_API_CALL_ERR_INVALID_ARGUMENT
                }
            }
            return InvitationApiCallError.INVITATION_API_CALL_ERR_OK
        }
        return InvitationApiCallError.INVITATION_API_CALL_ERR_WRONG_IDENTITY
    }

    //Set the response information. Only the invitee may set it, otherwise a wrong identity error is returned
    fun setResponseInfo(responseInfo: String): Int {
        // Unlike the request setter, a null userModelInfo throws here instead of returning the
        // wrong-identity code.
        if (invitee.equals(userModelInfo!!.userInfo.uid)) {
            if (!EmptyUtils.isEmpty(responseInfo)) {
                if (responseInfo.length < CONTENT_LIMIT) {
                    this.responseInfo = responseInfo
                    return InvitationApiCallError.INVITATION_API_CALL_ERR_OK
                } else {
                    LogUtils.i("Invitation,setResponseInfo over size limit")
                    return InvitationApiCallError.INVITATION_API_CALL_ERR_INVALID_ARGUMENT
                }
            }
            return InvitationApiCallError.INVITATION_API_CALL_ERR_OK
        }
        return InvitationApiCallError.INVITATION_API_CALL_ERR_WRONG_IDENTITY
    }

    //Get the request information
    fun getRequestInfo(): String? {
        return requestInfo
    }

    //Get the response information
    fun getResponseInfo(): String? {
        return responseInfo
    }

    //get the inviter's userid
    fun getInviter(): String? {
        return inviter
    }
    //Get the invited's userid
    fun getInvitee(): String? {
        return invitee
    }
    //Get the invitation's current state
    fun getState(): Int? {
        return state
    }

    internal val jsonObject: JSONObject get() {
        // A new object is built on each read, and org.json leaves out any key whose value is null.
        val js = JSONObject()
        js.put("inviter", inviter)
        js.put("invitee", invitee)
        js.put("requestInfo", requestInfo)
        js.put("responseInfo", responseInfo)
        js.put("state", state)
        return js
    }

    @Throws(CloneNotSupportedException::class)
    public override fun clone(): Invitation {
        // The copy is shallow, so the clone shares the same userModelInfo reference.
        return super.clone() as Invitation
    }

    override fun toString(): String {
        return "Invitation(inviter='$inviter', invitee=$invitee, requestInfo=$requestInfo, responseInfo=$responseInfo, state=$state)"
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as Invitation

        // Only the two ids decide equality, so invitations that differ in info or state are still
        // equal.
        if (inviter != other.inviter) return false
        if (invitee != other.invitee) return false

        return true
    }

    override fun hashCode(): Int {
        var result = inviter?.hashCode() ?: 0
        // If invitee is null, this adds 0, so the hash is 31 times the inviter's hash.
        result = 31 * result + (invitee?.hashCode() ?: 0)
        return result
    }

}
