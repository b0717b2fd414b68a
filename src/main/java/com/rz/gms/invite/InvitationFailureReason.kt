/*
 * Wraps an integer reason code that callers compare against the companion constants.
 */
package com.rz.gms.invite

/**
 * 邀请失败的原因
 */
class InvitationFailureReason(val reason: Int) {

    companion object {
        //邀请在时限内没有得到处理
        const val INVITATION_ERR_INVITATION_EXPIRE = 1
    }
}
