/*
 * Int codes for invitation states, each distinct, running from 0 (idle) to 5 (failure).
 */
package com.rz.gms.invite

/**
 * 邀请状态
 */
object InviteState {
    const val INVITATION_STATE_IDLE = 0
    const val INVITATION_STATE_ARRIVED = 1
    const val INVITATION_STATE_ACCEPTED = 2
    const val INVITATION_STATE_REFUSED = 3
    const val INVITATION_STATE_CANCELED = 4
    const val INVITATION_STATE_FAILURE = 5
}
