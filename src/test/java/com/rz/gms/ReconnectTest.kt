/*
 * Checks how a logged-in client behaves when the server goes away and a new one starts on the same
 * port. The server field is reassigned to each restarted instance, so stopServer stops the last
 * one. State built before the drop (joined channels, local attributes and presence subscriptions)
 * is compared with what other users see after reconnection. Calls made during the outage must fail
 * with timeout errors. The second test checks that a kill reports a disconnect and that logging
 * out during the outage stops reconnection.
 */
package com.rz.gms

import com.rz.gms.channel.bean.GMSChannelMember
import com.rz.gms.connect.Connect
import com.rz.gms.user.GMSAttribute
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ReconnectTest {

    private var server = GmsServer().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun reconnectRestoresChannelsAttributesAndSubscriptions() {
        val aliceHears = Recorder()
        val alice = server.loggedIn("alice", aliceHears)
        // room stays joined, while gone is joined and then left, so only room should be restored.
        val room = alice.createChannel("room", ChannelRecorder())!!
        assertNull(await<Void> { room.join(it) })
        val gone = alice.createChannel("gone", ChannelRecorder())!!
        assertNull(await<Void> { gone.join(it) })
        assertNull(await<Void> { gone.leave(it) })
        assertNull(await<Void> { alice.setLocalUserAttributes(listOf(GMSAttribute("city", "x")), it) })
        // The second set replaces the first, so after reconnection only mood=ok is expected.
        assertNull(await<Void> { alice.setLocalUserAttributes(listOf(GMSAttribute("mood", "ok")), it) })
        assertNull(await<Void> { alice.subscribePeersOnlineStatus(setOf("dave"), it) })
        // Each subscription to an offline user pushes 2 at once. Reading both keeps later presence
        // reads aligned.
        assertEquals(mapOf("dave" to 2), aliceHears.presence.next())
        assertNull(await<Void> { alice.subscribePeersOnlineStatus(setOf("erin"), it) })
        assertEquals(mapOf("erin" to 2), aliceHears.presence.next())
        // Earlier connection-state events are dropped so that next() sees only those caused by the
        // stop.
        aliceHears.states.clear()

        server.stop(releaseClients = false)
        // Without kill, the first event is RECONNECTING with reason INTERRUPTED.
        assertEquals(Connect.CONNECTION_STATE_RECONNECTING to Connect.CONNECTION_CHANGE_REASON_INTERRUPTED, aliceHears.states.next())
        assertEquals("PEER_MESSAGE_ERR_TIMEOUT", errorOf(await<Void> { alice.sendMessageToPeer("bob", alice.createMessage("x"), resultCallback = it) }))
        assertEquals("ATTRIBUTE_OPERATION_ERR_TIMEOUT", errorOf(await<Void> { alice.clearLocalUserAttributes(it) }))
        assertEquals("CHANNEL_MESSAGE_ERR_TIMEOUT", errorOf(await<Void> { room.sendMessage(alice.createMessage("x"), it) }))
        // The joined channel drops to disconnected, while the channel that was left stays idle.
        assertEquals(room.STATE_DISCONNECTED, room.channelState)
        assertEquals(gone.STATE_IDEL, gone.channelState)

        server = GmsServer(server.port).start()
        // Intermediate states are discarded until login succeeds, and next(30) bounds each wait.
        while (aliceHears.states.next(30) != Connect.CONNECTION_STATE_CONNECTED to Connect.CONNECTION_CHANGE_REASON_LOGIN_SUCCESS) Unit

        val carolHears = ChannelRecorder()
        val carol = server.loggedIn("carol")
        val carolRoom = carol.createChannel("room", carolHears)!!
        assertNull(await<Void> { carolRoom.join(it) })
        val members = await<List<String>> { carolRoom.getChannelMembers(it) } as List<*>
        // Alice may rejoin before or after carol, so she shows up either in the member list or as
        // a later join event.
        assertTrue(members.contains("alice") || carolHears.joined.next() == GMSChannelMember("room", "alice"))
        assertEquals(room.STATE_JOINED, room.channelState)
        val goneMembers = await<List<String>> { carol.createChannel("gone", ChannelRecorder())!!.getChannelMembers(it) }
        // gone was left before the drop, so alice is not rejoined to it.
        assertFalse((goneMembers as List<*>).contains("alice"))

        assertEquals(listOf(GMSAttribute("mood", "ok")), await<List<GMSAttribute>> { carol.getUserAttributes("alice", it) })
        server.loggedIn("dave")
        // Dave logging in pushes 0 to alice, which shows that her presence subscription was
        // restored.
        assertEquals(mapOf("dave" to 0), aliceHears.presence.next())
    }

    @Test
    fun droppedConnectionReconnectsUnlessLoggedOut() {
        val hears = Recorder()
        val client = server.loggedIn("bob", hears)
        val channel = client.createChannel("room", ChannelRecorder())!!
        assertNull(await<Void> { client.setLocalUserAttributes(listOf(GMSAttribute("mood", "ok")), it) })
        // Setting and then clearing means the attribute list expected after reconnection is empty.
        assertNull(await<Void> { client.clearLocalUserAttributes(it) })
        hears.states.clear()
        val connected = Connect.CONNECTION_STATE_CONNECTED to Connect.CONNECTION_CHANGE_REASON_LOGIN_SUCCESS
        val interrupted = Connect.CONNECTION_STATE_DISCONNECTED to Connect.CONNECTION_CHANGE_REASON_INTERRUPTED

        // With kill = true, the client reports DISCONNECTED instead of RECONNECTING.
        server.stop(releaseClients = false, kill = true)
        assertEquals(interrupted, hears.states.next())
        // Joining while the server is down times out.
        assertEquals("JOIN_CHANNEL_TIMEOUT", errorOf(await<Void> { channel.join(it) }))
        server = GmsServer(server.port).start()
        while (hears.states.next(30) != connected) Unit
        assertEquals(emptyList<GMSAttribute>(), await<List<GMSAttribute>> { server.loggedIn("carol").getUserAttributes("bob", it) })

        server.stop(releaseClients = false, kill = true)
        assertEquals(interrupted, hears.states.next())
        // Logging out while disconnected must stop reconnection.
        assertNull(await<Void> { client.logout(it) })
        server = GmsServer(server.port).start()
        // generateSequence ends at the first poll that returns null after 5 seconds, so every
        // state seen until then is checked. None of them may be a login success.
        assertFalse(generateSequence { hears.states.poll(5, java.util.concurrent.TimeUnit.SECONDS) }.any { it == connected })
    }
}
