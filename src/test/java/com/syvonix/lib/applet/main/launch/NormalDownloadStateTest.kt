/*
 * Launches store applets the way the host's startApp does and follows them through fetching info,
 * framework and package from a local StoreServer, unzipping, and the error paths. setUp writes
 * remote-app 2.0.0 and framework 1.0.0 into a temporary folder, starts the server, points the SDK
 * at it, installs the lifecycle recorder and registers the host's AIDL binding in Robolectric's
 * single process. Background downloads hand results back on the main looper, so each launch idles
 * it until the loader has a page manager or an error.
 */
package com.syvonix.lib.applet.main.launch

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppManager
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.filestore.FileStoreManager
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.HostLifecycleRecorder
import com.syvonix.stubs.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.time.Duration

/** A store applet launched in its activity: info, framework and package from the store server. */
@RunWith(RobolectricTestRunner::class)
class NormalDownloadStateTest {

    @get:Rule
    val folder = TemporaryFolder()

    private val application = RuntimeEnvironment.getApplication()
    private val host = HostLifecycleRecorder()
    private lateinit var server: StoreServer

    @Before
    fun setUp() {
        StoreFixture.applet(folder.root, "remote-app", version = "2.0.0")
        StoreFixture.framework(folder.root, "1.0.0")
        server = StoreServer(folder.root)
        // FinAppClient.init refuses every SDK key; the launch starts behind it, with what init sets.
        StoreFixture.pointAt(server.start())
        host.install()
        // The activity binds this action in the host package, so the service's binder is
        // registered for that intent.
        val service = Robolectric.buildService(FinAppAIDLService::class.java).create().get()
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            Intent("${application.packageName}.action.APP_AIDL_SERVER").setPackage(application.packageName),
            ComponentName(application, FinAppAIDLService::class.java), service.onBind(null))
    }

    @After
    fun tearDown() {
        host.uninstall()
        server.stop()
    }

    /** Idles the main looper until done holds (background downloads hand over on it). */
    private fun idleUntil(done: () -> Boolean) {
        // Waits at most 10 seconds; the assert below then fails the test if done never held.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("launch did not settle", done())
    }

    /** Starts appId as the host's startApp does and waits until the applet is loaded or has failed. */
    private fun launch(appId: String): FinAppHomeActivity {
        // startApp only sends the launch intent; the test takes it from the shadow and builds the
        // activity itself.
        FinAppManager(application, StoreFixture.appConfig()).startApp(application, appId)
        val intent = shadowOf(application).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val slot = Class.forName(intent.component!!.className) as Class<FinAppHomeActivity>
        val activity = Robolectric.buildActivity(slot, intent).setup().get()
        val container = activity.finAppletContainer
        // Either outcome settles the launch; each test then checks which one it got.
        idleUntil { container.finAppletLoader.startupManager.isError() || container.getPageManager() != null }
        return activity
    }

    @Test
    fun aStoreAppletIsFetchedDownloadedAndUnzipped() {
        val activity = launch("remote-app")
        val container = activity.finAppletContainer
        val service = File(container.mAppConfig.getMiniAppSourcePath(activity), "app-service.js")
        // The page manager can exist before app-service.js is unzipped, so the test waits again
        // for the file.
        idleUntil { service.isFile }

        assertFalse(container.finAppletLoader.startupManager.isError())
        // Version and title come from the store's info, the framework version from its framework
        // entry.
        assertEquals("2.0.0", container.mFinAppInfo.appVersion)
        assertEquals("Demo remote-app", container.mFinAppInfo.appTitle)
        assertEquals("1.0.0", container.mFinAppInfo.frameworkVersion)
        assertEquals("App({})", service.readText())
    }

    @Test
    fun anUnknownAppIdShowsTheStoreError() {
        val activity = launch("no-such-app")
        val container = activity.finAppletContainer

        assertTrue(container.finAppletLoader.startupManager.isError())
        assertEquals(View.VISIBLE, container.loadingPage.failureLayout.visibility)
        assertTrue(host.calls.toString(), host.calls.any { it.startsWith("onFailure no-such-app") })
    }

    @Test
    fun aMissingFrameworkShowsTheError() {
        // Without the framework folder the framework download fails and the launch errors.
        File(folder.root, "framework").deleteRecursively()

        val activity = launch("remote-app")
        val container = activity.finAppletContainer

        assertTrue(container.finAppletLoader.startupManager.isError())
        assertEquals(View.VISIBLE, container.loadingPage.failureLayout.visibility)
        assertTrue(host.calls.toString(), host.calls.any { it.startsWith("onFailure remote-app") })
    }

    /**
     * Reads the certificates stored for org1; an empty list when none are stored.
     */
    private fun storedCrts() = FileStoreManager(application).getDomainStore("org1").getAll().orEmpty()

    @Test
    fun anAppletWithoutCertificatesClearsItsOrganisationsStoredOnes() {
        // A seeded certificate that a launch of an applet without needCrt must clear.
        FileStoreManager(application).getDomainStore("org1").saveAll(listOf(DomainCrt("org1", "a.example", "crt")))

        launch("remote-app")

        assertEquals(emptyList<DomainCrt>(), storedCrts())
    }

    @Test
    fun anAppletThatNeedsCertificatesKeepsThemWhenTheAnswerIsRefused() {
        val info = File(folder.root, "applets/remote-app/info.json")
        // Puts needCrt:true as the first key of the applet's info.json.
        info.writeText(info.readText().replaceFirst("{", """{"needCrt":true,"""))
        FileStoreManager(application).getDomainStore("org1").saveAll(listOf(DomainCrt("org1", "a.example", "crt")))

        launch("remote-app")

        // The licence stand-in refuses to decode the store's answer, so nothing is replaced.
        assertEquals(listOf("a.example"), storedCrts().map { it.domain })
    }

    @Test
    fun aStoredAppletOpensAtOnceAndThenTakesTheStoresNewerVersion() {
        // StoreManager keeps the first application it is given for the process; each test here
        // has its own application and files, as a fresh process would.
        StoreManager::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
        StoreFixture.applet(folder.root, "pkg-app", version = "1.0.0")
        // Gives pkg-app a package zip holding app-service.js.
        StoreFixture.zip(File(folder.root, "applets/pkg-app/packages/__APP__.zip"), mapOf("app-service.js" to "App({})"))
        val activity = launch("pkg-app")
        // Each store reads the files afresh; the launcher writes through its own.
        fun stored() = FileStoreManager(application).appletStore.getApplet("pkg-app")
        // Waits until the launch has written the stored record with its framework version.
        idleUntil { stored()?.frameworkVersion != null }
        // The store now offers 2.0.0 while the stored record still says 1.0.0.
        StoreFixture.applet(folder.root, "pkg-app", version = "2.0.0")
        val loader = activity.finAppletContainer.finAppletLoader

        // A release launch always downloads afresh; a development one opens the stored record.
        loader.launchApplet(FinAppInfo().apply {
            appId = "pkg-app"
            appType = "development"
            finStoreConfig = StoreFixture.appConfig().finStoreConfigs[0]
        })

        // The loader sits in the update check while still showing stored version 1.0.0.
        assertEquals("AppletUpdateChecker", loader.startupManager.state.name)
        assertEquals("1.0.0", activity.finAppletContainer.mFinAppInfo.appVersion)
        // The store is asked half a second after the stored version has been shown.
        val end = System.currentTimeMillis() + 10_000
        while (stored()?.version != "2.0.0" && System.currentTimeMillis() < end) {
            // Each idleFor moves the main looper clock 100 ms on, so the half-second delayed store
            // request runs after about five rounds.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
        assertEquals("2.0.0", stored()?.version)
    }
}
