/*
 * Wraps an Invitation in a Runnable that, when run, marks the invitation as failed and sends an
 * expiry failure to the listener, unless dealInTime was set first. Both constructors store the
 * invitation and a fail callback before init builds the runnable from them. The one-argument form
 * uses InvitaionTimerTaskClosure as the callback.
 */
package com.rz.gms.invite

import com.rz.gms.callback.ResultCallbackFail

class InvitaionTimerTask {
    var failedCallback : ResultCallbackFail
    lateinit var runnable: InvitaionTimerRunnable
    var invitation  :Invitation

    constructor(invitation: Invitation) {
        this.invitation = invitation
        this.failedCallback = InvitaionTimerTaskClosure()
        init()
    }

    constructor(invitation: Invitation, failedCallback: ResultCallbackFail) {
        this.invitation = invitation
        this.failedCallback = failedCallback
        init()
    }

     /**
      * Reads invitation and failedCallback, so both must be assigned before this runs, as each
      * constructor does.
      */
     fun init() {
        runnable=InvitaionTimerRunnable(invitation,failedCallback)
    }
    class InvitaionTimerRunnable : Runnable {
        val TIME_LIMIT = 60000L
        var invitation :Invitation
        var failedCallback : ResultCallbackFail
        var dealInTime = false
        var listener: GMSInvitationEventListener? = null
        val ERROR = "INVITATION_ERR_INVITATION_EXPIRE"
        var isDone=false

        override fun run() {
            // If dealInTime was set to true before run, the invitation's state stays unchanged and
            // no listener is called.
            if (!dealInTime) {
                invitation.state=InviteState.INVITATION_STATE_FAILURE
                // With no listener set, the state still changes to failure but nobody is told.
                listener?.onFailure(invitation,InvitationFailureReason(InvitationFailureReason.INVITATION_ERR_INVITATION_EXPIRE))
            }
            // Both flags end up true, so a second run does nothing.
            dealInTime=true
            isDone=true
        }

        constructor(invitation: Invitation, failedCallback: ResultCallbackFail) {
            this.invitation = invitation
            this.failedCallback = failedCallback
        }
    }
}
