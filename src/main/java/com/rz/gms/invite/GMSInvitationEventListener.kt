/*
 * Invitation lifecycle callbacks. onFailure carries an InvitationFailureReason, such as
 * INVITATION_ERR_INVITATION_EXPIRE, alongside the invitation.
 */
package com.rz.gms.invite

/**
 * 邀请事件回调
 */
interface GMSInvitationEventListener {

    fun onArrived(invitation: Invitation)

    fun onCanceled(invitation: Invitation)

    fun onAccepted(invitation: Invitation)

    fun onRefused(invitation: Invitation)

    fun onFailure(invitation: Invitation, reason: InvitationFailureReason)
}
