package com.rz.gms

import com.rz.gms.connect.Connect
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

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
}
