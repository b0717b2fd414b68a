/*
 * Robolectric tests of call invitations between alice and bob, each logged in to a fresh local
 * server per test, with each call manager's events queued by InvitationRecorder. Invitations are
 * sent and followed to the other party's side: accepting with response info, refusing, cancelling
 * and expiry. Further checks cover the codes returned for a repeated send, for answers from the
 * inviter, and for bad invitees, oversized request info and an offline peer.
 */
package com.rz.gms

import com.rz.gms.invite.GMSInvitationEventListener
import com.rz.gms.invite.InvitaionTimerTask
import com.rz.gms.invite.Invitation
import com.rz.gms.invite.InvitationApiCallError
import com.rz.gms.invite.InvitationFailureReason
import com.rz.gms.invite.InvitationManager
import com.rz.gms.invite.timer.Timers
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue

@RunWith(RobolectricTestRunner::class)
class InvitationTest {

    /** Collects what a GMSInvitationEventListener hears, each event as its name and the invitation. */
    class InvitationRecorder : GMSInvitationEventListener {
        /**
         * Each event is stored as a name with the invitation, so one queue keeps the order across
         * all event kinds.
         */
        val events = LinkedBlockingQueue<Pair<String, Invitation>>()
        override fun onArrived(invitation: Invitation) { events.add("arrived" to invitation) }
        override fun onCanceled(invitation: Invitation) { events.add("canceled" to invitation) }
        override fun onAccepted(invitation: Invitation) { events.add("accepted" to invitation) }
        override fun onRefused(invitation: Invitation) { events.add("refused" to invitation) }
        override fun onFailure(invitation: Invitation, reason: InvitationFailureReason) {
            // Failure events also carry the reason, letting tests match the exact failure in a
            // single string.
            events.add("failure ${reason.reason}" to invitation)
        }
    }

    private val server = GmsServer().start()
    private val aliceHears = InvitationRecorder()
    private val bobHears = InvitationRecorder()
    /**
     * Field initializers run in order, so the server is up before either user logs in.
     */
    private val alice = server.loggedIn("alice").getGMSCallManager()!!.also { it.setEventListener(aliceHears) }
    private val bob = server.loggedIn("bob").getGMSCallManager()!!.also { it.setEventListener(bobHears) }

    @After
    fun stopServer() = server.stop()

    /**
     * Sends a new invitation from alice and returns bob's copy, after checking its inviter,
     * invitee and request info.
     */
    private fun arrivedAtBob(requestInfo: String): Invitation {
        val sent = alice.create("bob", requestInfo)!!
        // A successful send answers with the invitation that was sent.
        assertEquals(sent, await<Invitation> { alice.send(sent, it) })
        val (event, arrived) = bobHears.events.next()
        assertEquals("arrived", event)
        assertEquals(listOf("alice", "bob", requestInfo), listOf(arrived.getInviter(), arrived.getInvitee(), arrived.getRequestInfo()))
        return arrived
    }

    @Test
    fun invitationExchange() {
        val first = arrivedAtBob("call me")
        // The response info is set before accepting so that alice's accepted event carries "sure".
        assertEquals(InvitationApiCallError.INVITATION_API_CALL_ERR_OK, first.setResponseInfo("sure"))
        // The accept result itself is not checked; alice's event is.
        await<Invitation> { bob.accept(first, it) }
        val (accepted, answer) = aliceHears.events.next()
        assertEquals("accepted" to "sure", accepted to answer.getResponseInfo())

        // bob refuses his own copy of the invitation, not the object alice sent.
        await<Invitation> { bob.refuse(arrivedAtBob("again"), it) }
        assertEquals("refused", aliceHears.events.next().first)

        val third = alice.create("bob", "third")!!
        await<Invitation> { alice.send(third, it) }
        assertEquals("arrived", bobHears.events.next().first)
        await<Invitation> { alice.cancel(third, it) }
        assertEquals("canceled", bobHears.events.next().first)
    }

    @Test
    fun unansweredInvitationExpires() {
        val sent = alice.create("bob", "anyone?")!!
        await<Invitation> { alice.send(sent, it) }
        // run the pending expiry now instead of after TIME_LIMIT, through the real Timers and runnable
        val field = alice.javaClass.getDeclaredField("invitationMap").apply { isAccessible = true }
        val task = (field.get(alice) as Map<*, *>)[sent] as InvitaionTimerTask
        // Posting with delay 0 makes the Timers thread run the expiry now instead of after the 60
        // s limit.
        Timers.getInstance().postRunnableDelay(task.runnable, 0)
        assertEquals("failure ${InvitationFailureReason.INVITATION_ERR_INVITATION_EXPIRE}" to sent, aliceHears.events.next())
        // 60000 ms is the 60 s expiry this test brings forward.
        assertEquals(60000L, task.runnable.TIME_LIMIT)
    }

    @Test
    fun invitationChecks() {
        val sent = alice.create("bob", "x")!!
        await<Invitation> { alice.send(sent, it) }
        // send returns its code directly, so the Await passed here is never waited on.
        assertEquals(InvitationApiCallError.INVITATION_API_CALL_ERR_INVALID_STATE, alice.send(sent, Await()))
        // alice is the inviter, so accepting or refusing her own invitation is the wrong identity.
        assertEquals(InvitationApiCallError.INVITATION_API_CALL_ERR_WRONG_IDENTITY, alice.accept(sent, Await()))
        assertEquals(InvitationApiCallError.INVITATION_API_CALL_ERR_WRONG_IDENTITY, alice.refuse(sent, Await()))

        // An invitee id with a space throws IllegalArgumentException instead of returning null.
        assertTrue(runCatching { alice.create("no one", null) }.exceptionOrNull() is IllegalArgumentException)
        // Request info of 8 * 1024 = 8192 characters makes create return null.
        assertNull(alice.create("carol", "x".repeat(8 * 1024)))
        // carol never logs in, so the failure only appears when sending.
        val offline = alice.create("carol", null)!!
        assertEquals("INVITATION_API_CALL_ERR_PEER_OFFLINE", errorOf(await<Invitation> { alice.send(offline, it) }))
    }
}
