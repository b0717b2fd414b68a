/*
 * Robolectric tests of SDK logging, crash capture and upload, permission and storage-path helpers,
 * and the OkHttp wrapper. Clients here point at port 9 on localhost, which no test serves, so only
 * local behaviour is exercised. Log files are named after the current day and are written
 * asynchronously, so waitFor polls every 50 ms for up to 10 s. The log filter and the default
 * uncaught exception handler are process-wide, so restore puts both back after each test.
 */
package com.rz.gms

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ContextWrapper
import android.os.Build
import android.os.Environment
import com.rz.gms.bean.ErrorMsgBean
import com.rz.gms.client.GMSClient
import com.rz.gms.connect.bean.EnvConfig
import com.rz.gms.connect.bean.Options
import com.rz.gms.utils.CommonUtils
import com.rz.gms.utils.CrashHandler
import com.rz.gms.utils.FileUtil
import com.rz.gms.utils.JsonUtils
import com.rz.gms.utils.LogFileStorage
import com.rz.gms.utils.LogUtils
import com.rz.gms.utils.OkhttpUtils
import com.rz.gms.utils.PermissionsUtils
import okhttp3.FormBody
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class LogAndHelpersTest {

    private val app = RuntimeEnvironment.getApplication() as Application
    /**
     * Captured when the test instance is built, before any test replaces the handler.
     */
    private val defaultHandler = Thread.getDefaultUncaughtExceptionHandler()

    @After
    fun restore() {
        // LogUtils.filter is static, so a filter left at ERROR or OFF would silence later tests.
        LogUtils.filter = GMSClient.LOG_FILTER_INFO
        Thread.setDefaultUncaughtExceptionHandler(defaultHandler)
    }

    private fun client() = GMSClient.createInstance(app, GmsServer.APP_ID, Options(EnvConfig("http://127.0.0.1:9")), Recorder())

    /**
     * Polls every 50 ms and fails after 10 s, instead of sleeping for a fixed time.
     */
    private fun waitFor(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(50)
        }
    }

    /**
     * A log file that does not exist yet reads as empty text, so waitFor keeps polling.
     */
    private fun logText(dir: String): String =
        File(dir, CommonUtils.getCurrentDayTime() + ".log").let { if (it.exists()) it.readText() else "" }

    @Test
    fun sdkLogGoesToTheLogFolderAndAndroidLog() {
        val client = client()
        // An id with a space is rejected and logs CREATE_CHANNEL_ERR_INVALID_ARGUMENT, which gives
        // a known line to look for.
        client.createChannel("bad id", ChannelRecorder())
        val defaultDir = GMSSysUtils.getAppStorageDir(app)
        assertTrue(defaultDir.endsWith("/log"))
        waitFor("the default log file") { logText(defaultDir).contains("CREATE_CHANNEL_ERR_INVALID_ARGUMENT") }
        // ShadowLog collects what went to android.util.Log.
        assertTrue(ShadowLog.getLogs().any { it.msg == "CREATE_CHANNEL_ERR_INVALID_ARGUMENT" })

        val dir = Files.createTempDirectory("gmslog").toString()
        client.setLogFile(dir)
        // With the ERROR filter, the info line below must not be written.
        client.setLogFilter(GMSClient.LOG_FILTER_ERROR)
        LogUtils.i("test", "info-line")
        LogUtils.e("test", "error-line")
        // OFF must drop even an error line.
        client.setLogFilter(GMSClient.LOG_FILTER_OFF)
        LogUtils.e("test", "off-line")
        client.setLogFilter(GMSClient.LOG_FILTER_ERROR)
        // The marker is logged last, and the test waits for it before checking which earlier lines
        // are absent.
        LogUtils.e("test", "marker")
        waitFor("the marker line") { logText(dir).contains("marker") }
        val text = logText(dir)
        assertTrue(text.contains("E/test: error-line"))
        assertFalse(text.contains("info-line"))
        assertFalse(text.contains("off-line"))
    }

    @Test
    fun crashRecordsAreSavedHandedOnAndKeptUntilUploaded() {
        val previous = CompletableFuture<Throwable>()
        Thread.setDefaultUncaughtExceptionHandler { _, e -> previous.complete(e) }
        CrashHandler.getInstance().init(app)
        // Without the INTERNET permission, init leaves the handler set above in place.
        assertFalse(Thread.getDefaultUncaughtExceptionHandler() is CrashHandler)

        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        CrashHandler.getInstance().init(app)
        val crash = RuntimeException("boom")
        // The crash goes through whatever handler init installed, which must pass the same
        // throwable on to the previous one.
        Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash)
        assertSame(crash, previous.get(1, TimeUnit.SECONDS))

        val saved = LogFileStorage.getInstance(app).getUploadLogFile()!!
        // Only the part before the separator string is parsed, as the first crash record.
        val record = JsonUtils.GsonToBean(FileUtil.readFile(saved).split("2f93ad880ce1f6d8")[0], ErrorMsgBean::class.java)
        // The record carries the OS version, the vendor, the model and the device id of this run.
        assertEquals(listOf(Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL, GMSSysUtils.getDeviceId()),
            listOf(record.osVer, record.vendor, record.model, record.mid))
        assertTrue(record.errMsg!!.contains("boom"))

        // no crash collector is reachable here: the upload fails and the record stays for the next try
        CrashHandler.getInstance().init(app)
        // The earlier init already saved the record, so this init tries to upload it and logs the
        // failure.
        waitFor("the failed upload") { ShadowLog.getLogs().any { it.msg == "upload log fail" } }
        val read = CrashHandler::class.java.getDeclaredField("lastErrorLog").apply { isAccessible = true }
        // The failed record is still held in memory after the failure.
        assertTrue((read.get(CrashHandler.getInstance()) as String).contains("boom"))
        // The same file is still offered for upload, kept for the next attempt.
        assertEquals(saved, LogFileStorage.getInstance(app).getUploadLogFile())
        MockWebServer().use { web ->
            web.enqueue(MockResponse())
            web.start()
            // MockResponse defaults to code 200, for which uploadFile reports true.
            assertTrue(CrashHandler.uploadFile(web.url("/").toString(), "result", "[]"))
        }
    }

    @Test
    fun permissionsAndSystemHelpers() {
        val storage = arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE)
        // No storage permission is granted by default.
        assertFalse(PermissionsUtils.checkSelfPermissions(app, storage))
        // Without that permission, logs go under the external cache dir.
        assertEquals(app.externalCacheDir!!.absolutePath + "/log", GMSSysUtils.getAppStorageDir(app))
        // external storage unavailable: the client still starts, logging under the app's own cache
        val noExternalCache = object : ContextWrapper(app) { override fun getExternalCacheDir(): File? = null }
        // Creating a client must not fail when there is no external cache dir.
        GMSClient.createInstance(noExternalCache, GmsServer.APP_ID, Options(EnvConfig("http://127.0.0.1:9")), Recorder())
        assertEquals(app.cacheDir.absolutePath + "/log", GMSSysUtils.getAppStorageDir(noExternalCache))
        // Granting permission and mounting storage moves the log dir to the external storage root,
        // under the package name.
        shadowOf(app).grantPermissions(*storage)
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        assertTrue(PermissionsUtils.checkSelfPermission(app, storage[0]))
        assertTrue(PermissionsUtils.checkSelfPermissions(app, storage))
        assertEquals(Environment.getExternalStorageDirectory().absolutePath + "/" + app.packageName + "/log",
            GMSSysUtils.getAppStorageDir(app))

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Only the request code, 7, is checked on the activity's shadow.
        PermissionsUtils.reqeustPermission(activity, arrayOf(Manifest.permission.CAMERA), 7)
        assertEquals(7, shadowOf(activity).lastRequestedPermission.requestCode)

        assertTrue(GMSSysUtils.getCacheDir(app).endsWith("/config/"))
        // Set here so the helper has a known value to return.
        app.applicationInfo.nativeLibraryDir = "/data/app/lib"
        assertEquals("/data/app/lib", GMSSysUtils.getNativeLibraryDir(app))
        // The device id is already lowercase, so lowercasing it changes nothing.
        assertEquals(GMSSysUtils.getDeviceId().lowercase(), GMSSysUtils.getDeviceId())
        assertEquals((Build.MANUFACTURER + "/" + Build.MODEL).lowercase(), GMSSysUtils.getDeviceInfo())
        assertEquals("Android/" + Build.VERSION.RELEASE, GMSSysUtils.getSystemInfo())
    }

    @Test
    fun okhttpUtilsAgainstLocalServer() {
        MockWebServer().use { web ->
            repeat(4) { web.enqueue(MockResponse().setBody("ok$it")) }
            // Four "ok" bodies are followed by one 500, consumed in that order by the five calls
            // below.
            web.enqueue(MockResponse().setResponseCode(500))
            web.start()
            val url = web.url("/path").toString()
            // Completes the future with the data on success or with the exception on failure, so
            // call can return either.
            fun <T> callback(future: CompletableFuture<Any?>) = object : OkhttpUtils.ResultCallback<T> {
                override fun onSuccess(data: T) { future.complete(data) }
                override fun onFail(e: Exception) { future.complete(e) }
            }
            // Blocks up to 10 s for whichever callback fires.
            fun call(block: (OkhttpUtils.ResultCallback<Any>) -> Unit): Any? =
                CompletableFuture<Any?>().also { block(callback(it)) }.get(10, TimeUnit.SECONDS)
            val http = OkhttpUtils.getInstance()

            assertEquals("ok0", call { http.get(url, it) })
            assertEquals("ok1", call { http.post(url, FormBody.Builder().add("k", "v").build(), it) })
            // Requests are taken in order: first the GET, then the form POST, whose body is "k=v".
            assertEquals("k=v", web.takeRequest().let { web.takeRequest().body.readUtf8() })
            assertEquals("ok2", call { http.postJson(url, "{\"a\":1}", it) })
            // The third request is the JSON post and must be sent as application/json.
            assertTrue(web.takeRequest().getHeader("Content-Type")!!.startsWith("application/json"))
            // getSyn returns the OkHttp Response at once, without a callback.
            assertEquals("ok3", http.getSyn(url).body()!!.string())
            // The 500 reply reaches onFail, and the exception message names code=500.
            assertTrue((call { http.postSyn(url, FormBody.Builder().build(), it) } as Exception).message!!.contains("code=500"))
        }
    }
}
