/*
 * Drives the host-facing manager against a running store server and the main-process side of the
 * process bridge. setUp writes one applet record, app1, into a temporary folder, starts
 * StoreServer on that folder, starts the licence check with its config, and registers
 * AppletProcessListener on the bridge. tearDown undoes each step and resets the FinAppClient
 * hooks, the transition animation and the process pool, so no test's state reaches the next. Tests
 * read what was started from the application shadow, mark an applet as running with
 * runningAppletProcess, and poll with await where the work finishes later.
 */
package com.syvonix.lib.applet.api.impl

import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.graphics.Bitmap
import android.os.Looper
import android.webkit.CookieManager
import com.syvonix.lib.applet.anim.Anim
import com.syvonix.lib.applet.anim.FadeInAnim
import com.syvonix.lib.applet.anim.setActivityTransitionAnim
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.client.LicenceCheckPassed
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.UsedApplet
import com.syvonix.lib.applet.filestore.FileStoreManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.ipc.FinAppProcessPool
import com.syvonix.lib.applet.ipc.IApiCallback
import com.syvonix.lib.applet.ipc.IBitmapCallback
import com.syvonix.lib.applet.ipc.IFinAppCallback
import com.syvonix.lib.applet.ipc.ProcessBridge
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.main.HostLifecycleRecorder
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletProcessApiManager
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.syvonix.lib.applet.utils.FinAppFileUtil
import com.syvonix.stubs.store.StoreServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/**
 * The host's SDK calls, through the manager FinAppClient hands out. Every test starts behind
 * FinAppClient.init's SDK key check (the licence stand-in refuses every key): it sets what init
 * sets once the check has passed.
 */
@RunWith(RobolectricTestRunner::class)
class AppletApiManagerImplTest {

    /**
     * A new TemporaryFolder is made for each test and deleted after it. The store server serves
     * from its root.
     */
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var server: StoreServer
    /**
     * The base URL returned by server.start(), which tests pass as the applet's api server.
     */
    private lateinit var apiServer: String
    private lateinit var application: Application
    /**
     * A getter, so each use reads whatever manager FinAppClient holds at that moment.
     */
    private val manager get() = FinAppClient.appletApiManager

    /** What a FinCallback receives. */
    private class Answers<T> : FinCallback<T> {
        /**
         * A copy-on-write list, so callbacks on other threads can add entries while the test reads
         * them. Successes are stored as they are and errors as "error <code> <message>", in the
         * order they arrive.
         */
        val results = CopyOnWriteArrayList<Any?>()
        override fun onSuccess(result: T) {
            results.add(result)
        }

        override fun onError(code: Int, error: String?) {
            results.add("error $code $error")
        }

        /**
         * Progress reports are ignored.
         */
        override fun onProgress(status: Int, info: String?) {}
    }

    /**
     * Stands in for the listener an applet process registers with the main process, for the calls
     * that need the applet's page (a running applet under Robolectric has none: no framework runs).
     */
    private class AppletProcessListener : IFinAppCallback.FinAppCallbackStub() {
        /**
         * The bitmap handed to requestBitmap. When it is null, the capture answers with an error.
         */
        var bitmap: Bitmap? = null
        /**
         * The text given back by getWebViewInfo, from which url and userAgent are read.
         */
        var result: String? = null

        /**
         * These members answer fixed values or do nothing, since the tests check none of them.
         */
        override fun moveTaskToFrontIfLoading(appId: String?) = true
        override fun syncApp() {}
        override fun getPid() = 0
        override fun requestBitmap(finAppProcess: FinAppProcess, callback: IBitmapCallback) {
            callback.onBitmap(bitmap)
        }
        override fun callJsFunction(finAppProcess: FinAppProcess, event: String?, param: String?, viewId: Int, callback: IApiCallback) {}
        override fun sendServiceEvent(finAppProcess: FinAppProcess, event: String?, param: String?, viewId: Int, callback: IApiCallback) {}
        override fun getWebViewInfo(finAppProcess: FinAppProcess, callback: IApiCallback) {
            callback.onResult(result)
        }
        override fun invokeInProcess(finAppProcess: FinAppProcess, name: String?, param: String?, callback: IApiCallback) {}
        override fun moveTaskToBack(finAppProcess: FinAppProcess) {}
        override fun navigateBackApp(finAppProcess: FinAppProcess, result: String?) {}
    }

    /**
     * One listener per test instance. setUp registers it and tearDown removes it.
     */
    private val listener = AppletProcessListener()

    @Before
    fun setUp() {
        // Writes app1's info.json under the folder that StoreServer is started on.
        val app = File(folder.root, "applets/app1").apply { mkdirs() }
        File(app, "info.json").writeText("""{"appId":"app1","name":"Demo applet"}""")
        server = StoreServer(folder.root)
        apiServer = server.start()
        application = RuntimeEnvironment.getApplication()
        // Runs after the server has started, because its config is built from apiServer.
        LicenceCheckPassed.start(application, LicenceCheckPassed.config(apiServer))
        ProcessBridge.instance.register(listener)
    }

    @After
    fun tearDown() {
        ProcessBridge.instance.unregister(listener)
        // Tests replace these hooks through the manager. Here the default handler and lifecycle
        // callback are restored, the process-call handler is cleared, and a zero animation is set.
        FinAppClient.appletHandler = DefaultAppletHandler()
        FinAppClient.appletLifecycleCallback = NoOpLifecycleCallback()
        FinAppClient.appletProcessCallHandler = null
        setActivityTransitionAnim(Anim(0, 0, 0, 0))
        // Removes every process a test added, so the next test starts with an empty pool.
        FinAppProcessPool.getFinAppProcesses().forEach { FinAppProcessPool.removeFinAppProcess(it) }
        LicenceCheckPassed.stop()
        server.stop()
    }

    /**
     * Reads the next activity started from the application and decodes its FinAppInfo extra.
     * Returns null when nothing was started. Each read consumes that intent.
     */
    private fun startedAppInfo(): FinAppInfo? {
        val intent = shadowOf(application).nextStartedActivity ?: return null
        return gSon.fromJson(intent.getStringExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO), FinAppInfo::class.java)
    }

    private fun runningAppletProcess(appId: String) {
        val am = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // Makes appId look running. ActivityManager lists a :FinApp0 process with pid 4242, and
        // the pool holds a FinAppProcess with the same pid for appId.
        shadowOf(am).setProcesses(listOf(ActivityManager.RunningAppProcessInfo("${application.packageName}:FinApp0", 4242, null)))
        FinAppProcessPool.addFinAppProcess(FinAppProcess(4242, 1, "AppHome0", appId, "release", "1.0.0", "md5", "store", "1.0.0"))
    }

    /**
     * Polls condition for up to 10 s, idling the main looper and sleeping 10 ms between checks. It
     * also returns when time runs out, leaving the failure to the asserts that follow.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    /**
     * Writes a zip holding one entry with the given text and returns the same file.
     */
    private fun zip(file: File, entry: String, content: String): File {
        ZipOutputStream(file.outputStream()).use {
            it.putNextEntry(ZipEntry(entry))
            it.write(content.toByteArray())
            it.closeEntry()
        }
        return file
    }

    @Test
    fun startAppletWithAParamsMapStartsItsPage() {
        // path and query from the map become the start page URL and the launch params.
        manager.startApplet(application, "app1", mapOf("path" to "pages/list", "query" to "a=1"))

        val info = startedAppInfo()!!
        assertEquals("app1", info.appId)
        assertEquals("pages/list", info.startParams.pageURL)
        assertEquals("a=1", info.startParams.launchParams)
        // No api server is passed, so the started applet carries the one from the licence config
        // set in setUp.
        assertEquals(apiServer, info.finStoreConfig.apiServer)
    }

    @Test
    fun startAppletWithOfflineFilesUnzipsThemAndStarts() {
        // framework-2.1.0.zip unpacks under framework version 2.1.0, as the checks below expect.
        val framework = zip(folder.newFile("framework-2.1.0.zip"), "service.html", "<html/>")
        val applet = zip(folder.newFile("app1.zip"), "app.json", "{}")

        manager.startApplet(application, apiServer, "app1", null, framework.path, applet.path)
        // The start happens some time after the call returns, so the test polls until an intent
        // appears.
        var info: FinAppInfo? = null
        await { info = startedAppInfo(); info != null }

        assertEquals("app1", info!!.appId)
        val storeName = FinAppClient.finAppConfig!!.finStoreConfigs.first().storeName
        assertTrue(File(FinAppFileUtil.getFrameworkDir(application, storeName, "2.1.0"), "service.html").isFile)
        // The applet zip is unpacked under the same store, framework version and appId.
        assertTrue(File(FinAppFileUtil.getSourceDir(application, storeName, "2.1.0", "app1"), "app.json").isFile)
    }

    @Test
    fun startAppletWithMissingOfflineFilesStillStarts() {
        // Zip paths that do not exist do not stop the start.
        manager.startApplet(application, apiServer, "app1", null, "/nonexistent/framework-1.0.0.zip", "/nonexistent/app1.zip")

        assertEquals("app1", startedAppInfo()!!.appId)
    }

    @Test
    fun startEncryptedAppletDecodesItsStartInfo() {
        val json = """{"apiServer":"$apiServer","appId":"app1","type":"trial"}"""
        // The start info is the JSON encoded as plain Base64. Its decoded fields give the appId
        // and the type.
        val info = Base64.getEncoder().encodeToString(json.toByteArray())

        manager.startApplet(application, StartAppletDecryptRequest(info))

        val started = startedAppInfo()!!
        assertEquals("app1", started.appId)
        assertEquals("trial", started.appType)
    }

    @Test
    fun startEncryptedAppletWithUndecodableInfoStartsNothing() {
        // Text that is not Base64, and an empty string, both start no activity.
        manager.startApplet(application, StartAppletDecryptRequest("not base64 !"))
        manager.startApplet(application, StartAppletDecryptRequest(""))

        assertNull(shadowOf(application).nextStartedActivity)
    }

    @Test
    fun startLocalAppletHandsItsFilesToTheAppletActivity() {
        // The zip paths need not exist, because they are only passed on as extras. The password
        // travels the same way.
        manager.startLocalApplet(
            application, "local1", "Local", null, null, null, null,
            "/data/framework.zip", true, "/data/local1.zip", "pwd", false
        )

        val intent = shadowOf(application).nextStartedActivity
        val info = gSon.fromJson(intent.getStringExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO), FinAppInfo::class.java)
        assertEquals("local1", info.appId)
        // A local applet carries LOCAL_FIN_STORE_NAME in its apiServer field.
        assertEquals(FinStoreConfig.LOCAL_FIN_STORE_NAME, info.finStoreConfig.apiServer)
        assertEquals("/data/framework.zip", intent.getStringExtra("frameworkPath"))
        assertEquals("/data/local1.zip", intent.getStringExtra("appletPath"))
        assertEquals("pwd", intent.getStringExtra("appletPassword"))
    }

    /**
     * This host is refused with UnsupportedOperationException.
     */
    @Test(expected = UnsupportedOperationException::class)
    fun startAppletInAssetsIsRefusedToOtherHosts() {
        manager.startAppletInAssets(application, FinAppInfo().apply { appId = "asset1" })
    }

    @Test
    fun appletPathsLieUnderTheStoredAppletsFrameworkVersion() {
        // Stores app1 with framework 2.1.0, the version the path lookups below resolve under.
        FileStoreManager(application).appletStore.saveApplet(FinApplet(id = "app1", apiUrl = apiServer, frameworkVersion = "2.1.0"))
        val storeName = FinAppClient.finAppConfig!!.finStoreConfigs.first().storeName

        val source = manager.getAppletSourcePath(application, "app1")
        val tempFile = manager.getFinFileAbsolutePath(application, "app1", "finfile://tmp_1.png")
        val sourceFile = manager.getFinFileAbsolutePath(application, "app1", "pages/a.png")

        assertEquals(FinAppFileUtil.getSourceDir(application, storeName, "2.1.0", "app1").absolutePath, source)
        assertEquals(File(FinAppFileUtil.getTempDir(application, storeName, "2.1.0", "app1"), "tmp_1.png").absolutePath, tempFile)
        assertEquals(File(source, "pages/a.png").absolutePath, sourceFile)
        // An empty appId, or an applet with no stored record, gives null.
        assertNull(manager.getAppletSourcePath(application, ""))
        assertNull(manager.getAppletTempPath(application, "unknown"))
    }

    @Test
    fun finishAllRunningAppletsEmptiesTheProcessPool() {
        runningAppletProcess("app1")

        manager.finishAllRunningApplets()

        // The running process set up above is taken out of the pool by the finish call.
        assertTrue(FinAppProcessPool.getFinAppProcesses().isEmpty())
    }

    @Test
    fun captureAppletPictureAnswersTheAppletsBitmap() {
        runningAppletProcess("app1")
        listener.bitmap = Bitmap.createBitmap(2, 2, Bitmap.Config.ARGB_8888)
        val answers = Answers<Bitmap>()

        // Three captures in order: with a bitmap, with none, and for app2, which has no process.
        // The answers keep that order.
        manager.captureAppletPicture("app1", answers)
        listener.bitmap = null
        manager.captureAppletPicture("app1", answers)
        manager.captureAppletPicture("app2", answers)

        assertTrue(answers.results[0] is Bitmap)
        // The error codes differ: -1 when the process answers without a bitmap, 0 when no applet
        // process is running.
        assertEquals(listOf("error -1 Capture bitmap failed", "error 0 no applet process"), answers.results.drop(1))
    }

    @Test
    fun sendCustomEventToTheAppletProcessesIsABroadcast() {
        // Sent with no process running, the event goes out as a broadcast.
        manager.sendCustomEvent(application, """{"n":1}""")

        // last picks the newest matching broadcast and skips any others the call may send.
        val intent = shadowOf(application).broadcastIntents.last { it.action == "ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER" }
        assertEquals("onCustomEvent", intent.getStringExtra("event"))
        assertEquals("""{"n":1}""", intent.getStringExtra("params"))
    }

    @Test
    fun currentWebViewUrlAndUserAgentComeFromTheCurrentApplet() {
        runningAppletProcess("app1")
        // Both calls read the same JSON from getWebViewInfo, each taking its own field.
        listener.result = """{"url":"https://example.com/a","userAgent":"UA/1"}"""
        val url = Answers<String?>()
        val userAgent = Answers<String>()

        manager.getCurrentWebViewURL(url)
        manager.getCurrentWebViewUserAgent(userAgent)

        assertEquals(listOf<Any?>("https://example.com/a"), url.results)
        assertEquals(listOf<Any?>("UA/1"), userAgent.results)
    }

    @Test
    fun callInAppletProcessAnswersWithItsHandlersResult() {
        // A running applet answers through the handler set in its process.
        FinAppProcessClient.appletProcessApiManager.setMainProcessCallHandler(object : IAppletProcessApiManager.MainProcessCallHandler {
            override fun onMainProcessCall(name: String, params: String?, callback: FinCallback<String?>?) {
                callback!!.onSuccess("$name $params")
            }
        })
        // The harness is built after the handler is set, and its appId is the one the first call
        // targets.
        val applet = AppletApiHarness()
        val answers = Answers<String?>()

        manager.callInAppletProcess(applet.appId, "refresh", "{}", answers)
        manager.callInAppletProcess("app2", "refresh", "{}", answers)
        // idle() runs the main looper so the applet's answer is delivered before the check.
        applet.idle()

        // app2 has no process, so its call answers with error 0.
        assertEquals(listOf<Any?>("refresh {}", "error 0 no applet process"), answers.results)
    }

    @Test
    fun hooksSetThroughTheManagerAreTheOnesTheRunningAppletReaches() {
        val lifecycle = HostLifecycleRecorder()
        manager.setAppletLifecycleCallback(lifecycle)
        // The default handler refuses the contact button; the host's takes it.
        manager.setAppletHandler(object : IAppletHandler by DefaultAppletHandler() {
            override fun contact(json: JSONObject) = true
        })
        manager.setAppletProcessCallHandler(object : IAppletApiManager.AppletProcessCallHandler {
            override fun onAppletProcessCall(name: String, params: String?, callback: FinCallback<String?>?) {
                callback!!.onSuccess("host $name")
            }
        })
        // The harness is built after the hooks are set, so the applet starts with the host's hooks
        // in place.
        val applet = AppletApiHarness()
        val answers = Answers<String?>()

        // A call from the applet-process side reaches the handler set through the manager above.
        FinAppProcessClient.appletProcessApiManager.callInMainProcess("login", null, answers)

        assertEquals(listOf<Any?>("host login"), answers.results)
        assertEquals("buttonOpenTypeEvent:ok", applet.call("buttonOpenTypeEvent", """{"method":"contact"}""").getString("errMsg"))
        // The recorder's calls are used as the failure message.
        assertTrue(lifecycle.calls.toString(), "onStart ${applet.appId}" in lifecycle.calls)
        // The harness is local to this test, so it is finished here rather than in tearDown.
        applet.finish()
    }

    @Test
    fun theTransitionAnimationSetThroughTheManagerIsTheAppletScreens() {
        manager.setActivityTransitionAnim(FadeInAnim)
        val applet = AppletApiHarness()

        // Moving the task back applies the set animation, whose enter and exit resources are
        // fade_in and fade_out.
        applet.activity.moveTaskToBack(true)

        assertEquals(android.R.anim.fade_in, shadowOf(applet.activity).pendingTransitionEnterAnimationResourceId)
        assertEquals(android.R.anim.fade_out, shadowOf(applet.activity).pendingTransitionExitAnimationResourceId)
        applet.finish()
    }

    @Test
    fun usedAppletsAreTheStoredAppletsMarkedUsed() {
        val stores = FileStoreManager(application)
        stores.appletStore.saveApplet(FinApplet(id = "app1", name = "Demo applet", apiUrl = apiServer))
        stores.appletStore.saveApplet(FinApplet(id = "app2", name = "Other", apiUrl = apiServer))
        // Only app1 gets a used record.
        stores.usedAppletStore.upsert(UsedApplet("app1", 1000L, 1))

        assertEquals(listOf("app1"), manager.getUsedApplets().map { it.id })
        assertTrue(manager.isUsedApplet("app1"))
        // app2 is stored but has no used record, so getUsedApplet gives null.
        assertNull(manager.getUsedApplet("app2"))
        manager.removeUsedApplet("app1")
        assertFalse(manager.isUsedApplet("app1"))
        // getAppletInfo still reads the stored record after the used mark is removed, and appTitle
        // is its name.
        assertEquals("Demo applet", manager.getAppletInfo("app1")!!.appTitle)
    }

    @Test
    fun setCookieIsLocalWithoutAnAppletProcessAndBroadcastWithOne() {
        // With no applet process, the cookie is written straight into this process's
        // CookieManager.
        manager.setCookie(application, "app1", "https://example.com/", "sid=1")
        assertTrue(CookieManager.getInstance().getCookie("https://example.com/").orEmpty().contains("sid=1"))

        runningAppletProcess("app1")
        // Once app1 has a process, the cookie is sent as a broadcast whose action ends with the
        // appId.
        manager.setCookie(application, "app1", "https://example.com/", "sid=2")
        val intent = shadowOf(application).broadcastIntents.last()
        assertEquals("ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.app1", intent.action)
        assertEquals("sid=2", intent.getStringExtra("cookie"))
    }

    @Test
    fun parseWxQrCodeAsksTheStoreForTheApplet() {
        // Records answers the same way Answers does, but for a FinSimpleCallback of
        // ParsedAppletInfo.
        val answers = object : FinSimpleCallback<ParsedAppletInfo>() {
            val results = CopyOnWriteArrayList<Any?>()
            override fun onSuccess(result: ParsedAppletInfo) {
                results.add(result)
            }

            override fun onError(code: Int, error: String?) {
                results.add("error $code $error")
            }
        }

        // The store server is asked about this code URL. The test expects app1, the last path
        // segment, and pages/a, the path query.
        manager.parseAppletInfoFromWXQrCode("https://weixin.example/q/app1?path=pages/a", apiServer, answers)
        // The answer arrives later than the call, so the test polls until one is recorded.
        await { answers.results.isNotEmpty() }

        assertEquals("app1", (answers.results.single() as ParsedAppletInfo).appId)
        assertEquals("pages/a", (answers.results.single() as ParsedAppletInfo).path)
    }
}
