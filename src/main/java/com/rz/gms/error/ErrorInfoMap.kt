/*
 * Builds ErrorInfo text as <type>_ERR_<reason>, mapping result codes 1 to 5 to named reasons and
 * any other code to FAILURE. The TYPE_ constants supply the prefixes, and several of them share
 * ATTRIBUTE_OPERATION.
 */
package com.rz.gms.error

import com.rz.gms.ErrorInfo

/**
 * 把服务器应答的 result 错误码转换为 ErrorInfo，type 为错误描述的前缀
 */
object ErrorInfoMap {
    const val TYPE_GetChannelMemberCountError = "GET_CHANNEL_MEMBER_COUNT"
    const val TYPE_GetChannelMembersError = "GET_MEMBERS"
    const val TYPE_SubscribePeersAttrs = "PEERS_SUBSCRIPTION_ATTRIBUTES"
    const val TYPE_deleteLocalUserAttributesByKeys = "ATTRIBUTE_OPERATION"
    const val TYPE_getUserAttributes = "ATTRIBUTE_OPERATION"
    const val TYPE_getUserAttributesByKeys = "ATTRIBUTE_OPERATION"
    const val TYPE_invitationOp = "INVITATION_API_CALL"

    private val reasons = mapOf(
        1 to "NOT_LOGGED_IN",
        2 to "NOT_IN_CHANNEL",
        3 to "PEER_UNREACHABLE",
        4 to "PEER_OFFLINE",
        5 to "JOIN_FAILURE"
    )

    @JvmStatic
    fun getErrorMsg(type: String, resultCode: Int): ErrorInfo {
        // For example, ("GET_MEMBERS", 2) gives GET_MEMBERS_ERR_NOT_IN_CHANNEL with code 2, and
        // ("", 9) gives ERR_FAILURE with code 9.
        val prefix = if (type.isEmpty()) "" else type + "_"
        return ErrorInfo(resultCode, prefix + "ERR_" + (reasons[resultCode] ?: "FAILURE"))
    }
}
