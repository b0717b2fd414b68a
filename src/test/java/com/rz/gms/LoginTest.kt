package com.rz.gms

import com.rz.gms.connect.Connect
import com.rz.gms.connect.bean.EnvConfig
import com.rz.gms.connect.bean.Options
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LoginTest {

    private val server = GmsServer().start()

    @After
    fun stopServer() = server.stop()

    @Test
    fun loginThenLogout() {
        val recorder = Recorder()
        val client = server.client(recorder)
        assertNull(await<Void> { client.login(GmsServer.params("alice"), it) })
        assertEquals(Connect.CONNECTION_STATE_CONNECTING to Connect.CONNECTION_CHANGE_REASON_LOGINING, recorder.states.next())
        assertEquals(Connect.CONNECTION_STATE_CONNECTED to Connect.CONNECTION_CHANGE_REASON_LOGIN_SUCCESS, recorder.states.next())
        assertNull(await<Void> { client.logout(it) })
        assertEquals(Connect.CONNECTION_STATE_DISCONNECTED to Connect.CONNECTION_CHANGE_REASON_LOGOUT, recorder.states.next())
    }

    @Test
    fun refusedLogins() {
        val wrongToken = Recorder()
        val failed = await<Void> { server.client(wrongToken).login(GmsServer.params("bob", token = "wrong"), it) }
        assertEquals("loginFail: InvalidToken", errorOf(failed))
        assertTrue(wrongToken.states.contains(Connect.CONNECTION_STATE_DISCONNECTED to Connect.CONNECTION_CHANGE_REASON_TOKEN))

        val expired = Recorder()
        // The issue time is two days back, at 86400 seconds a day. For example, now =
        // 1,700,000,000 gives 1,699,827,200. Only the token-expired notice is awaited; the login
        // callback is not.
        val old = System.currentTimeMillis() / 1000 - 2 * 86400
        server.client(expired).login(GmsServer.params("carol", old), Await())
        expired.tokenExpired.next()

        val invalidUid = Recorder()
        val refused = await<Void> { server.client(invalidUid).login(GmsServer.params("bad uid"), it) }
        assertEquals("LOGIN_ERR_INVALID_ARGUMENT", errorOf(refused))
        // A uid with a space is refused before any connection attempt, so no state change is
        // recorded.
        assertTrue(invalidUid.states.isEmpty())

        val first = Recorder()
        server.loggedIn("dave", first)
        server.loggedIn("dave")
        // Earlier state changes of the first session are skipped. The loop ends only on its
        // remote-login disconnect.
        while (first.states.next() != Connect.CONNECTION_STATE_DISCONNECTED to Connect.CONNECTION_CHANGE_REASON_REMOTE_LOGIN) Unit
    }

    @Test
    fun secondLoginReadsSavedConfigWhenConfigServiceIsGone() {
        val first = server.loggedIn("erin")
        assertNull(await<Void> { first.logout(it) })
        // Port 0 gets a free port, and the socket closes at once, so nothing listens there. The
        // second login then has to do without the config service.
        val deadPort = ServerSocket(0).use { it.localPort }
        val second = server.client(apiServer = "http://127.0.0.1:$deadPort")
        assertNull(await<Void> { second.login(GmsServer.params("erin"), it) })
    }

    @Test
    fun debugInfoTokenRenewalAndServerAddress() {
        val client = server.client()
        // renewToken fails before login and succeeds after it, as checked again below.
        assertTrue(await<Void> { client.renewToken(GmsServer.params("frank"), it) } is ErrorInfo)
        assertNull(await<Void> { client.login(GmsServer.params("frank"), it) })
        val info = client.getDebugInfo()
        assertEquals(server.url, info.tavernSocket.apiServer)
        assertEquals(server.url, info.tavernSocket.tavernServer)
        assertNotNull(info.tavernSocket.connectionId)
        assertTrue(info.loginArguments!!.contains("frank"))
        assertNull(await<Void> { client.renewToken(GmsServer.params("frank"), it) })

        // A config address with an ftp scheme makes building the client throw.
        val thrown = runCatching {
            server.client(apiServer = "ftp://config.example")
        }.exceptionOrNull()
        assertTrue(thrown is RuntimeException)
    }
}
