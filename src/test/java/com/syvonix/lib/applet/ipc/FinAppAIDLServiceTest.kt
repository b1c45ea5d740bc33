/*
 * Runs an applet through AppletApiHarness and checks how the host handles its calls. Process calls
 * are answered by FinAppClient's appletProcessCallHandler. Enabling debug closes the applet, and
 * the host restarts applets. The navigation, exit, monitoring and open-type-button APIs are also
 * covered. Before each test the host's store is started with LicenceCheckPassed; afterwards the
 * process pool and the global handlers are cleared. Several tests call fromTheHostsStore first and
 * then read the activity the host started from Robolectric's recorded intents.
 */
package com.syvonix.lib.applet.ipc

import android.os.Looper
import com.syvonix.lib.applet.api.impl.DefaultAppletHandler
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.LicenceCheckPassed
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/**
 * An applet running in FinAppHomeActivity calls the host through FinAppAIDLService. The host
 * side starts behind FinAppClient.init's SDK key check (the licence stand-in refuses every key).
 */
@RunWith(RobolectricTestRunner::class)
class FinAppAIDLServiceTest {

    private val application = RuntimeEnvironment.getApplication()

    /** What a FinCallback receives. */
    private class Answers : FinCallback<String?> {
        val results = CopyOnWriteArrayList<Any?>()
        override fun onSuccess(result: String?) {
            results.add(result)
        }

        override fun onError(code: Int, error: String?) {
            results.add("error $code $error")
        }

        // Progress is ignored; only final outcomes are recorded.
        override fun onProgress(status: Int, info: String?) {}
    }

    @Before
    fun setUp() {
        // The host's store, at the address the harness's config names.
        LicenceCheckPassed.start(application, LicenceCheckPassed.config("http://127.0.0.1"))
    }

    @After
    fun tearDown() {
        // Removes every applet process registered during the test, so the next test starts with an
        // empty pool.
        FinAppProcessPool.getFinAppProcesses().forEach { FinAppProcessPool.removeFinAppProcess(it) }
        FinAppClient.appletProcessCallHandler = null
        FinAppClient.appletHandler = DefaultAppletHandler()
        LicenceCheckPassed.stop()
    }

    @Test
    fun appletCallInMainProcessIsAnsweredByTheHostsHandler() {
        FinAppClient.appletProcessCallHandler = object : IAppletApiManager.AppletProcessCallHandler {
            override fun onAppletProcessCall(name: String, params: String?, callback: FinCallback<String?>?) {
                // Echoes the name and params, so the test can see both reached the host unchanged.
                callback!!.onSuccess("$name $params")
            }
        }
        AppletApiHarness()
        val answers = Answers()

        FinAppProcessClient.appletProcessApiManager.callInMainProcess("login", """{"u":1}""", answers)

        // Exactly one answer, with the name and params joined by a space.
        assertEquals(listOf<Any?>("""login {"u":1}"""), answers.results)
    }

    @Test
    fun appletCallInMainProcessFailsWithoutAHostHandler() {
        AppletApiHarness()
        val answers = Answers()

        FinAppProcessClient.appletProcessApiManager.callInMainProcess("login", null, answers)

        // With no host handler set, the call fails with code 0 and the message "failure".
        assertEquals(listOf<Any?>("error 0 failure"), answers.results)
    }

    @Test
    fun enablingDebugClosesTheAppletAndTheHostFinishesIt() {
        val harness = AppletApiHarness()
        assertNotNull(FinAppProcessPool.getFinAppProcess(harness.appId))

        // The switch answers nothing: the applet restarts 1.5 s later.
        harness.apiManager.invokeAsync(Event("setEnableDebug", """{"enableDebug":true}""", "1"), harness.bridge)
        // Advances the main looper clock by 1.5 s, so the delayed restart gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))

        // Once the applet closes, the pool no longer holds its process.
        assertNull(FinAppProcessPool.getFinAppProcess(harness.appId))
    }

    /** The harness's applet is a local one; these run it as an applet of the host's store. */
    private fun fromTheHostsStore() {
        // Changes the shared FinAppInfo in place: the host's first store config, a version and a
        // group id.
        FinAppDataSource.getFinAppInfo().apply {
            finStoreConfig = FinAppClient.finAppConfig!!.finStoreConfigs.first()
            appVersion = "1.0.0"
            groupId = "org1"
        }
    }

    private fun startedAppInfo(): FinAppInfo {
        // Takes the next activity start that Robolectric recorded and parses the FinAppInfo the
        // host put in it as JSON.
        val intent = shadowOf(application).nextStartedActivity
        return gSon.fromJson(intent.getStringExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO), FinAppInfo::class.java)
    }

    /**
     * Checks that the next start carries the host manager's session id and this appId, and that no
     * further start is queued after it.
     */
    private fun assertStartedAgainInThisSession(appId: String) {
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(FinAppClient.finAppManager!!.sessionId, intent.getStringExtra(FinAppBaseActivity.EXTRA_SESSION_ID))
        assertEquals(appId, gSon.fromJson(intent.getStringExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO), FinAppInfo::class.java).appId)
        assertNull(shadowOf(application).peekNextStartedActivity())
    }

    @Test
    fun theHostStartsTheAppletAgainForAnotherSessionAndAfterAnUpdate() {
        // The harness's own manager started the applet: to the host's manager that is another session.
        val harness = AppletApiHarness()
        assertStartedAgainInThisSession(harness.appId)

        // Calling applyUpdate with an empty object must make the host start the applet once more.
        harness.activity.finAppletContainer.finAppletLoader.appletConfig.invoke("applyUpdate", "{}", null)
        harness.idle()
        assertStartedAgainInThisSession(harness.appId)
    }

    @Test
    fun navigateToMiniProgramHasTheHostStartTheOtherApplet() {
        val harness = AppletApiHarness()
        fromTheHostsStore()

        // extraData goes into the started applet's referrerInfo, together with this applet's id as
        // appId.
        val result = harness.call("navigateToMiniProgram", """{"appId":"app2","path":"pages/b","extraData":{"k":1}}""")

        assertEquals("navigateToMiniProgram:ok", result.getString("errMsg"))
        val info = startedAppInfo()
        assertEquals("app2", info.appId)
        assertEquals("pages/b", info.startParams.pageURL)
        // The referrer JSON puts the caller's appId first, then extraData.
        assertEquals("""{"appId":"${harness.appId}","extraData":{"k":1}}""", info.startParams.referrerInfo.toString())
    }

    @Test
    fun navigateBackMiniProgramHasTheHostStartTheReferrerAndMovesToTheBack() {
        val harness = AppletApiHarness()
        fromTheHostsStore()
        // The applet was opened by app0, which its start params name as the referrer.
        FinAppDataSource.getFinAppInfo().startParams = FinAppInfo.StartParams(null, null, null, """{"appId":"app0"}""")

        val result = harness.call("navigateBackMiniProgram", """{"extraData":{"k":2}}""")

        assertEquals("navigateBackMiniProgram:ok", result.getString("errMsg"))
        val info = startedAppInfo()
        assertEquals("app0", info.appId)
        assertEquals("""{"appId":"${harness.appId}","extraData":{"k":2}}""", info.startParams.referrerInfo.toString())
        // Besides starting app0, the calling applet's task is moved to the back.
        assertTrue(shadowOf(harness.activity).isTaskMovedToBack)
    }

    @Test
    fun navigateBackMiniProgramWithoutAReferrerFails() {
        val harness = AppletApiHarness()

        // The harness's own start params name no referrer, so the call fails with this errMsg.
        assertEquals("navigateBackMiniProgram:fail no applet to go back to",
            harness.call("navigateBackMiniProgram").getString("errMsg"))
    }

    @Test
    fun exitMiniProgramClosesTheApplet() {
        val harness = AppletApiHarness()

        assertEquals("exitMiniProgram:ok", harness.call("exitMiniProgram").getString("errMsg"))
        // Exiting is seen through the applet's task moving to the back.
        assertTrue(shadowOf(harness.activity).isTaskMovedToBack)
    }

    @Test
    fun apmReportWithoutPayloadReachesTheHost() {
        val harness = AppletApiHarness()
        fromTheHostsStore()

        val result = harness.call("reportApmMonitor", """{"eventType":"custom","eventName":"open"}""")

        // The call sends no payload field, and the host still accepts the report.
        assertEquals("reportApmMonitor:ok", result.getString("errMsg"))
    }

    @Test
    fun goToMiniProgramHasTheHostStartTheOtherApplet() {
        val harness = AppletApiHarness()
        fromTheHostsStore()

        val result = harness.call("goToMiniProgram", """{"appId":"app3","path":"pages/c"}""")

        assertEquals("goToMiniProgram:ok", result.getString("errMsg"))
        val info = startedAppInfo()
        assertEquals("app3", info.appId)
        assertEquals("pages/c", info.startParams.pageURL)
    }

    @Test
    fun openTypeButtonsAreAnsweredByTheHostsHandler() {
        // The host answers the phone number with {}, refuses the avatar and takes the contact.
        FinAppClient.appletHandler = object : IAppletHandler by DefaultAppletHandler() {
            // Accepts the contact only when its title matches the one the harness sends; every
            // other handler method keeps the default answer.
            override fun contact(json: JSONObject) = json.getString("sendMessageTitle") == "Applet API test"
        }
        val harness = AppletApiHarness()
        // Each button call sends only the method name to buttonOpenTypeEvent.
        fun button(method: String) = harness.call("buttonOpenTypeEvent", """{"method":"$method"}""")

        assertEquals("{}", button("getPhoneNumber").getJSONObject("data").toString())
        // The refused avatar gives the bare fail errMsg, with no reason appended.
        assertEquals("buttonOpenTypeEvent:fail", button("chooseAvatar").getString("errMsg"))
        assertEquals("buttonOpenTypeEvent:ok", button("contact").getString("errMsg"))
    }
}
