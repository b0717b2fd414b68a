/*
 * Return codes of InvitationManager's send, cancel, accept and refuse. 0 means no error, and 1 to
 * 4 name the reason a call was turned down.
 */
package com.rz.gms.invite

/**
 * 邀请接口调用的返回值
 */
object InvitationApiCallError {
    const val INVITATION_API_CALL_ERR_OK = 0
    const val INVITATION_API_CALL_ERR_INVALID_ARGUMENT = 1
    const val INVITATION_API_CALL_ERR_INVALID_STATE = 2
    const val INVITATION_API_CALL_ERR_PEER_OFFLINE = 3
    const val INVITATION_API_CALL_ERR_WRONG_IDENTITY = 4
}
