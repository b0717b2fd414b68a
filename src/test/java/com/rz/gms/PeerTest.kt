/*
 * Exercises peer messaging, local user attributes, attribute subscriptions and presence against a
 * GmsServer started for each test and stopped after it. Each test logs users in through the server
 * and wraps every client call in await. A null result means success, and failures are compared by
 * error code through errorOf. Pushed callbacks are read in arrival order from a Recorder's queues,
 * so an unexpected extra callback would shift every later assertion.
 */
package com.rz.gms

import com.rz.gms.error.ErrorConstant
import com.rz.gms.user.GMSAttribute
import com.rz.gms.user.GMSAttributeWithState
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PeerTest {

    /**
     * JUnit creates a fresh PeerTest instance for each test method, so every test gets its own
     * running server, which stopServer shuts down afterwards.
     */
    private val server = GmsServer().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun peerMessages() {
        val alice = server.loggedIn("alice")
        val bobHears = Recorder()
        // Bob's Recorder is passed at login so that what he receives can be read back from
        // bobHears.
        server.loggedIn("bob", bobHears)

        assertNull(await<Void> { alice.sendMessageToPeer("bob", alice.createMessage("hello"), resultCallback = it) })
        // next() takes the oldest recorded message, paired with the sender's id.
        val (text, from) = bobHears.messages.next()
        assertEquals("hello" to "alice", text.text to from)

        // After put, the buffer's position is 3 and remaining() is 0. The assertion below
        // therefore shows that the written bytes are sent, not only the remaining ones.
        val bytes = ByteBuffer.allocate(3).put(byteArrayOf(1, -2, 3))
        assertNull(await<Void> { alice.sendMessageToPeer("bob", alice.createMessage(bytes), resultCallback = it) })
        // The received buffer is read from its position for remaining() bytes, which must be
        // exactly the three sent.
        val binary = bobHears.messages.next().first.buffer!!
        assertArrayEquals(byteArrayOf(1, -2, 3), ByteArray(binary.remaining()).also { binary.get(it) })
        // a direct buffer larger than its data, sent twice, and a wrapped array: only the data goes out
        val direct = alice.createMessage(ByteBuffer.allocateDirect(8).put(byteArrayOf(4, 5)))
        // The direct buffer sits at position 2 of capacity 8 and must yield two bytes. Sending
        // that same message object twice checks that a send leaves it reusable. The wrapped array
        // has position 0 and one byte remaining.
        for (message in listOf(direct, direct, alice.createMessage(ByteBuffer.wrap(byteArrayOf(6))))) {
            assertNull(await<Void> { alice.sendMessageToPeer("bob", message, resultCallback = it) })
        }
        // Messages arrive in send order, so the expected payloads are listed in the same order.
        for (expected in listOf(byteArrayOf(4, 5), byteArrayOf(4, 5), byteArrayOf(6))) {
            val received = bobHears.messages.next().first.buffer!!
            assertArrayEquals(expected, ByteArray(received.remaining()).also { received.get(it) })
        }

        // Carol is not logged in yet. With offline messaging enabled the send succeeds, while the
        // plain send below fails with an ErrorInfo.
        val offline = SendMessageOptions(enableOfflineMessaging = true, enableHistoricalMessaging = false)
        assertNull(await<Void> { alice.sendMessageToPeer("carol", alice.createMessage("later"), offline, it) })
        assertTrue(await<Void> { alice.sendMessageToPeer("carol", alice.createMessage("now"), resultCallback = it) } is ErrorInfo)
        val carolHears = Recorder()
        server.loggedIn("carol", carolHears)
        // The first message carol receives after login is the stored one, flagged as an offline
        // message.
        val stored = carolHears.messages.next().first
        assertEquals("later", stored.text)
        assertTrue(stored.isOfflineMessage)
    }

    @Test
    fun peerMessageChecks() {
        val alice = server.loggedIn("alice")
        // A message created with no content is rejected as invalid.
        assertEquals(ErrorConstant.PEER_MESSAGE_ERR_INVALID_MESSAGE,
            errorOf(await<Void> { alice.sendMessageToPeer("bob", alice.createMessage(), resultCallback = it) }))
        assertEquals(ErrorConstant.PEER_MESSAGE_ERR_OVERLIMIT_MESSAGE, errorOf(await<Void> {
            // 32 * 1024 + 1 = 32769 characters, one past 32768, is over the limit.
            alice.sendMessageToPeer("bob", alice.createMessage("x".repeat(32 * 1024 + 1)), resultCallback = it)
        }))
        // The same one-past size for binary: 32769 bytes, with the position left at the end after
        // put, still counts as oversized.
        val big = ByteBuffer.allocate(32 * 1024 + 1).put(ByteArray(32 * 1024 + 1))
        assertEquals(ErrorConstant.PEER_MESSAGE_ERR_OVERLIMIT_MESSAGE,
            errorOf(await<Void> { alice.sendMessageToPeer("bob", alice.createMessage(big), resultCallback = it) }))
        // An empty peer id and one containing spaces are both rejected as invalid user ids.
        assertEquals("PEER_MESSAGE_ERR_INVALID_USERID",
            errorOf(await<Void> { alice.sendMessageToPeer("", alice.createMessage("x"), resultCallback = it) }))
        assertEquals("PEER_MESSAGE_ERR_INVALID_USERID",
            errorOf(await<Void> { alice.sendMessageToPeer("b o b", alice.createMessage("x"), resultCallback = it) }))
    }

    @Test
    fun localUserAttributesAreReadByOthers() {
        val alice = server.loggedIn("alice")
        val bob = server.loggedIn("bob")
        // setLocalUserAttributes replaces the whole set with a=1 and b=2.
        assertNull(await<Void> { alice.setLocalUserAttributes(listOf(GMSAttribute("a", "1"), GMSAttribute("b", "2")), it) })
        // addOrUpdate overwrites b to 3 and adds c=4. Deleting a afterwards leaves {b=3, c=4}.
        assertNull(await<Void> { alice.addOrUpdateLocalUserAttributes(listOf(GMSAttribute("b", "3"), GMSAttribute("c", "4")), it) })
        assertNull(await<Void> { alice.deleteLocalUserAttributesByKeys(listOf("a"), it) })
        // The result is compared as a set because the order of the returned list is not asserted.
        assertEquals(setOf(GMSAttribute("b", "3"), GMSAttribute("c", "4")),
            (await<List<GMSAttribute>> { bob.getUserAttributes("alice", it) } as List<*>).toSet())
        // A requested key that does not exist, here x, is left out instead of failing the call.
        assertEquals(listOf(GMSAttribute("c", "4")), await<List<GMSAttribute>> { bob.getUserAttributesByKeys("alice", listOf("c", "x"), it) })
        assertNull(await<Void> { alice.clearLocalUserAttributes(it) })
        assertEquals(emptyList<GMSAttribute>(), await<List<GMSAttribute>> { bob.getUserAttributes("alice", it) })

        // An empty list and a value of 8 * 1024 + 1 = 8193 characters are both rejected as invalid
        // arguments.
        assertEquals("ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT", errorOf(await<Void> { alice.setLocalUserAttributes(emptyList(), it) }))
        assertEquals("ATTRIBUTE_OPERATION_ERR_INVALID_ARGUMENT",
            errorOf(await<Void> { alice.setLocalUserAttributes(listOf(GMSAttribute("k", "v".repeat(8 * 1024 + 1))), it) }))
    }

    @Test
    fun peerAttributeSubscriptions() {
        val alice = server.loggedIn("alice")
        val bobHears = Recorder()
        val bob = server.loggedIn("bob", bobHears)
        assertNull(await<Void> { alice.setLocalUserAttributes(listOf(GMSAttribute("mood", "ok"), GMSAttribute("city", "x")), it) })
        assertNull(await<Void> { bob.subscribePeersUserAttributes(setOf("alice"), it) })
        // Option 1 lists peers subscribed for attributes; the presence test uses 0 for
        // online-status subscriptions.
        assertEquals(setOf("alice"), await<Set<String>> { bob.queryPeersBySubscriptionOption(1, it) })

        // Only the changed key is pushed: mood becomes good, and city, which is unchanged, is not
        // sent.
        assertNull(await<Void> { alice.addOrUpdateLocalUserAttributes(listOf(GMSAttribute("mood", "good")), it) })
        assertEquals(mapOf("alice" to listOf(GMSAttributeWithState("mood", "good"))), bobHears.attributes.next())
        assertNull(await<Void> { alice.deleteLocalUserAttributesByKeys(listOf("city"), it) })
        // A deletion arrives as the key with an empty value and the third argument set to true.
        assertEquals(mapOf("alice" to listOf(GMSAttributeWithState("city", "", true))), bobHears.attributes.next())

        // A peer that never set attributes, here nobody, is absent from the map. Alice, asked
        // below only for her deleted key city, maps to an empty list.
        assertEquals(mapOf("alice" to listOf(GMSAttribute("mood", "good"))),
            await<Map<String, List<GMSAttribute>>> { bob.getPeersUserAttributes(setOf("alice", "nobody"), it) })
        assertEquals(mapOf("alice" to emptyList<GMSAttribute>()),
            await<Map<String, List<GMSAttribute>>> { bob.getPeersUserAttributesByKeys(setOf("alice"), setOf("city"), it) })

        assertNull(await<Void> { bob.unSubscribePeersUserAttributes(setOf("alice"), it) })
        assertNull(await<Void> { alice.clearLocalUserAttributes(it) })
        // After unsubscribing, the clear must produce no push within one second.
        assertNull(bobHears.attributes.poll(1, TimeUnit.SECONDS))
        // (0..512) makes 513 peer ids, which is over the subscription limit.
        assertEquals("PEERS_SUBSCRIPTION_ATTRIBUTES_ERR_OVER_LIMIT",
            errorOf(await<Void> { bob.subscribePeersUserAttributes((0..512).map { "u$it" }.toSet(), it) }))
    }

    @Test
    fun presence() {
        val bobHears = Recorder()
        val bob = server.loggedIn("bob", bobHears)
        // Status is reported for each id asked: carol has not logged in, while bob is this client.
        assertEquals(mapOf("carol" to false, "bob" to true),
            await<Map<String, Boolean>> { bob.queryPeersOnlineStatus(setOf("carol", "bob"), it) })

        assertNull(await<Void> { bob.subscribePeersOnlineStatus(setOf("carol"), it) })
        // Subscribing pushes the current state at once: 2 while carol is logged out.
        assertEquals(mapOf("carol" to 2), bobHears.presence.next())
        // A repeated subscription queues no second event, because the next one read is carol's
        // login, with 0.
        assertNull(await<Void> { bob.subscribePeersOnlineStatus(setOf("carol"), it) })
        val carol = server.loggedIn("carol")
        assertEquals(mapOf("carol" to 0), bobHears.presence.next())
        assertNull(await<Void> { carol.logout(it) })
        assertEquals(mapOf("carol" to 2), bobHears.presence.next())
        // After carol's logout pushes 2 again, option 0 lists her as an online-status
        // subscription.
        assertEquals(setOf("carol"), await<Set<String>> { bob.queryPeersBySubscriptionOption(0, it) })

        assertNull(await<Void> { bob.unsubscribePeersOnlineStatus(setOf("carol"), it) })
        assertEquals(emptySet<String>(), await<Set<String>> { bob.queryPeersBySubscriptionOption(0, it) })
        server.loggedIn("carol")
        // After unsubscribing, carol's new login must push nothing within one second.
        assertNull(bobHears.presence.poll(1, TimeUnit.SECONDS))
        assertEquals("SUBSCRIPTION_ERR_INVALID_ARGUMENT", errorOf(await<Void> { bob.subscribePeersOnlineStatus(emptySet(), it) }))
    }

    @Test
    fun callsFailWhileLoggedOut() {
        val client = server.client()
        // The list is typed as ResultCallback<Any> so calls with different result types fit in it.
        // The client was never logged in.
        val calls = listOf<(ResultCallback<Any>) -> Unit>(
            { client.sendMessageToPeer("bob", client.createMessage("x"), resultCallback = it) },
            { client.setLocalUserAttributes(listOf(GMSAttribute("a", "1")), it) },
            { client.getUserAttributes("bob", it) },
            { client.subscribePeersUserAttributes(setOf("bob"), it) },
            { client.getPeersUserAttributes(setOf("bob"), it) },
            { client.queryPeersOnlineStatus(setOf("bob"), it) },
            { client.subscribePeersOnlineStatus(setOf("bob"), it) },
            { client.queryPeersBySubscriptionOption(0, it) }
        )
        for (call in calls) {
            // Each of the eight calls must fail with USER_NOT_LOGGED_IN.
            assertEquals("USER_NOT_LOGGED_IN", errorOf(await(call)))
        }
    }
}
