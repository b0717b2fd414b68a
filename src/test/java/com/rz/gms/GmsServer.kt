/*
 * Test support: GmsServer runs stubs/gms-server.js under Node on a free local port, makes
 * GMSClients that point at it, and on stop releases them and ends the process. Recorder and
 * ChannelRecorder turn listener callbacks into blocking queues, and await and next let a test
 * block on one callback or event with a timeout instead of sleeping. token and params build the
 * login arguments from a user id, a timestamp in seconds and the app key given to the server
 * through GMS_APPS.
 */
package com.rz.gms

import android.app.Application
import com.rz.gms.bean.LoginParams
import com.rz.gms.channel.GMSChannelListener
import com.rz.gms.channel.bean.GMSChannelAttribute
import com.rz.gms.channel.bean.GMSChannelMember
import com.rz.gms.client.GMSClient
import com.rz.gms.client.GMSClientListener
import com.rz.gms.connect.bean.EnvConfig
import com.rz.gms.connect.bean.GMSMessage
import com.rz.gms.connect.bean.Options
import com.rz.gms.user.GMSAttributeWithState
import org.robolectric.RuntimeEnvironment
import java.net.ServerSocket
import java.security.MessageDigest
import java.util.concurrent.CompletableFuture
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/** Runs the GMS replacement (stubs/gms-server.js) on a port of this machine for one test. */
class GmsServer(val port: Int = ServerSocket(0).use { it.localPort }) {

    val url = "http://127.0.0.1:$port"
    private var process: Process? = null
    // Every client built by client() is kept here so that stop can release each one.
    private val clients = mutableListOf<GMSClient>()

    fun start(): GmsServer {
        // Only the first stdout line is read, and the server's stderr is discarded.
        val builder = ProcessBuilder("node", "stubs/gms-server.js").redirectError(ProcessBuilder.Redirect.DISCARD)
        builder.environment()["GMS_PORT"] = port.toString()
        // The server gets the app id together with the same key that token() appends.
        builder.environment()["GMS_APPS"] = "$APP_ID:$APP_KEY"
        val started = builder.start()
        process = started
        // Blocks until the server's first line; null means the process ended before printing
        // anything.
        val ready = started.inputStream.bufferedReader().readLine()
        check(ready != null && ready.contains("listening")) { "GMS replacement did not start" }
        return this
    }

    /** SIGTERM: the replacement tells every socket "serverExit" and quits; [kill]: SIGKILL, the sockets just drop. */
    fun stop(releaseClients: Boolean = true, kill: Boolean = false) {
        // Clients are released first, while the server is still running.
        if (releaseClients) clients.forEach { it.release() }
        if (kill) process?.destroyForcibly() else process?.destroy()
        // Waits at most 5 s for the process to end, then drops the handle either way.
        process?.waitFor(5, TimeUnit.SECONDS)
        process = null
    }

    // apiServer lets a test point a client at an address other than this server.
    fun client(listener: Recorder = Recorder(), apiServer: String = url): GMSClient =
        GMSClient.createInstance(RuntimeEnvironment.getApplication() as Application, APP_ID,
            Options(EnvConfig(apiServer)), listener).also { clients.add(it) }

    /** A client logged in as [uid]. */
    fun loggedIn(uid: String, listener: Recorder = Recorder()): GMSClient = client(listener).also {
        // Login is awaited; an ErrorInfo or a 10 s timeout fails the test here rather than later.
        check(await<Void> { cb -> it.login(params(uid), cb) } == null) { "login of $uid failed" }
    }

    companion object {
        const val APP_ID = "testapp"
        const val APP_KEY = "testkey"

        /**
         * Example: uid "alice" and timestamp 1000 give the input
         * "appId=testapp&timestamp=1000&userId=alicetestkey", whose 16-byte MD5 becomes 32
         * lowercase hex characters via "%02x".
         */
        fun token(uid: String, timeStamp: Long, appKey: String = APP_KEY): String =
            MessageDigest.getInstance("MD5")
                .digest("appId=$APP_ID&timestamp=$timeStamp&userId=$uid$appKey".toByteArray())
                .joinToString("") { "%02x".format(it) }

        /**
         * The timestamp is in seconds, and the token is derived from uid and timestamp unless a
         * test supplies its own, for example a wrong one.
         */
        fun params(uid: String, timeStamp: Long = System.currentTimeMillis() / 1000,
                   token: String = token(uid, timeStamp)) = LoginParams(token, uid, timeStamp)
    }
}

/** Collects what a GMSClientListener hears. */
class Recorder : GMSClientListener {
    /**
     * Unbounded queues keep every event in callback order until a test takes it.
     */
    val states = LinkedBlockingQueue<Pair<Int, Int>>()
    val messages = LinkedBlockingQueue<Pair<GMSMessage, String>>()
    val presence = LinkedBlockingQueue<Map<String, Int>>()
    val attributes = LinkedBlockingQueue<Map<String, List<GMSAttributeWithState>>>()
    val tokenExpired = LinkedBlockingQueue<Unit>()

    override fun onConnectionStateChanged(state: Int, reason: Int) { states.add(state to reason) }
    override fun onMessageReceived(message: GMSMessage, peerId: String) { messages.add(message to peerId) }
    override fun onPeersOnlineStatusChanged(peersStatus: Map<String, Int>) { presence.add(peersStatus) }
    override fun onPeersUserAttributesChanged(peersAttributes: Map<String, List<GMSAttributeWithState>>) {
        attributes.add(peersAttributes)
    }
    override fun onTokenExpired() { tokenExpired.add(Unit) }
}

/** Waits for a ResultCallback: the answer on success, the ErrorInfo on failure. */
class Await<T> : ResultCallback<T> {
    /**
     * One future holds either the answer or the ErrorInfo, so callers tell success from failure by
     * type, as errorOf does.
     */
    private val future = CompletableFuture<Any?>()
    override fun onSuccess(responseInfo: T?) { future.complete(responseInfo) }
    override fun onFailure(errorInfo: ErrorInfo) { future.complete(errorInfo) }
    /**
     * Throws TimeoutException if no callback arrives within the given seconds.
     */
    fun get(seconds: Long = 10): Any? = future.get(seconds, TimeUnit.SECONDS)
}

/**
 * The call runs before get, so a callback that fires at once is still kept by the completed
 * future.
 */
fun <T> await(call: (ResultCallback<T>) -> Unit): Any? = Await<T>().also(call).get()

/**
 * Turns a poll timeout into a test failure that names the wait.
 */
fun <T> LinkedBlockingQueue<T>.next(seconds: Long = 10): T =
    poll(seconds, TimeUnit.SECONDS) ?: throw AssertionError("nothing heard in $seconds s")

/** Collects what a GMSChannelListener hears. */
class ChannelRecorder : GMSChannelListener {
    val joined = LinkedBlockingQueue<GMSChannelMember>()
    val left = LinkedBlockingQueue<Pair<GMSChannelMember, String>>()
    val messages = LinkedBlockingQueue<Pair<GMSMessage, GMSChannelMember>>()
    val attributes = LinkedBlockingQueue<List<GMSChannelAttribute>>()
    val counts = LinkedBlockingQueue<Int>()

    override fun onMemberJoined(member: GMSChannelMember) { joined.add(member) }
    override fun onMemberLeft(member: GMSChannelMember, leaveReason: String) { left.add(member to leaveReason) }
    override fun onMessageReceived(gmsMessage: GMSMessage, member: GMSChannelMember) { messages.add(gmsMessage to member) }
    // The list is queued as received, not copied.
    override fun onAttributesUpdated(attrList: MutableList<GMSChannelAttribute>) { attributes.add(attrList) }
    override fun onMemberCountUpdated(count: Int) { counts.add(count) }
}

/**
 * A success result is not an ErrorInfo, so the cast throws and the test fails.
 */
fun errorOf(result: Any?): String = (result as ErrorInfo).errorMsg
