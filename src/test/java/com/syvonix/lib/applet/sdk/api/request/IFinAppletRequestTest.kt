/*
 * Exercises the four ways an IFinAppletRequest is built: from an app id, a QR code, local files
 * and a Base64 payload. Each request is handed to FinAppManager as the starter, and the test reads
 * back the activity start that Robolectric records. setUp creates a store folder with applet app1,
 * starts a StoreServer over it and starts the SDK through LicenceCheckPassed against that server;
 * tearDown stops both. Answers records each callback as a string, so a test can compare the whole
 * ordered list of outcomes. started decodes the FinAppInfo the starter put in the intent, and the
 * failing cases expect code -1 with a message.
 */
package com.syvonix.lib.applet.sdk.api.request

import android.app.Application
import android.content.Intent
import android.os.Looper
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.LicenceCheckPassed
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.stubs.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.util.Base64
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Applet requests handed to the SDK's applet starter. Every test starts behind FinAppClient.init's
 * SDK key check (the licence stand-in refuses every key): it sets what init sets once the check
 * has passed, and starts the requests with the FinAppManager init creates.
 */
@RunWith(RobolectricTestRunner::class)
class IFinAppletRequestTest {

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var server: StoreServer
    private lateinit var apiServer: String
    private lateinit var application: Application
    /**
     * Read on every use; !! throws if setUp did not leave a manager in FinAppClient.
     */
    private val starter get() = FinAppClient.finAppManager!!

    private class Answers : FinCallback<String> {
        /**
         * A thread-safe list, because the QR test polls it while callbacks may arrive from another
         * thread.
         */
        val results = CopyOnWriteArrayList<String>()
        override fun onSuccess(result: String?) {
            results.add("success")
        }

        override fun onError(code: Int, error: String?) {
            results.add("error $code $error")
        }
    }

    @Before
    fun setUp() {
        // The store server is built over this folder, so app1 with this info is an applet it can
        // serve.
        val app = File(folder.root, "applets/app1").apply { mkdirs() }
        File(app, "info.json").writeText("""{"appId":"app1","name":"Demo applet"}""")
        server = StoreServer(folder.root)
        apiServer = server.start()
        application = RuntimeEnvironment.getApplication()
        LicenceCheckPassed.start(application, LicenceCheckPassed.config(apiServer))
    }

    @After
    fun tearDown() {
        LicenceCheckPassed.stop()
        server.stop()
    }

    private fun started(): Pair<Intent, FinAppInfo>? {
        // nextStartedActivity removes the start it returns, so a second call gives the next start,
        // or null when there is none.
        val intent = shadowOf(application).nextStartedActivity ?: return null
        // The app info travels in the intent as JSON under EXTRA_FIN_APP_INFO and is parsed back
        // with the SDK's Gson.
        return intent to gSon.fromJson(intent.getStringExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO), FinAppInfo::class.java)
    }

    @Test
    fun anAppIdRequestStartsTheAppletFromItsStore() {
        val answers = Answers()

        // setSingleTask(true) is expected to appear as the isSingleTask extra in the intent.
        IFinAppletRequest.fromAppId(apiServer, "app1").setSingleTask(true).startApplet(application, starter, answers)

        val (intent, info) = started()!!
        assertEquals("app1", info.appId)
        assertEquals(apiServer, info.finStoreConfig.apiServer)
        assertTrue(intent.getBooleanExtra("isSingleTask", false))
        assertEquals(listOf("success"), answers.results)
    }

    @Test
    fun anAppIdRequestForAnUnconfiguredStoreFails() {
        val answers = Answers()

        // No store is configured for this URL, so the error text quotes the URL exactly as given.
        IFinAppletRequest.fromAppId("https://other-store.invalid", "app1").startApplet(application, starter, answers)

        assertEquals(listOf("error -1 No store configured for https://other-store.invalid"), answers.results)
        assertNull(started())
    }

    @Test
    fun aQrCodeRequestResolvesTheCodeAtTheStore() {
        val answers = Answers()

        // The QR URL points at this server's qr path for app1; resolving it takes a network round
        // trip, so the answers are polled for up to 10 seconds while the main looper is idled.
        IFinAppletRequest.fromQrCode("$apiServer/mop/qr/app1").startApplet(application, starter, answers)
        val end = System.currentTimeMillis() + 10_000
        while (answers.results.isEmpty() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }

        assertEquals(listOf("success"), answers.results)
        assertEquals("app1", started()!!.second.appId)
    }

    @Test
    fun aLocalRequestHandsItsFilesToTheAppletActivity() {
        // A local request needs no store: the archive paths and the extension whitelist are
        // expected as intent extras, and the start page in the app info.
        IFinAppletRequest.fromLocal("local1", "1.0.0", "Local", null, FinAppInfo.StartParams("pages/a", null), "/data/fw.zip")
            .applet("/data/local1.zip", "pwd", true)
            .extApiWhiteList(listOf("hostLogin"))
            .startApplet(application, starter, Answers())

        val (intent, info) = started()!!
        assertEquals("local1", info.appId)
        assertEquals("pages/a", info.startParams.pageURL)
        assertEquals("/data/fw.zip", intent.getStringExtra("frameworkPath"))
        assertEquals("/data/local1.zip", intent.getStringExtra("appletPath"))
        assertEquals(arrayListOf("hostLogin"), intent.getStringArrayListExtra("finAppExtensionWhiteList"))
    }

    @Test
    fun aDecryptRequestStartsTheAppletItsInfoNames() {
        // Plain JSON, Base64-encoded; apiServer, appId and startParams.path are expected to reach
        // the app info, with path becoming pageURL.
        val json = """{"apiServer":"$apiServer","appId":"app1","startParams":{"path":"pages/b"}}"""
        val answers = Answers()

        IFinAppletRequest.fromDecrypt(Base64.getEncoder().encodeToString(json.toByteArray()))
            .startApplet(application, starter, answers)
        // This payload has no appId, so the second callback is the error appId is empty, after the
        // first request's success.
        IFinAppletRequest.fromDecrypt(Base64.getEncoder().encodeToString("""{"apiServer":"$apiServer"}""".toByteArray()))
            .startApplet(application, starter, answers)

        val info = started()!!.second
        assertEquals("app1", info.appId)
        assertEquals("pages/b", info.startParams.pageURL)
        assertEquals(listOf("success", "error -1 appId is empty"), answers.results)
    }
}
