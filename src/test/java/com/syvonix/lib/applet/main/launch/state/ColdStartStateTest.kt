/*
 * Robolectric tests of how the applet home activity starts cold. Each test builds the activity
 * either through AppletApiHarness or from an intent made by launchIntent. It then checks the
 * container, the loading page and the calls the host recorder saw. Tests match those calls as
 * strings that carry the appId. Tests that use launchIntent build FinAppHomeActivity themselves,
 * so the intent must be made and the AIDL service registered before the activity is created.
 */
package com.syvonix.lib.applet.main.launch.state

import android.app.AlertDialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppManager
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.HostLifecycleRecorder
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.appletloadinglayout.FinAppletDefaultLoadingPage
import com.syvonix.uniplugins_mopsdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class ColdStartStateTest {

    private val application = RuntimeEnvironment.getApplication()
    /**
     * Holds the host callbacks as strings such as "onCreate <appId>" or "onFailure <appId>
     * <message>", and the tests look these up in host.calls.
     */
    private val host = HostLifecycleRecorder()

    @Before
    fun setUp() {
        // JUnit makes a new test instance for each test, so each test gets a new recorder; install
        // here pairs with uninstall in tearDown.
        host.install()
    }

    @After
    fun tearDown() {
        host.uninstall()
    }

    /** The launch intent FinAppManager.startLocalApplet puts together (behind the licence check). */
    private fun launchIntent(appId: String): Intent {
        // The manager gets a config with a single local store config, which is enough for
        // startLocalApplet to build its intent.
        val config = FinAppConfig.Builder()
            .setFinStoreConfigs(listOf(FinStoreConfig("", "", "http://127.0.0.1", "", "", "", "MD5")))
            .build()
        val info = FinAppInfo().apply {
            this.appId = appId
            appType = "release"
            frameworkVersion = "1.0.0"
            appPath = "${application.cacheDir}/$appId.zip"
        }
        // startLocalApplet starts the home activity through Robolectric, and the started intent is
        // read back at the end of this helper.
        FinAppManager(application, config).startLocalApplet(application, info, null, null, "", false, null, null, null)
        val service = Robolectric.buildService(FinAppAIDLService::class.java).create().get()
        // After this, any bindService call with the server action and this package gets
        // FinAppAIDLService's binder in-process, so the activity built from the returned intent
        // can bind.
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            Intent("${application.packageName}.action.APP_AIDL_SERVER").setPackage(application.packageName),
            ComponentName(application, FinAppAIDLService::class.java), service.onBind(null))
        // nextStartedActivity hands back the intent that startLocalApplet started and takes it off
        // Robolectric's queue.
        return shadowOf(application).nextStartedActivity
    }

    @Test
    fun coldStartLaysOutTheAppletAndTellsTheHost() {
        val harness = AppletApiHarness(appId = "cold-app")
        val container = harness.activity.finAppletContainer

        assertEquals("cold-app", container.mFinAppInfo.appId)
        assertNotNull(container.getPageManager())
        assertNotNull(container.loadingPage)
        // Passing host.calls.toString() as the message shows every recorded call if the entry is
        // missing.
        assertTrue(host.calls.toString(), "onCreate cold-app" in host.calls)
        harness.finish()
    }

    /** A host's own loading page, named in its UI config. */
    class HostLoadingPage(context: Context) : FinAppletDefaultLoadingPage(context)

    @Test
    fun theHostsLoadingPageIsShownWhileLoading() {
        /**
         * The trailing block adjusts the harness config before launch, here naming HostLoadingPage
         * as the loading layout class.
         */
        val harness = AppletApiHarness(appId = "loading-app") {
            setUiConfig(FinAppConfig.UIConfig().apply { setLoadingLayoutCls(HostLoadingPage::class.java) })
        }

        val page = harness.activity.finAppletContainer.loadingPage
        assertTrue(page is HostLoadingPage)
        /**
         * The loading page must be attached directly under the activity's root view, not just
         * created.
         */
        assertSame(harness.activity.findViewById<View>(R.id.root), page.parent)
        harness.finish()
    }

    @Test
    fun aLaunchWithoutAppletInfoFinishesTheActivity() {
        // Dropping the finAppInfo extra leaves the activity with no applet to open.
        val intent = launchIntent("no-info").apply { removeExtra("finAppInfo") }

        // Only create() runs, and by then the activity is already finishing, before any host
        // onCreate is recorded.
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).create().get()

        assertTrue(activity.isFinishing)
        assertFalse(host.calls.any { it.startsWith("onCreate") })
    }

    @Test
    fun anErrorInTheIntentShowsTheFailurePageAndReportsIt() {
        val intent = launchIntent("err-app").putExtra("error", Error("Launch failed", "No network"))

        // setup() drives the activity to resumed, and idling then runs the work posted to the main
        // looper, such as the failure report.
        val activity = Robolectric.buildActivity(FinAppHomeActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idle()

        val container = activity.finAppletContainer
        assertTrue(container.finAppletLoader.startupManager.isError())
        assertEquals(View.VISIBLE, container.loadingPage.failureLayout.visibility)
        assertEquals(View.GONE, container.loadingPage.loadingLayout.visibility)
        // The host's failure entry carries the appId and the Error's second argument, not its
        // first.
        assertTrue(host.calls.toString(), "onFailure err-app No network" in host.calls)
    }

    @Test
    fun aSessionTheHostDoesNotKnowAsksToCloseTheApplet() {
        // The host's FinAppManager (which init would have built) is not the one that started the
        // applet, so the session ids differ.
        AppletApiHarness(appId = "session-app") {
            // With the applet bound to the main process and a kill notice set, the session
            // mismatch ends in an alert whose message is that notice.
            setBindAppletWithMainProcess(true)
            setKillAppletProcessNotice("Host closed")
        }

        // The latest alert dialog may be null, hence the nullable cast before assertNotNull and
        // the later non-null assertion.
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
        assertNotNull(dialog)
        assertEquals("Host closed", shadowOf(dialog).message.toString())
        assertTrue(dialog!!.isShowing)
    }
}
