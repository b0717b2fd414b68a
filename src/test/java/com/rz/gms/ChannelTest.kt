/*
 * Robolectric tests that drive GMS channels against a local server process, which GmsServer starts
 * for each test and stops afterwards. Each test logs clients in, waits on callbacks through await,
 * and reads listener events from ChannelRecorder queues in arrival order, so every next() expects
 * one particular event. The tests cover joins, member events and counts, text and binary messages,
 * channel attributes with and without notification, error names for bad input, and what logout or
 * release does to joined channels.
 */
package com.rz.gms

import com.rz.gms.channel.GMSChannel
import com.rz.gms.channel.bean.ChannelAttributeOptions
import com.rz.gms.channel.bean.GMSChannelAttribute
import com.rz.gms.channel.bean.GMSChannelMember
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.client.impl.GMSClientImpl
import com.rz.gms.connect.Connect
import com.rz.gms.error.ErrorConstant
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ChannelTest {

    /**
     * JUnit 4 builds a new test instance per test method, so each test gets its own freshly
     * started server.
     */
    private val server = GmsServer().start()

    @After
    fun stopServer() = server.stop()

    /**
     * Logs uid in, creates channelId with the given recorder and joins it; a join that reports
     * anything but success (null) fails the test.
     */
    private fun joined(uid: String, channelId: String, hears: ChannelRecorder = ChannelRecorder()): GMSChannel =
        server.loggedIn(uid).createChannel(channelId, hears)!!.also {
            assertNull(await<Void> { cb -> it.join(cb) })
        }

    @Test
    fun channelMembersMessagesAndRelease() {
        val aliceHears = ChannelRecorder()
        val alice = server.loggedIn("alice")
        val room = alice.createChannel("room", aliceHears)!!
        // The second recorder is passed only to show that a known id gives back the existing
        // object.
        assertSame(room, alice.createChannel("room", ChannelRecorder()))
        assertNull(alice.createChannel("no room", ChannelRecorder()))
        assertNull(await<Void> { room.join(it) })
        assertEquals(room.STATE_JOINED, room.channelState)
        // Count events queue in order, so this first one is the count after alice's own join.
        assertEquals(1, aliceHears.counts.next())

        val bobRoom = joined("bob", "room")
        assertEquals(GMSChannelMember("room", "bob"), aliceHears.joined.next())
        assertEquals(2, aliceHears.counts.next())
        // await returns Any?, hence the cast; the members are compared as a set because this test
        // fixes no order.
        assertEquals(setOf("alice", "bob"), (await<List<String>> { room.getChannelMembers(it) } as List<*>).toSet())

        assertNull(await<Void> { bobRoom.sendMessage(alice.createMessage("hi"), it) })
        val (text, sender) = aliceHears.messages.next()
        assertEquals("hi" to GMSChannelMember("room", "bob"), text.text to sender)
        // The buffer is written but never flipped, so position is 2 and the two written bytes are
        // what must arrive.
        assertNull(await<Void> { bobRoom.sendMessage(alice.createMessage(ByteBuffer.allocate(2).put(byteArrayOf(7, 8))), it) })
        val bytes = aliceHears.messages.next().first.buffer!!
        assertArrayEquals(byteArrayOf(7, 8), ByteArray(bytes.remaining()).also { bytes.get(it) })
        // Capacity 8 with one byte written: only byte 9 must arrive, not the seven untouched bytes
        // after it.
        val roomy = alice.createMessage(ByteBuffer.allocate(8).put(byteArrayOf(9)))
        // Sending the same message twice checks that the first send leaves its buffer usable for
        // the second.
        repeat(2) {
            assertNull(await<Void> { bobRoom.sendMessage(roomy, it) })
            val again = aliceHears.messages.next().first.buffer!!
            assertArrayEquals(byteArrayOf(9), ByteArray(again.remaining()).also { again.get(it) })
        }

        assertNull(await<Void> { bobRoom.leave(it) })
        assertEquals(bobRoom.STATE_IDEL, bobRoom.channelState)
        // A voluntary leave reports "leave"; the logout and release tests below expect
        // "disconnect".
        assertEquals(GMSChannelMember("room", "bob") to "leave", aliceHears.left.next())
        assertEquals(1, aliceHears.counts.next())

        // Once released, the id is free again, so createChannel builds a new object.
        room.release()
        assertNotSame(room, alice.createChannel("room", ChannelRecorder()))
    }

    @Test
    fun joinRulesAndMessageChecks() {
        val room = joined("alice", "room")
        // A second join on a joined channel is answered with success rather than an error.
        assertNull(await<Void> { room.join(it) })
        assertEquals(room.STATE_JOINED, room.channelState)
        // GMSMessage() carries neither text nor buffer.
        assertEquals(ErrorConstant.CHANNEL_MESSAGE_ERR_INVALID_MESSAGE,
            errorOf(await<Void> { room.sendMessage(GMSMessage(), it) }))
        // 32 * 1024 + 1 = 32769 characters of text.
        assertEquals(ErrorConstant.CHANNEL_MESSAGE_ERR_OVERLIMIT_MESSAGE,
            errorOf(await<Void> { room.sendMessage(GMSMessage("x".repeat(32 * 1024 + 1)), it) }))
        // bob creates the channel object but never joins it.
        val outsider = server.loggedIn("bob").createChannel("room", ChannelRecorder())!!
        assertEquals("CHANNEL_MESSAGE_ERR_NOT_IN_CHANNEL",
            errorOf(await<Void> { outsider.sendMessage(GMSMessage("x"), it) }))
        // server.client() is created but never logged in.
        val loggedOut = server.client().createChannel("room", ChannelRecorder())!!
        assertEquals("JOIN_CHANNEL_ERR_USER_NOT_LOGGED_IN", errorOf(await<Void> { loggedOut.join(it) }))
    }

    @Test
    fun channelAttributes() {
        val aliceHears = ChannelRecorder()
        joined("alice", "room", aliceHears)
        val bob = server.loggedIn("bob")
        val notify = ChannelAttributeOptions(true)
        // notify = true, so alice, who has joined, receives the full attribute list.
        assertNull(await<Void> { bob.setChannelAttributes("room", listOf(GMSChannelAttribute("a", "1"), GMSChannelAttribute("b", "2")), notify, it) })
        assertEquals(setOf(GMSChannelAttribute("a", "1"), GMSChannelAttribute("b", "2")), aliceHears.attributes.next().toSet())
        assertNull(await<Void> { bob.addOrUpdateChannelAttributes("room", GMSChannelAttribute("b", "3"), notify, it) })
        assertEquals(setOf(GMSChannelAttribute("a", "1"), GMSChannelAttribute("b", "3")), aliceHears.attributes.next().toSet())
        // With notify = false, alice must hear nothing; poll waits one second and returns null.
        assertNull(await<Void> { bob.deleteChannelAttributesByKeys("room", listOf("a"), ChannelAttributeOptions(false), it) })
        assertNull(aliceHears.attributes.poll(1, TimeUnit.SECONDS))
        // After "a" is deleted, only b = 3 remains, and asking for "a" by key yields an empty list
        // rather than an error.
        assertEquals(listOf(GMSChannelAttribute("b", "3")), await<List<GMSChannelAttribute>> { bob.getChannelAttributes("room", it) })
        assertEquals(emptyList<GMSChannelAttribute>(), await<List<GMSChannelAttribute>> { bob.getChannelAttributesByKeys("room", listOf("a"), it) })
        assertNull(await<Void> { bob.clearChannelAttributes("room", notify, it) })
        // Clearing with notify sends alice an empty list.
        assertEquals(emptyList<GMSChannelAttribute>(), aliceHears.attributes.next())

        assertEquals("ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT",
            errorOf(await<Void> { bob.setChannelAttributes("room", emptyList(), notify, it) }))
        // The value is 8 * 1024 + 1 = 8193 characters.
        assertEquals("ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT",
            errorOf(await<Void> { bob.addOrUpdateChannelAttributes("room", GMSChannelAttribute("k", "v".repeat(8 * 1024 + 1)), notify, it) }))
    }

    @Test
    fun memberCountsAndDisconnectedMembers() {
        val aliceHears = ChannelRecorder()
        joined("alice", "one", aliceHears)
        val bob = server.loggedIn("bob")
        assertNull(await<Void> { bob.createChannel("one", ChannelRecorder())!!.join(it) })
        assertNull(await<Void> { bob.createChannel("two", ChannelRecorder())!!.join(it) })
        // A channel nobody joined, such as "three", counts 0 instead of failing the call.
        assertEquals(mapOf("one" to 2, "two" to 1, "three" to 0),
            await<Map<String, Int>> { bob.getChannelMemberCount(listOf("one", "two", "three"), it) })
        // (0..32) names 33 channels, one more than the 32 listed above.
        assertEquals(ErrorConstant.GET_CHANNEL_MEMBER_COUNT_ERR_EXCEED_LIMIT,
            errorOf(await<Map<String, Int>> { bob.getChannelMemberCount((0..32).map { "c$it" }, it) }))

        // Waits until alice has heard bob join "one", so his later departure is one she can be
        // told about.
        aliceHears.joined.next()
        // Logging out removes bob from "one" with the reason "disconnect".
        assertNull(await<Void> { bob.logout(it) })
        assertEquals(GMSChannelMember("one", "bob") to "disconnect", aliceHears.left.next())
    }

    @Test
    fun releaseLogsOutAndReleasesChannels() {
        val aliceHears = ChannelRecorder()
        joined("alice", "room", aliceHears)
        val bobHears = Recorder()
        val bob = server.loggedIn("bob", bobHears)
        val bobRoom = bob.createChannel("room", ChannelRecorder())!!
        assertNull(await<Void> { bobRoom.join(it) })
        aliceHears.joined.next()

        bob.release()
        // Skips bob's earlier state changes, each within next's 10 s limit, until the
        // disconnected-by-logout pair arrives.
        while (bobHears.states.next() != Connect.CONNECTION_STATE_DISCONNECTED to Connect.CONNECTION_CHANGE_REASON_LOGOUT) Unit
        assertEquals(GMSChannelMember("room", "bob") to "disconnect", aliceHears.left.next())
        assertEquals(bobRoom.STATE_IDEL, bobRoom.channelState)
        // The cast reaches the implementation's channel list, which release leaves empty.
        assertTrue((bob as GMSClientImpl).gmsClientImplLoginState.gmsChannelsList.isEmpty())
    }
}
