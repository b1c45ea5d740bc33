/*
 * Robolectric tests that call MopSdkModule as a uni-app host would and check the results. Each
 * test binds a new module to a freshly set-up activity and points it at a store server that serves
 * one applet, "app1", from a temporary folder. JsCallback objects record what each call answers.
 * Assertions look at those answers, the next started activity, or the SDK's shared objects:
 * FinAppClient, FinAppProcessPool, ProcessBridge and FileStoreManager. Because initialize ends in
 * onFail, tests that need a working SDK call passLicenceCheck instead. tearDown clears the shared
 * licence jobs, process pool and server so that no test sees the state left by another.
 */
package com.syvonix.uniplugins_mopsdk

import android.app.Activity
import android.app.ActivityManager
import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.Message
import android.os.Messenger
import com.alibaba.fastjson.JSONArray
import com.alibaba.fastjson.JSONObject
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.api.impl.DefaultAppletHandler
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.LicenceCheckPassed
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.filestore.FileStoreManager
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.ipc.FinAppProcessPool
import com.syvonix.lib.applet.ipc.IApiCallback
import com.syvonix.lib.applet.ipc.IBitmapCallback
import com.syvonix.lib.applet.ipc.IFinAppCallback
import com.syvonix.lib.applet.ipc.ProcessBridge
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.remote.ExtensionApiService
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.stubs.store.StoreServer
import io.dcloud.feature.uniapp.bridge.UniJSCallback
import io.dcloud.feature.uniapp.common.UniSDKInstance
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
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
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class MopSdkModuleTest {

    /**
     * A new folder is made for each test and deleted after it; its root is the directory the store
     * server serves applets from.
     */
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * All four are set in setUp before each test runs.
     */
    private lateinit var server: StoreServer
    private lateinit var apiServer: String
    private lateinit var application: Application
    private lateinit var module: MopSdkModule

    /** What the uni-app host hands a module method for a JS function argument. */
    private class JsCallback : UniJSCallback {
        /**
         * A copy-on-write list, so answers added on another thread while await polls the list need
         * no locking.
         */
        val answers = CopyOnWriteArrayList<Any?>()
        /**
         * Set when any answer came through invokeAndKeepAlive, the uni-app call that keeps a JS
         * callback usable for later answers; the hook and extension tests assert it.
         */
        var keptAlive = false

        override fun invoke(data: Any?) {
            answers.add(data)
        }

        override fun invokeAndKeepAlive(data: Any?) {
            keptAlive = true
            answers.add(data)
        }
    }

    @Before
    fun setUp() {
        val app = File(folder.root, "applets/app1").apply { mkdirs() }
        // The store server serves this applet; "Demo applet" is the name the search and
        // current-applet tests expect, and "Org" comes back as organName.
        File(app, "info.json").writeText("""{"appId":"app1","name":"Demo applet","groupName":"Org"}""")
        server = StoreServer(folder.root)
        // start returns the server's base URL, which every test hands to the module as apiServer.
        apiServer = server.start()
        application = RuntimeEnvironment.getApplication()
        // setup() takes the activity through create, start and resume, so the UniSDKInstance gets
        // a live page as the host would provide it.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        module = MopSdkModule()
        module.setUniSDKInstance(UniSDKInstance(activity))
    }

    @After
    fun tearDown() {
        // The licence jobs, the process pool and the server outlive a single test unless stopped
        // here, so a process left by one test would answer closeApplet or callJS in the next.
        LicenceCheckPassed.stop()
        FinAppProcessPool.getFinAppProcesses().forEach { FinAppProcessPool.removeFinAppProcess(it) }
        server.stop()
    }

    /**
     * Passes only the store URL, key and secret, and returns (onSuccess, onFail) for the test to
     * inspect; the tests read the answer right after the call, with no await.
     */
    private fun initialize(): Pair<JsCallback, JsCallback> {
        val onSuccess = JsCallback()
        val onFail = JsCallback()
        val options = JSONObject()
        options["apiServer"] = apiServer
        options["sdkKey"] = "sdk-key"
        options["sdkSecret"] = "sdk-secret"
        module.initialize(options, onSuccess, onFail)
        return onSuccess to onFail
    }

    /** The jobs behind FinAppClient.init start here, as if its SDK key check had passed. */
    private fun passLicenceCheck() {
        // Starts the init jobs with a config built from this test's apiServer, so openApplet and
        // search resolve against the local store.
        LicenceCheckPassed.start(application, LicenceCheckPassed.config(apiServer))
    }

    /**
     * Returns once any of the callbacks holds an answer, or silently after 10 seconds, leaving the
     * assertions that follow to report the timeout. Each round idles the main looper so that work
     * posted from other threads runs, then sleeps 10 ms. With (onSuccess, onFail), an answer on
     * either one ends the wait.
     */
    private fun await(vararg callbacks: JsCallback) {
        val end = System.currentTimeMillis() + 10_000
        while (callbacks.all { it.answers.isEmpty() } && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    private fun startedAppInfo(): FinAppInfo? {
        // Robolectric removes the intent from its queue when it is read, so a second call gives
        // the next started activity or null.
        val intent = shadowOf(application).nextStartedActivity ?: return null
        // The applet's launch data travels in the intent as a JSON string and is decoded with the
        // SDK's gSon.
        return gSon.fromJson(intent.getStringExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO), FinAppInfo::class.java)
    }

    /** An applet process as the pool holds it once the process registered, with a running pid. */
    private fun runningAppletProcess(appId: String, pid: Int): FinAppProcess {
        val am = application.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The shadow ActivityManager must list a process named after the package with ":FinApp0"
        // and this pid for the applet to count as running.
        val info = ActivityManager.RunningAppProcessInfo("${application.packageName}:FinApp0", pid, null)
        shadowOf(am).setProcesses(listOf(info))
        // Across the tests only the pid and the appId vary; the tests look the process up by
        // appId.
        val process = FinAppProcess(pid, 1, "AppHome0", appId, "release", "1.0.0", "md5", "store", "1.0.0")
        FinAppProcessPool.addFinAppProcess(process)
        return process
    }

    /**
     * Stands in for the listener an applet process registers with the main process, for the calls
     * that reach the applet's service layer or page (under Robolectric no framework runs them).
     */
    private open class AppletProcessListener : IFinAppCallback.FinAppCallbackStub() {
        /**
         * One line per call with its arguments, in call order, compared whole against expected
         * strings.
         */
        val calls = CopyOnWriteArrayList<String>()
        /**
         * When set, callJsFunction hands its callback to this, so a test can answer as the page
         * would; left null, the call gets no answer.
         */
        var answer: ((IApiCallback) -> Unit)? = null

        override fun moveTaskToFrontIfLoading(appId: String?) = true
        override fun syncApp() {}
        override fun getPid() = 0
        override fun requestBitmap(finAppProcess: FinAppProcess, callback: IBitmapCallback) {}
        override fun callJsFunction(finAppProcess: FinAppProcess, event: String?, param: String?, viewId: Int, callback: IApiCallback) {
            calls.add("callJsFunction ${finAppProcess.appId} $event $param $viewId")
            answer?.invoke(callback)
        }
        override fun sendServiceEvent(finAppProcess: FinAppProcess, event: String?, param: String?, viewId: Int, callback: IApiCallback) {
            calls.add("sendServiceEvent ${finAppProcess.appId} $event $param $viewId")
        }
        override fun getWebViewInfo(finAppProcess: FinAppProcess, callback: IApiCallback) {}
        override fun invokeInProcess(finAppProcess: FinAppProcess, name: String?, param: String?, callback: IApiCallback) {}
        override fun moveTaskToBack(finAppProcess: FinAppProcess) {}
        override fun navigateBackApp(finAppProcess: FinAppProcess, result: String?) {}
    }

    @Test
    fun initializeEndsInOnFailBecauseTheLicenceRefusesTheSdkKey() {
        val (onSuccess, onFail) = initialize()

        assertTrue(onSuccess.answers.isEmpty())
        // single() also fails if onFail answered more than once or not at all.
        val answer = onFail.answers.single() as JSONObject
        assertEquals(-1, answer["code"])
        assertEquals("SDK key invalid", answer["msg"])
        assertFalse(FinAppClient.initSuccess)
        // The host handler is installed whatever init answers.
        assertFalse(FinAppClient.appletHandler is DefaultAppletHandler)
    }

    @Test
    fun initializeWithUnreadableOptionsFailsOnce() {
        val onFail = JsCallback()

        // Giving uiConfig as a string is what makes these options unreadable. The list comparison
        // checks that onFail fires exactly once with code "fail", a string, unlike the -1 of the
        // licence refusal.
        module.initialize(JSONObject.parseObject("""{"apiServer":"$apiServer","uiConfig":"dark"}"""), JsCallback(), onFail)

        assertEquals(listOf<Any?>("fail"), onFail.answers.map { (it as JSONObject)["code"] })
    }

    @Test
    fun grayReleaseRulesReachTheSdkThroughTheHandler() {
        initialize()
        val onSuccess = JsCallback()
        module.setGrayAppletVersionConfigs(JSONArray.parseArray("""[{"key":"userId","value":"u1"}]"""), onSuccess, JsCallback())

        // This setter answers with the plain string "success", while setUserInfo answers with an
        // object whose code is "success".
        assertEquals("success", onSuccess.answers.single())
        val configs = FinAppClient.appletHandler.getGrayAppletVersionConfigs("app1")!!
        assertEquals("userId", configs.single().key)
        assertEquals("u1", configs.single().value)
    }

    @Test
    fun userInfoIsServedToApplets() {
        initialize()
        val onSuccess = JsCallback()
        module.setUserInfo(JSONObject.parseObject("""{"nickName":"Ann","avatarUrl":"a.png"}"""), onSuccess, JsCallback())

        assertEquals("success", (onSuccess.answers.single() as JSONObject)["code"])
        // The applet-side operateWXData call with api_name webapi_getuserinfo should return, under
        // data.userInfo, the user info the host just set.
        val result = AppletApiHarness().call("operateWXData", """{"data":{"api_name":"webapi_getuserinfo"}}""")
        val userInfo = result.getJSONObject("data").getJSONObject("userInfo")
        assertEquals("Ann", userInfo.getString("nickName"))
        assertEquals("a.png", userInfo.getString("avatarUrl"))
    }

    @Test
    fun closeButtonAvatarAndPhoneNumberHooksCallTheirJsCallbacks() {
        initialize()
        val onClose = JsCallback()
        val onAvatar = JsCallback()
        val onPhone = JsCallback()
        module.setNavigationBarCloseButtonClicked(onClose)
        module.setChooseAvatar(onAvatar)
        module.setGetPhoneNumber(onPhone)
        val applet = AppletApiHarness()

        // Taps the applet's close button, then fires the open-type button events for choosing an
        // avatar and getting the phone number.
        applet.activity.finAppletContainer.onCloseButtonClicked()
        for (method in listOf("chooseAvatar", "getPhoneNumber")) {
            applet.apiManager.invokeAsync(Event("buttonOpenTypeEvent", """{"method":"$method"}""", method), applet.bridge)
        }

        // The close hook receives the applet's id, and the two button hooks receive null. All
        // three come through invokeAndKeepAlive.
        assertEquals(listOf<Any?>(applet.appId), onClose.answers)
        assertEquals(listOf<Any?>(null), onAvatar.answers)
        assertEquals(listOf<Any?>(null), onPhone.answers)
        assertTrue(onClose.keptAlive && onAvatar.keptAlive && onPhone.keptAlive)
    }

    @Test
    fun registeredMoreMenuItemsAreShownAndTheirClickReachesJs() {
        initialize()
        val onClick = JsCallback()
        module.setRegisteredMoreMenuItems(
            JSONArray.parseArray("""[{"id":"share2","title":"Share","image":"","icon":0,"type":"COMMON","isEnable":true}]"""), onClick
        )
        val handler = FinAppClient.appletHandler

        assertEquals("share2", handler.getRegisteredMoreMenuItems("app1")!!.single().id)
        val applet = AppletApiHarness()
        // An applet call of menuButtonList with that menuId plays the click. Its answer carries
        // appId, path and menuItemId, with appInfo as a JSON string that is parsed here with
        // org.json.
        applet.call("menuButtonList", """{"menuId":"share2","path":"pages/index","imageUrl":"https://example.com/a.png"}""")
        val click = onClick.answers.single() as JSONObject
        assertEquals(applet.appId, click["appId"])
        assertEquals("pages/index", click["path"])
        assertEquals("share2", click["menuItemId"])
        assertEquals(applet.appId, org.json.JSONObject(click["appInfo"] as String).getString("appId"))
    }

    @Test
    fun appletLifecycleEventsReachTheirJsCallbacks() {
        // Eight callbacks in parameter order. Index 1 gets the failure and indexes 2 to 7 get the
        // lifecycle steps listed below. Index 0 is expected to stay silent. No initialize is
        // needed first.
        val callbacks = List(8) { JsCallback() }
        module.setAppletLifecycleCallback(
            callbacks[0], callbacks[1], callbacks[2], callbacks[3],
            callbacks[4], callbacks[5], callbacks[6], callbacks[7]
        )

        val applet = AppletApiHarness()
        // finish takes the harness applet through its remaining lifecycle steps.
        applet.finish()
        // Calls the SDK's lifecycle callback directly, as a failed download would. The reason
        // reaches JS under the key "code".
        FinAppClient.appletLifecycleCallback.onFailure("app1", "download failed")

        // onCreate, onStart, onResume, onPause, onStop, onDestroy, as the applet reports them
        callbacks.drop(2).forEach { assertEquals(applet.appId, (it.answers.single() as JSONObject)["appId"]) }
        val failure = callbacks[1].answers.single() as JSONObject
        assertEquals("app1", failure["appId"])
        assertEquals("download failed", failure["code"])
        assertTrue(callbacks[0].answers.isEmpty())
    }

    @Test
    fun openAppletStartsTheAppletActivityWithItsStartParams() {
        passLicenceCheck()

        // The start params and the sequence 3 must come through unchanged in the launch data.
        module.openApplet(apiServer, "app1", JSONObject.parseObject("""{"pageURL":"pages/detail"}"""), 3)

        val intent = shadowOf(application).nextStartedActivity
        // Only the class name's prefix is checked, so the number of the AppHome class that gets
        // picked can vary.
        assertTrue(intent.component!!.className.startsWith(FinAppBaseActivity::class.java.`package`!!.name + ".FinAppHomeActivity\$AppHome"))
        val info = gSon.fromJson(intent.getStringExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO), FinAppInfo::class.java)
        assertEquals("app1", info.appId)
        assertEquals(3, info.sequence)
        assertEquals("pages/detail", info.startParams.pageURL)
        assertEquals(apiServer, info.finStoreConfig.apiServer)
    }

    @Test
    fun openAppletOnAServerWithoutAStoreStartsNothing() {
        passLicenceCheck()

        // A host under .invalid never resolves, and it matches no store config that
        // passLicenceCheck set up, so no activity may start.
        module.openApplet("https://other-store.invalid", "app1", null, null)

        assertNull(shadowOf(application).nextStartedActivity)
    }

    @Test
    fun currentAppletIsTheOneLastOpenedWithItsStoredInfo() {
        passLicenceCheck()
        // The stored record gives currentApplet the name it reports as appTitle.
        FileStoreManager(application).appletStore.saveApplet(FinApplet(id = "app1", name = "Demo applet", apiUrl = apiServer))

        module.openApplet(apiServer, "app1", null, null)

        assertEquals("app1", module.currentAppletId())
        val current = module.currentApplet()
        assertEquals("app1", current.getString("appId"))
        assertEquals("Demo applet", current.getString("appTitle"))
    }

    @Test
    fun openAppletByQrcodeAsksTheStoreAndStartsTheApplet() {
        passLicenceCheck()
        val onSuccess = JsCallback()
        val onFail = JsCallback()

        // The QR link has the form apiServer/mop/qr/<appId>. The answer comes later, hence the
        // await.
        module.openAppletByQrcode("$apiServer/mop/qr/app1", onSuccess, onFail, JsCallback())
        await(onSuccess, onFail)

        // The fail answers serve as the assertion message, so a failure shows what the store
        // replied.
        assertTrue(onFail.answers.toString(), onFail.answers.isEmpty())
        // Only the presence of a "code" key is checked in the success answer.
        assertTrue((onSuccess.answers.single() as JSONObject).containsKey("code"))
        assertEquals("app1", startedAppInfo()!!.appId)
    }

    @Test
    fun openAppletByQrcodeOfAnAppletUnknownToTheStoreFails() {
        passLicenceCheck()
        val onSuccess = JsCallback()
        val onFail = JsCallback()

        module.openAppletByQrcode("$apiServer/mop/qr/nosuchapp", onSuccess, onFail, JsCallback())
        await(onSuccess, onFail)

        assertTrue(onSuccess.answers.isEmpty())
        assertNotNull((onFail.answers.single() as JSONObject)["message"])
        assertNull(shadowOf(application).nextStartedActivity)
    }

    @Test
    fun openAppletByQrcodeThatIsNoLinkFails() {
        passLicenceCheck()
        val onFail = JsCallback()

        // A bare id is not a link, so onFail answers with code -1 at once, with no await needed.
        module.openAppletByQrcode("app1", JsCallback(), onFail, JsCallback())

        assertEquals(-1, (onFail.answers.single() as JSONObject)["code"])
    }

    @Test
    fun searchAppletsAnswersTheStoreMatches() {
        passLicenceCheck()
        val onSuccess = JsCallback()
        val onFail = JsCallback()

        // The method name is spelled as the module declares it. The text "demo" is expected to
        // find "Demo applet".
        module.seachApplets(JSONObject.parseObject("""{"apiServer":"$apiServer","text":"demo"}"""), onSuccess, onFail, JsCallback())
        await(onSuccess, onFail)

        assertTrue(onFail.answers.toString(), onFail.answers.isEmpty())
        // The success answer is the SDK's SearchAppletResponse object itself, not JSON.
        val found = onSuccess.answers.single() as SearchAppletResponse
        assertEquals(1, found.total)
        assertEquals("app1", found.list!!.single().appId)
        assertEquals("Org", found.list!!.single().organName)
    }

    @Test
    fun closeAppletEndsOnlyThatAppletsProcess() {
        passLicenceCheck()
        val applet = AppletApiHarness()

        // app2 has no process, so closing it must leave app1's process in the pool.
        module.closeApplet("app2")
        assertNotNull(FinAppProcessPool.getFinAppProcess(applet.appId))
        module.closeApplet(applet.appId)
        assertNull(FinAppProcessPool.getFinAppProcess(applet.appId))
    }

    @Test
    fun clearAppletsDeletesTheStoredApplets() {
        passLicenceCheck()
        FileStoreManager(application).appletStore.saveApplet(FinApplet(id = "app1", name = "Demo applet", apiUrl = apiServer))

        module.clearApplets()

        assertNull(FileStoreManager(application).appletStore.getApplet("app1"))
    }

    @Test
    fun sendCustomEventReachesTheAppletsServiceAsOnCustomEvent() {
        passLicenceCheck()
        // Without a running process for app1, the module fails as in
        // callJsWithoutARunningAppletFails. The listener takes the place of the applet process on
        // the shared bridge and is unregistered in finally so later tests do not see it.
        runningAppletProcess("app1", 4242)
        val listener = AppletProcessListener()
        ProcessBridge.instance.register(listener)
        try {
            module.sendCustomEvent("app1", JSONObject.parseObject("""{"n":1}"""))

            // The custom event reaches the applet's service as onCustomEvent, with the data
            // serialized to JSON and view id 0.
            assertEquals(listOf("sendServiceEvent app1 onCustomEvent {\"n\":1} 0"), listener.calls)
        } finally {
            ProcessBridge.instance.unregister(listener)
        }
    }

    @Test
    fun callJsAnswersWithTheResultOfThePageFunction() {
        passLicenceCheck()
        runningAppletProcess("app1", 4242)
        // The page answers "42". The module should pass it to onSuccess as {"code":"42"}, and the
        // view id 7 should pass through as the last argument of the call.
        val listener = AppletProcessListener().apply { answer = { it.onResult("42") } }
        ProcessBridge.instance.register(listener)
        val onSuccess = JsCallback()
        try {
            module.callJS("app1", "sum", 7, JSONObject.parseObject("""{"a":40}"""), onSuccess, JsCallback(), JsCallback())

            assertEquals(listOf("callJsFunction app1 sum {\"a\":40} 7"), listener.calls)
            assertEquals("42", (onSuccess.answers.single() as JSONObject)["code"])
        } finally {
            ProcessBridge.instance.unregister(listener)
        }
    }

    @Test
    fun callJsWithoutARunningAppletFails() {
        passLicenceCheck()
        val onFail = JsCallback()

        // No applet process is registered, so onFail answers at once with the integer code 0.
        module.callJS("app1", "sum", 7, JSONObject(), JsCallback(), onFail, JsCallback())

        assertEquals(0, (onFail.answers.single() as JSONObject)["code"])
    }

    /** Sends an applet's call of an extension API to the host's ExtensionApiService; returns its reply. */
    private fun callExtensionApi(event: String, params: String): () -> Message? {
        // Builds the service, binds a Messenger to it and sends MSG_INVOKE with arg1 9. The reply
        // must echo 9 in its arg1.
        val service = Robolectric.buildService(ExtensionApiService::class.java).create().get()
        val messenger = Messenger(service.onBind(null))
        var reply: Message? = null
        val replyTo = Messenger(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // Android recycles a Message after handleMessage returns, so a copy is kept.
                reply = Message.obtain(msg)
            }
        })
        val message = Message.obtain(null, WebApisManager.MSG_INVOKE, 9, 0)
        message.data = Bundle().apply {
            putString(WebApisManager.KEY_EVENT, event)
            putString(WebApisManager.KEY_PARAMS, params)
        }
        message.replyTo = replyTo
        messenger.send(message)
        // Delivers the request to the service, so the JS handler has already been called when this
        // function returns.
        shadowOf(Looper.getMainLooper()).idle()
        // Each call idles again to deliver any reply posted since the last one, then returns the
        // latest reply, or null if none has come yet.
        return { shadowOf(Looper.getMainLooper()).idle(); reply }
    }

    @Test
    fun extensionApiCallReachesJsAndJsAnswersTheApplet() {
        val handler = JsCallback()
        module.registerExtensionApi("hostLogin", handler)

        val reply = callExtensionApi("hostLogin", """{"user":"u1"}""")
        // The handler gets the event name, the params as an org.json object, and a uuid that
        // identifies this pending call.
        val call = handler.answers.single() as JSONObject
        assertEquals("hostLogin", call["event"])
        assertEquals("u1", (call["params"] as org.json.JSONObject).getString("user"))
        assertTrue(handler.keptAlive)

        // Completing the call by its uuid sends RESULT_SUCCESS back to the applet, with the
        // request id 9 and the JSON result.
        module.onSuccess(call.getString("uuid"), JSONObject.parseObject("""{"token":"t1"}"""))
        val message = reply()!!
        assertEquals(WebApisManager.RESULT_SUCCESS, message.what)
        assertEquals(9, message.arg1)
        assertEquals("t1", org.json.JSONObject(message.data.getString(WebApisManager.KEY_RESULT)!!).getString("token"))
    }

    @Test
    fun webExtensionApiIsRegisteredWithTheWebManager() {
        val handler = JsCallback()
        module.registerWebExtentionApi("hostPay", handler)

        val api = FinAppClient.extensionWebApiManager.getRegisteredApis()["hostPay"]!!
        // The web manager holds an entry named hostPay that lists only that API; the plain
        // extension manager must not hold it.
        assertEquals(listOf("hostPay"), api.apis().toList())
        assertNull(FinAppClient.extensionApiManager.getRegisteredApis()["hostPay"])
    }

    @Test
    fun aPendingCallbackIsCompletedOnceAndOnFailWithoutDataFailsIt() {
        val handler = JsCallback()
        module.registerExtensionApi("hostPick", handler)
        val first = callExtensionApi("hostPick", "{}")
        // Each call gets its own uuid. answers.last() picks the uuid of the call just made.
        val firstId = (handler.answers.last() as JSONObject).getString("uuid")
        val second = callExtensionApi("hostPick", "{}")
        val secondId = (handler.answers.last() as JSONObject).getString("uuid")

        // The first call fails with no data. The later onSuccess for the same uuid must change
        // nothing, so the first reply is still RESULT_FAIL. The second call fails with errMsg
        // "no", which reaches the applet in KEY_RESULT.
        module.onFail(firstId, null)
        module.onSuccess(firstId, JSONObject())
        module.onFail(secondId, JSONObject.parseObject("""{"errMsg":"no"}"""))

        assertEquals(WebApisManager.RESULT_FAIL, first()!!.what)
        assertEquals(WebApisManager.RESULT_FAIL, second()!!.what)
        assertEquals("no", org.json.JSONObject(second()!!.data.getString(WebApisManager.KEY_RESULT)!!).getString("errMsg"))
    }
}
