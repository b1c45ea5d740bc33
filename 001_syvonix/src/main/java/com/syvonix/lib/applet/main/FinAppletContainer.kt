/*
 * Holds the runtime state of one applet screen inside FinAppHomeActivity and turns the activity's
 * lifecycle, intents, back presses and configuration changes into calls on the applet loader, the
 * page manager and the host process. The expected order is setAppInfo, then initLoader, then
 * initPage and addPageLayout; the lateinit fields stay unreadable until then, and apis that arrive
 * earlier wait in pendingApis until initPage. Page-bound calls such as navigateBack, reLaunch and
 * page events go into FinAppletApiEventQueueManager as FinAppletApiEvents, each with a fallback
 * that calls the page manager directly if the enqueue fails. Calls to the host go through
 * activity.invokeAidlServerApi, usually with a FinAppProcess record built from pid, task id,
 * activity name and app fields. The keyboard listener and the subscribe receiver forward device
 * and broadcast events to the service layer through notifyServiceSubscribe.
 */
package com.syvonix.lib.applet.main

import android.app.ActivityManager
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process
import android.os.RemoteException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.webkit.ValueCallback
import android.widget.Button
import android.widget.FrameLayout

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiUrlChecker
import com.syvonix.lib.applet.api.ApisManager
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.domain.DomainChecker
import com.syvonix.lib.applet.ui.DensityUtils
import com.syvonix.lib.applet.ui.IntentUtils
import com.syvonix.lib.applet.ui.ParamUtils
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.CallbackDelegate
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.main.load.AppletHost
import com.syvonix.lib.applet.main.load.FinAppletLoader
import com.syvonix.lib.applet.main.queue.ApiEventCallback
import com.syvonix.lib.applet.main.queue.FinAppletApiEvent
import com.syvonix.lib.applet.main.queue.FinAppletApiEventQueueManager
import com.syvonix.lib.applet.media.video.server.VideoFullscreenManager
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.modules.common.ProcessUtil
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.webview.CookieManagerHelper
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.page.view.console.VConsoleManager
import com.syvonix.lib.applet.pagecore.KeyboardHeightListener
import com.syvonix.lib.applet.pagecore.KeyboardHeightProvider
import com.syvonix.lib.applet.pagecore.PageView
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import com.syvonix.lib.applet.service.ServiceView
import com.syvonix.lib.applet.utils.NetworkReceiver
import com.syvonix.lib.applet.utils.StorageUtil
import com.google.gson.JsonObject

import org.json.JSONObject

internal class FinAppletContainer(private val activity: FinAppHomeActivity) {
    lateinit var mFinAppConfig: FinAppConfig

    @Volatile
    lateinit var mFinAppInfo: FinAppInfo

    lateinit var finAppletLoader: AppletHost

    lateinit var mAppConfig: AppConfig

    lateinit var mApisManager: ApisManager

    lateinit var loadingPage: IFinAppletLoadingPage

    /**
     * Looked up lazily by id, so it may only be read after the activity's content view holding
     * R.id.capsuleView has been set; the cast fails if that view is not a CapsuleView.
     */
    val capsuleView by lazy {
        activity.findViewById<View>(R.id.capsuleView) as CapsuleView
    }

    private val container by lazy {
        activity.findViewById<View>(R.id.container) as FrameLayout
    }

    val activityName by lazy {
        activity.toString()
    }

    val networkConnectivityReceiver by lazy { NetworkReceiver() }

    /**
     * Handles three broadcast actions. The two cookie actions end in ".$appId", and that string is
     * built on each onReceive, so only broadcasts for the current applet match and mFinAppInfo
     * must already be set. Actions that match none of the three are ignored.
     */
    val subscribeReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                FinAppTrace.e(TAG, "action:${intent.action}")
                when (intent.action) {
                    "ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER" -> {
                        // A missing "event" or "params" extra is passed on as null, and
                        // callApiWithCallback hands it to the service layer unchanged.
                        val event = intent.getStringExtra("event")
                        val params = intent.getStringExtra("params")
                        // These broadcasts carry no web view id, so 0 is always used and no
                        // ValueCallback is given.
                        val id = 0

                        callApiWithCallback(event, params, id, null)
                    }
                    "ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE.$appId" -> {
                        // A missing url or cookie extra turns into an empty string instead of null
                        // before CookieManagerHelper is called.
                        val url = intent.getStringExtra("url") ?: ""
                        CookieManagerHelper().removeCookie(url)
                    }
                    "ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.$appId" -> {
                        val url = intent.getStringExtra("url") ?: ""
                        val cookie = intent.getStringExtra("cookie") ?: ""
                        CookieManagerHelper().setCookie(url, cookie)
                    }
                }
            }
        }
    }

    val keyboardHeightProvider by lazy {
        KeyboardHeightProvider(activity)
    }

    val vConsoleManager by lazy {
        VConsoleManager(activity)
    }

    private val finAppletApiEventQueueManager by lazy {
        FinAppletApiEventQueueManager()
    }

    /**
     * Reports keyboard height changes to the service layer as "onKeyboardHeightChange" with a
     * height in dp, tagged with the id of the focused input, or -1 when no page, page core or
     * input id exists.
     */
    private val keyboardListener = object : KeyboardHeightListener() {

        override fun onKeyboardShown(heightDpPx: Int) {
            val pageCore = getCurrentPage()?.getCurrentPageCore()
            // The shown height also counts the keyboard accessory bar and the textarea confirm
            // bar, each taken as 0 when missing. Example: 800 px keyboard plus a 100 px accessory
            // bar and no confirm bar at density 2 gives 900 px, which pxToDp turns into 450.
            val height = heightDpPx +
                    DensityUtils.orZero(pageCore?.getKeyboardAccessoryManager()?.getVisibleHeight()) +
                    DensityUtils.orZero(pageCore?.getTextAreaConfirmBarManager()?.getKeyboardHeight())
            val result = JSONObject().apply {
                put("height", DensityUtils.pxToDp(height, activity).toInt())
            }
            notifyServiceSubscribe("onKeyboardHeightChange", result.toString(), getCurrentPage()?.getCurrentPageCore()?.getCurrentInputId()?.toInt() ?: -1)
        }

        // On hide only the height passed in is converted; the accessory and confirm bars are not
        // added.
        override fun onKeyboardHidden(heightDpPx: Int) {
            val result = JSONObject().apply {
                put("height", DensityUtils.pxToDp(heightDpPx, activity).toInt())
            }
            notifyServiceSubscribe("onKeyboardHeightChange", result.toString(), getCurrentPage()?.getCurrentPageCore()?.getCurrentInputId()?.toInt() ?: -1)
        }
    }

    //手机横竖屏切换
    var orientation: Int = (activity as BaseActivity).resources.configuration.orientation
    //手机暗黑模式
    var uiMode = Configuration.UI_MODE_NIGHT_NO
    /**
     * Only declared and publicly settable here; no method in this class reads or writes it.
     */
    var restartPending = false
    var pageManager: FinAppletPageInfo? = null
        private set
    /**
     * Holds the api list from setAppInfo calls made before initPage has set mApisManager; initPage
     * hands it over, null included.
     */
    private var pendingApis: List<String>? = null
    var pageLayout: MeasureManager? = null
        private set
    private var registerNativeViews: Map<String, String>? = null
    private var innerRegisterNativeViews: Map<String, String>? = null

    /**
     * Set by onNewIntent from finAppletLoader.isRunning and cleared again in onAppStop.
     */
    var infoLoaded = false
        private set

    var contentView: View? = null

    /**
     * One-shot flag: onConfigurationChanged consumes it on the next orientation change that finds
     * a current page, skipping applyNavigationColors once.
     */
    private var skipNextReload = false

    /**
     * Read from the "isSingleTask" intent extra in onNewIntent. When true, the task is not cleared
     * on restart, not removed on kill, and its task description is left alone.
     */
    var singleTask = false

    /**
     * These getters read the lateinit mFinAppInfo, so they throw until setAppInfo has run.
     */
    val appId: String
        get() = mFinAppInfo.appId

    val finStoreConfig: FinStoreConfig
        get() = mFinAppInfo.finStoreConfig

    val storeName: String
        get() = finStoreConfig.storeName

    val frameworkVersion: String
        get() = mFinAppInfo.frameworkVersion

    fun getCurrentPage() = pageManager?.getCurrentPage()

    /**
     * Both values come from pageLayout: X is its getNavigationBarHeight and Y its
     * getNavigationBarHeightInPixel. Both are 0 until addPageLayout has created pageLayout.
     */
    fun getPageOffsetX() = pageLayout?.getNavigationBarHeight() ?: 0

    fun getPageOffsetY() = pageLayout?.getNavigationBarHeightInPixel() ?: 0

    fun getPageExtraData() = pageLayout?.getTabBarHeights()

    fun isHideTransitionCloseButton() = mFinAppConfig.uiConfig?.isHideTransitionCloseButton ?: false


    /**
     * Reads the "finStoreApp" entry of the info map; a missing entry or one that is not a String
     * yields an empty string.
     */
    fun getFinStoreAppJson(): String {
        return mFinAppInfo.info?.get("finStoreApp") as? String ?: ""
    }

    /**
     * Refreshes the cached map through the host-process call and returns whatever the field holds
     * afterwards, so a block that did not run leaves the earlier value, or null.
     */
    fun getRegisterNativeViews(): Map<String, String>? {
        activity.invokeAidlServerApi("getRegisterNativeViews") {
            registerNativeViews = queryRegisterNativeViews()
            null
        }
        return registerNativeViews
    }

    fun getInnerRegisterNativeViews(): Map<String, String>? {
        (activity).invokeAidlServerApi("getInnerRegisterNativeViews") {
            // Same pattern as getRegisterNativeViews, but with its own cache field and host query.
            innerRegisterNativeViews = queryInnerRegisterNativeViews()
            null
        }
        return innerRegisterNativeViews
    }

    /**
     * Shows a translucent notice dialog, closed by its confirm button, only when developerStatus
     * equals 2; any other status shows nothing.
     */
    private fun showBlockNotice() {
        if (mFinAppInfo.developerStatus == 2) {
            val v = LayoutInflater.from(activity).inflate(R.layout.fin_applet_dialog_block_notice, null)
            val builder = Dialog(activity, R.style.FinAppletTranslucentTheme)
            v.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
                builder.dismiss()
            }
            builder.setContentView(v)
            builder.show()
        }
    }

    /**
     * Sends the host a FinAppProcess describing this screen, with null app fields replaced by
     * empty strings. Pid, task id, activity name and appId are the same identity fields that
     * runIfCurrentProcess matches against.
     */
    private fun notifyUpdateApp() {
        activity.invokeAidlServerApi("updateApp") {
            this.updateApp(
                FinAppProcess(
                    Process.myPid(),
                    activity.taskId,
                    activityName,
                    mFinAppInfo.appId ?: "",
                    mFinAppInfo.appType ?: "",
                    mFinAppInfo.appVersion ?: "",
                    mFinAppInfo.md5 ?: "",
                    mFinAppInfo.finStoreConfig.storeName ?: "",
                    mFinAppInfo.frameworkVersion ?: "",
                    singleTask
                )
            )
        }
    }

    /**
     * The argument only gates the parse: a null map returns null, but the JSON itself is read from
     * mFinAppInfo.info through getFinStoreAppJson. A parse error prints the stack trace and yields
     * null.
     */
    private fun parseStoreApp(appInfo: Map<String, Any?>?): FinStoreApp? {
        if (appInfo == null) {
            return null
        }
        val finStoreAppJson = getFinStoreAppJson()
        return try {
            getGSon().fromJson(finStoreAppJson, FinStoreApp::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    /**
     * Builds the shared domain checker, api url checker and menu info from the store app's
     * customData, then initializes AppletHolder. When the store app cannot be parsed, all three
     * get null data.
     */
    private fun initAppRuntime(finAppInfo: FinAppInfo, appInfo: Map<String, Any?>?) {
        val storeApp = parseStoreApp(appInfo)
        // The store app's temp flag is overridden to true for the "temporary" and "remoteDebug"
        // app types. Example: a store app with isTemp() false but appType "remoteDebug" still gets
        // a DomainChecker built with isTempApp true.
        var isTempApp = storeApp?.isTemp() ?: false

        if (mFinAppInfo.appType == "temporary") {
            isTempApp = true
        } else if (mFinAppInfo.appType == "remoteDebug") {
            isTempApp = true
        }

        AppletHolder.setDomainChecker(
            DomainChecker(storeApp?.customData?.appRuntimeDomain, isTempApp)
        )
        AppletHolder.setApiUrlChecker(
            ApiUrlChecker(storeApp?.customData?.apiInfo)
        )
        AppletHolder.setMenuInfo(storeApp?.customData?.menuInfo)
        AppletHolder.initialize(
            activity, finAppInfo, AppletHolder.getRuntimeState()
        )
    }

    /**
     * Queues a navigateBack event and reports through callback whether the page manager popped a
     * page. The same work runs directly as the enqueue fallback, so the callback fires on either
     * path.
     */
    private fun dispatchNavigateBack(callback: ((Boolean) -> Unit)?) {
        dispatchApiEvent(FinAppletApiEvent("navigateBack", "", false, object : ApiEventCallback {

            override fun handle(finAppletApiEvent: FinAppletApiEvent): Boolean {
                // The handler always returns false to the queue, whatever navigateBack returned.
                val handle = pageManager?.navigateBack() == true
                callback?.invoke(handle)
                return false
            }

        })) {
            val handle = pageManager?.navigateBack() == true
            callback?.invoke(handle)
        }
    }

    /**
     * onFailure is the fallback the queue manager is given along with the event. Events enqueued
     * here are finished through onApiEventComplete with the matching key.
     */
    fun dispatchApiEvent(event: FinAppletApiEvent, onFailure: () -> Unit) {
        finAppletApiEventQueueManager.enqueue(event, onFailure)
    }

    fun onApiEventComplete(key: String) {
        finAppletApiEventQueueManager.complete(key)
    }

    //是否启用整个界面的手势返回
    private fun setGestureEnabled(enable: Boolean) {
        // Does nothing when there is no page manager or root page. onAppStop turns gestures off
        // and onNewIntent turns them back on for an applet that is still running.
        pageManager?.getRootPage()?.setEnableGesture(enable)
    }

    /**
     * Replaces the whole FinAppInfo and rebuilds the runtime checkers from it. With updateInfo set
     * to false, the host is not told about the new record.
     */
    fun setAppInfo(finAppInfo: FinAppInfo, apis: List<String>? = null, updateInfo: Boolean = true) {
        this.mFinAppInfo = finAppInfo
        initAppRuntime(finAppInfo, finAppInfo.info)
        // Before initPage has set mApisManager the list is buffered, and a later non-null list
        // replaces an earlier one; a null list never clears what is buffered.
        if (::mApisManager.isInitialized) {
            apis?.let { mApisManager.updateApis(it) }
        } else if (apis != null) {
            pendingApis = apis
        }
        if (updateInfo) {
            notifyUpdateApp()
        }
    }

    /**
     * Creates the page manager, hands over any buffered apis, and stacks the service view under
     * the page container in the container FrameLayout. It needs mFinAppConfig and mAppConfig to be
     * set already, and it adds views each time it is called.
     */
    fun initPage(
        webApisManager: WebApisManager,
        apisManager: ApisManager,
        appService: ServiceView
    ) {
        FinAppTrace.d(TAG, "initPage")
        pageManager = FinAppletPageInfo(
            activity,
            mFinAppConfig,
            mAppConfig,
            webApisManager,
            apisManager,
            appService
        )
        mApisManager = apisManager
        // pendingApis may still be null here if setAppInfo never supplied a list.
        mApisManager.updateApis(pendingApis)
        // Both children fill the container (-1 is MATCH_PARENT). The page container is added
        // second, so it draws on top of the service view.
        container.addView(appService, FrameLayout.LayoutParams(-1, -1))
        container.addView(pageManager!!.getPageContainer(), FrameLayout.LayoutParams(-1, -1))
        showBlockNotice()
    }

    /**
     * Finishes this activity and starts it again with its own intent, without a transition
     * animation.
     */
    fun restartSelf() {
        activity.finish()
        val intent = activity.intent
        // FLAG_ACTIVITY_CLEAR_TASK is requested only when singleTask is false.
        val newIntent = IntentUtils.addFlagsIf(intent, Intent.FLAG_ACTIVITY_CLEAR_TASK) { !singleTask }

        activity.startActivity(newIntent)

        // overridePendingTransition(0, 0) removes the enter and exit animations of the swap.
        activity.overridePendingTransition(0, 0)
    }

    fun onAppRestart() {
        FinAppTrace.d(TAG, String.format("MiniApp[%s] onRestart", appId))
    }

    /**
     * Each lifecycle hook from here to onAppDestroy tells the host through invokeAidlServerApi
     * first, then forwards the event to finAppletLoader.
     */
    fun onAppStart() {
        FinAppTrace.d(TAG, "onAppStart : $appId, $activityName")
        activity.invokeAidlServerApi("onAppStart") {
            this.onAppStart(appId)
        }
        finAppletLoader.onStart()
    }

    /**
     * After the loader resumes, the current page core is adjusted for HTML; onAppPause makes the
     * matching adjustActivityForNative call.
     */
    fun onAppResume() {
        FinAppTrace.d(TAG, "onAppResume : $appId, $activityName")
        activity.invokeAidlServerApi("onAppResume") {
            this.onAppResume(appId)
        }
        finAppletLoader.onResume()

        getCurrentPage()?.currentPageCore?.adjustActivityForHtml()
    }

    fun onAppPause() {
        FinAppTrace.d(TAG, "onAppPause : $appId, $activityName")
        activity.invokeAidlServerApi("onAppPause") {
            this.onAppPause(appId)
        }
        finAppletLoader.onPause()

        getCurrentPage()?.currentPageCore?.adjustActivityForNative()
    }

    /**
     * Besides forwarding the stop, this turns off root-page gestures and clears infoLoaded, which
     * onNewIntent sets again only for an applet the loader still reports as running.
     */
    fun onAppStop() {
        FinAppTrace.d(TAG, "onAppStop : $appId, $activityName")
        activity.invokeAidlServerApi("onAppStop") {
            this.onAppStop(appId)
        }
        finAppletLoader.onStop()

        // This is undone in onNewIntent, which turns gestures back on once it confirms the applet
        // is still running.
        setGestureEnabled(false)

        infoLoaded = false
    }

    /**
     * Teardown order: tell the host with a full FinAppProcess record, unregister both receivers,
     * clear EventHelper, destroy the loader, release storage for this store and app, and detach
     * the keyboard listener.
     */
    fun onAppDestroy() {
        FinAppTrace.d(TAG, "onAppDestroy : $appId, $activityName")
        activity.invokeAidlServerApi("onAppDestroy") {
            this.onAppDestroy(
                FinAppProcess(
                    Process.myPid(),
                    activity.taskId,
                    activityName,
                    appId,
                    mFinAppInfo.appType ?: "",
                    mFinAppInfo.appVersion ?: "",
                    mFinAppInfo.md5 ?: "",
                    mFinAppInfo.finStoreConfig.storeName ?: "",
                    mFinAppInfo.frameworkVersion ?: "",
                    singleTask
                )
            )
        }

        FinAppTrace.d(TAG, String.format("MiniApp[%s] close", appId))
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the catch keeps the steps below running in that case.
        try {
            networkConnectivityReceiver.clearListeners()
            activity.unregisterReceiver(networkConnectivityReceiver)
            activity.unregisterReceiver(subscribeReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        EventHelper.clear()

        finAppletLoader.onDestroy()

        StorageUtil.release(activity, storeName, appId)
        keyboardListener.detach()
    }

    /**
     * Handles a relaunch into an existing activity. A null intent is ignored, and the activity is
     * recreated instead when the router asks for it or when the incoming app is not the one the
     * loader is running.
     */
    fun onNewIntent(intent: Intent?) {
        FinAppTrace.d(TAG, "onNewIntent")
        intent ?: return
        if (finAppletLoader.getRouter().shouldRecreate()) {
            activity.smoothRecreate()
            return
        }
        try {
            // A blank extra keeps the current config, and a parse error is printed and also keeps
            // it.
            val finAppConfigStr = intent.getStringExtra("finAppConfig")
            if (!finAppConfigStr.isNullOrBlank()) {
                val config = getGSon().fromJson(finAppConfigStr, FinAppConfig::class.java)
                mFinAppConfig = config
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        try {
            val info = intent.getStringExtra("finAppInfo")
            if (!info.isNullOrBlank()) {
                val finAppInfo = getGSon().fromJson(info, FinAppInfo::class.java)
                // isRunning decides whether this instance can serve the new info; if not, the
                // activity is recreated and the rest of the method, singleTask update included, is
                // skipped.
                infoLoaded = finAppletLoader.isRunning(finAppInfo)
                if (!infoLoaded) {
                    activity.smoothRecreate()
                    return
                }
                finAppletLoader.getRouter().resetLoading()
                setGestureEnabled(true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // A missing extra sets singleTask to false.
        singleTask = intent.getBooleanExtra("isSingleTask", false)
        finAppletLoader.onNewIntent(intent)
    }

    /**
     * Back handling runs in order and stops at the first step that consumes it: leave fullscreen
     * video, close the applet when no page exists, let the page handle it, go back in the HTML web
     * view, ask for confirmation when the page has a dialog message, and otherwise navigate back,
     * closing the applet when no page was popped.
     */
    fun onBackPressed() {
        if (VideoFullscreenManager.isFullscreen()) {
            VideoFullscreenManager.exitFullscreen(activity)
            return
        }
        val page = getCurrentPage()
        if (page == null) {
            activity.closeApplet()
            return
        }

        // If handleBackPressed or goBackHtml returns true, no navigateBack event is queued.
        if (page.handleBackPressed()) {
            return
        }
        if (page.goBackHtml()) {
            return
        }

        // After confirmation the navigateBack result is ignored, so the applet stays open even if
        // no page was popped.
        if (page.hasDialogMessage()) {
            page.showConfirmDialog(DialogInterface.OnClickListener { _, _ ->
                dispatchNavigateBack(null)
            })
        } else {
            dispatchNavigateBack {
                if (!it) {
                    activity.closeApplet()
                }
            }
        }
    }

    /**
     * Clears the loader runtime only; the page manager and receivers are left in place.
     */
    fun releaseLoader() {
        finAppletLoader.clearRuntime()
    }

    fun showLoading() {
        loadingPage.loadingLayout.visibility = View.VISIBLE
    }

    fun hideLoading() {
        loadingPage.loadingLayout.visibility = View.GONE
    }

    /**
     * Null when there is no page manager or current page; the screenshot itself is taken by
     * captureScreenshot with true.
     */
    fun getSnapshot(): Bitmap? {
        val fsm = pageManager
        return fsm?.getCurrentPage()?.captureScreenshot(true)
    }

    fun notifyServiceSubscribe(event: String?, params: String?, webViewId: Int) {
        finAppletLoader.notifyServiceSubscribeHandler(event, params, webViewId)
    }

    /**
     * The target path is taken from the "url" field of params and resolved by the page manager, or
     * is empty. Only "appLaunch" sets the boot flag on the event.
     */
    fun publishPageEvent(event: String?, params: String?, hasCallback: Boolean, callback: ICallback?) {
        FinAppTrace.d(TAG, String.format("onPageEvent(%s, %s)", event, params))
        val cmd = event ?: ""
        val path = pageManager?.getPagePath(
            ParamUtils.optString(
                params,
                "url",
                ""
            )
        ) ?: ""

        val boot = event == "appLaunch"
        val eventCallback = object : ApiEventCallback {
            override fun handle(finAppletApiEvent: FinAppletApiEvent): Boolean {
                val handle = pageManager?.publishPageEvent(
                    finAppletApiEvent.name,
                    params,
                    hasCallback,
                    callback,
                    finAppletLoader
                ) ?: false
                // The queue gets false for navigateBack and true for appLaunch whatever the page
                // manager returned; any other event passes the page manager result through, which
                // is false when there is no page manager.
                return when (event) {
                    "navigateBack" -> false
                    "appLaunch" -> true
                    else -> handle
                }
            }
        }

        // The fallback publishes the original event name; the queued handler uses the name stored
        // on the event.
        dispatchApiEvent(FinAppletApiEvent(cmd, path, boot, eventCallback)) {
            pageManager?.publishPageEvent(
                event,
                params,
                hasCallback,
                callback,
                finAppletLoader
            )
        }
    }

    /**
     * Passes a null fourth argument to the loader's onActivityResult.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        finAppletLoader.onActivityResult(requestCode, resultCode, data, null)
    }

    /**
     * Uses the page with the given web view id if there is one, otherwise the current page; when
     * neither exists, block never runs.
     */
    fun runOnPage(webViewId: Int, block: (PageView) -> Unit) {
        val pageView = pageManager?.getPage(webViewId) ?: pageManager?.getCurrentPage()
        if (pageView != null) {
            block(pageView)
        }
    }

    /**
     * Reloads from mAppConfig.rootPath through the same queue, so mAppConfig must already be set.
     */
    fun relaunch() {
        val cmd = "reLaunch"
        val path = mAppConfig.rootPath
        dispatchApiEvent(FinAppletApiEvent(cmd, path, false, object : ApiEventCallback {
            override fun handle(finAppletApiEvent: FinAppletApiEvent): Boolean {
                return pageManager?.reLaunch(finAppletLoader) ?: false
            }
        })) {
            pageManager?.reLaunch(finAppletLoader)
        }
    }

    fun callServiceApi(apiName: String?, params: String?, callbackId: Int, onReceiveValue: ValueCallback<String>?) {
        finAppletLoader.evaluateJs(apiName, params, callbackId, onReceiveValue)
    }

    fun callPageApi(apiName: String?, params: String?, webViewId: Int, onReceiveValue: ValueCallback<String>?) {
        val pageView = pageManager?.getPage(webViewId) ?: pageManager?.getCurrentPage()
        pageView?.webSubscribeCallback(apiName, params, webViewId, onReceiveValue)
    }

    /**
     * The ValueCallback receives an empty string right after the event is handed to the service
     * layer; it does not wait for any reply.
     */
    fun callApiWithCallback(apiName: String?, params: String?, webViewId: Int, onReceiveValue: ValueCallback<String>?) {
        notifyServiceSubscribe(apiName, params, webViewId)
        onReceiveValue?.onReceiveValue("")
    }

    /**
     * Replies with a JSON object holding the current page's url and userAgent; a missing page
     * leaves both as JSON null.
     */
    fun getWebViewInfo(onReceiveValue: ValueCallback<String>?) {
        val webViewUrl = pageManager?.getCurrentPage()?.htmlWebViewUrl
        val userAgent = pageManager?.getCurrentPage()?.htmlWebViewUserAgent

        val result = JsonObject()
        result.addProperty("url", webViewUrl)
        result.addProperty("userAgent", userAgent)
        onReceiveValue?.onReceiveValue(result.toString())
    }

    fun launchApplet(appId: String, params: String?) {
        finAppletLoader.dispatchEvent(appId, params)
    }

    /**
     * True only when the page manager reports two or more pages; with no page manager the count is
     * taken as 0.
     */
    fun hasMultiplePages(): Boolean {
        return (pageManager?.getPageCount() ?: 0) > 1
    }

    /**
     * Like publishPageEvent, the path comes from the "url" field of params, but the event is never
     * marked as boot.
     */
    fun publishToPage(callback: ICallback?, eventName: String?, params: String?) {
        val cmd = eventName ?: ""
        val path = pageManager?.getPagePath(
            ParamUtils.optString(
                params,
                "url",
                ""
            )
        ) ?: ""

        val eventCallback = object : ApiEventCallback {
            override fun handle(finAppletApiEvent: FinAppletApiEvent): Boolean {
                // For navigateBack the handler always returns false to the queue; for other events
                // it returns the page manager result, or false when there is none.
                return if (eventName == "navigateBack") {
                    pageManager?.publishToPage(callback, finAppletApiEvent.name, params, finAppletLoader)
                    false
                } else {
                    pageManager?.publishToPage(callback, finAppletApiEvent.name, params, finAppletLoader) ?: false
                }
            }
        }

        dispatchApiEvent(FinAppletApiEvent(cmd, path, false, eventCallback)) {
            pageManager?.publishToPage(callback, eventName, params, finAppletLoader)
        }
    }

    /**
     * Does nothing when the page manager has not been created yet.
     */
    fun sendPageMessage(pageViewId: Int, msg: String?) {
        pageManager?.sendMessage(pageViewId, msg)
    }

    /**
     * The named call and the callback delegate are passed to the host-process interface unchanged.
     */
    fun callInMainProcess(name: String, params: String?, callback: CallbackDelegate?) {
        activity.invokeAidlServerApi("callInMainProcess") {
            this.callInMainProcess(name, params, callback)
        }
    }

    /**
     * With dark-mode auto-adapt on, a uiMode different from the stored uiMode field recreates the
     * activity. An orientation change then updates navigation colors and, after the next layout,
     * notifies the page manager and sends a resize.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        val uiMode = newConfig.uiMode
        mFinAppConfig.uiConfig?.let {
            // newConfig.uiMode is compared as a whole value, not only its night bits, against the
            // stored field, which starts as UI_MODE_NIGHT_NO and is not changed in this method.
            if (it.isAutoAdaptDarkMode && uiMode != this@FinAppletContainer.uiMode) {
                activity.smoothRecreate()
            }
        }

        // The stored orientation is updated before the layout pass, so a second change with the
        // same value does nothing.
        val newOrientation = newConfig.orientation
        if (orientation != newOrientation) {
            orientation = newOrientation

            getCurrentPage()?.let {
                // When skipNextReload is set, the flag is consumed and navigation colors are not
                // reapplied for this one change.
                if (skipNextReload) {
                    skipNextReload = false
                    return@let
                }
                it.applyNavigationColors(it.pagePath)
            }

            val content = activity.findViewById<View>(android.R.id.content)
            val observer = content.viewTreeObserver
            // Waits for the first layout after the rotation so that new sizes are known before the
            // page manager and pageLayout are told about them.
            observer.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                @Suppress("DEPRECATION")
                override fun onGlobalLayout() {
                    // The listener removes itself on its first call. If the captured observer is
                    // no longer alive, removal goes through the content view's current observer
                    // instead.
                    if (observer.isAlive) {
                        observer.removeOnGlobalLayoutListener(this)
                    } else {
                        content.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    }
                    pageManager?.onOrientationChanged(newOrientation)
                    // The resize is sent only when pageLayout exists, and through invokeOnReady,
                    // so it is deferred until the loader reports it is ready.
                    pageLayout?.also { layout ->
                        finAppletLoader.invokeOnReady({
                            layout.sendResize(dataStore, newOrientation)
                        })
                    }
                }
            })
        }
    }

    /**
     * False before loadingPage is set or when appId is another app's. For this app it returns the
     * router's loading state, and outside the main process it also brings this task to the front
     * while loading.
     */
    fun isLoadingApp(appId: String?): Boolean {
        if (!::loadingPage.isInitialized) return false
        if (appId == this.appId) {
            val isLoading = finAppletLoader.getRouter().isLoading()
            FinAppTrace.d(TAG, "isLoading: $isLoading, mAppId: $appId, finAppletLoadingLayout.visibility: ${loadingPage.loadingLayout.visibility}")
            if (isLoading) {
                if (!ProcessUtil.isMainProcess()) {
                    activity.moveTaskToFront()
                }
                return true
            }
            return false
        }

        return false
    }

    /**
     * Left alone in singleTask mode. The title is set at once, and again with the avatar bitmap
     * once it loads; on load failure the title-only description stays.
     */
    fun updateTaskDescription() {
        if (singleTask) {
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val appTitle = mFinAppInfo.appTitle ?: ""
            activity.setTaskDescription(ActivityManager.TaskDescription(appTitle))
            ImageLoader.get(activity).load(mFinAppInfo.appAvatar, object : BitmapCallback {
                override fun onLoadSuccess(bitmap: Bitmap) {
                    // The bitmap callback goes through runOnUiThread, so setTaskDescription is
                    // called on the UI thread.
                    activity.runOnUiThread {
                        activity.setTaskDescription(
                            ActivityManager.TaskDescription(
                                appTitle,
                                bitmap
                            )
                        )
                    }
                }

                override fun onLoadFailure() {
                }
            })
        }
    }

    /**
     * Null title or avatar is passed to the loading page as an empty string.
     */
    fun updateLoadingInfo() {
        val appTitle = mFinAppInfo.appTitle ?: ""
        val appAvatar = mFinAppInfo.appAvatar ?: ""
        loadingPage.onUpdate(appTitle, appAvatar)
    }

    /**
     * Runs only when float mode is on in the ui config. The root view's margins and size are set
     * from the float window config, then an orientationchange event is sent to the current page's
     * web view.
     */
    fun applyFloatWindow() {
        mFinAppConfig.uiConfig?.floatWindowConfig?.takeIf { it.floatMode }?.let { config ->
            activity.findViewById<View>(R.id.root).let { rootView ->
                (rootView.layoutParams as ViewGroup.MarginLayoutParams).apply {
                    // x and y become the start and top margins; width and height set the root
                    // view's layout size. The cast needs the root's layout params to be
                    // MarginLayoutParams.
                    marginStart = config.x
                    topMargin = config.y
                    width = config.width
                    height = config.height

                    rootView.layoutParams = this
                }
                rootView.postInvalidate()
                // Posted to the root view so the script runs after the new layout params have been
                // applied.
                rootView.post {
                    pageManager?.getCurrentPage()?.currentPageCore?.pageWebView?.apply {
                        loadJavaScript("window.dispatchEvent(new Event('orientationchange'))")
                    }
                }
            }
        }
    }

    /**
     * Sets the flag that onConfigurationChanged consumes on the next orientation change with a
     * current page.
     */
    fun skipNextReload() {
        skipNextReload = true
    }

    /**
     * Copies the listed fields into the existing FinAppInfo in place. Fields not listed, such as
     * appVersion, md5, appTitle and appAvatar, keep their old values, and the host is not
     * notified.
     */
    fun updateAppInfo(finAppInfo: FinAppInfo) {
        mFinAppInfo.appId = finAppInfo.appId
        mFinAppInfo.sequence = finAppInfo.sequence
        mFinAppInfo.appType = finAppInfo.appType
        mFinAppInfo.startParams = finAppInfo.startParams
        mFinAppInfo.cryptInfo = finAppInfo.cryptInfo
        mFinAppInfo.fromAppId = finAppInfo.fromAppId
        mFinAppInfo.finStoreConfig = finAppInfo.finStoreConfig
        mFinAppInfo.grayAppletVersionConfigs = finAppInfo.grayAppletVersionConfigs
        mFinAppInfo.startTime = finAppInfo.startTime
        mFinAppInfo.launchTime = finAppInfo.launchTime
        mFinAppInfo.isFromManager = finAppInfo.isFromManager
    }

    /**
     * Certificates are applied only when organId equals this app's groupId; any other organisation
     * is ignored apart from the trace.
     */
    fun syncDomainCrts(organId: String, domainCrts: List<DomainCrt>) {
        FinAppTrace.d(TAG, "syncDomainCrts $organId, ${mFinAppInfo.groupId}, \r\n $domainCrts")
        if (organId == mFinAppInfo.groupId) {
            AppletHolder.setDomainCrts(domainCrts)
        }
    }

    /**
     * Runs action only when pid, task id, activity name and appId all match this screen, so a
     * broadcast FinAppProcess reaches only the instance it describes.
     */
    fun runIfCurrentProcess(finAppProcess: FinAppProcess, action: () -> Unit) {
        if (finAppProcess.processId == Process.myPid()
            && finAppProcess.taskId == activity.taskId
            && finAppProcess.activityName == activityName
            && finAppProcess.appId == appId
        ) {
            action.invoke()
        }
    }

    /**
     * The process is killed only when the config binds the applet to the main process; otherwise a
     * dead binder is ignored here.
     */
    fun onBinderDied() {
        if (mFinAppConfig.isBindAppletWithMainProcess) {
            FinAppTrace.d(TAG, "binderDied,kill process")
            killProcess()
        }
    }

    /**
     * Sends the host the same FinAppProcess record that notifyUpdateApp sends.
     */
    fun syncApp() {
        activity.invokeAidlServerApi("syncApp") {
            this.syncApp(
                FinAppProcess(
                    Process.myPid(),
                    activity.taskId,
                    activityName,
                    mFinAppInfo.appId ?: "",
                    mFinAppInfo.appType ?: "",
                    mFinAppInfo.appVersion ?: "",
                    mFinAppInfo.md5 ?: "",
                    mFinAppInfo.finStoreConfig.storeName ?: "",
                    mFinAppInfo.frameworkVersion ?: "",
                    singleTask
                )
            )
        }
    }

    /**
     * The applet is closed before the host is told. A RemoteException from the host call is
     * printed and swallowed, and the block returns null.
     */
    fun notifyNavigationBarClose() {
        activity.closeApplet()
        activity.invokeAidlServerApi("onNavigationBarCloseButtonClicked") {

            try {
                this.onNavigationBarCloseButtonClicked(appId)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            null
        }

    }

    /**
     * Creates a new MeasureManager and adds its root layout to fill the container; calling it
     * again replaces pageLayout and adds another root layout.
     */
    fun addPageLayout() {
        pageLayout = MeasureManager(activity)
        container.addView(pageLayout!!.getRootLayout(), FrameLayout.LayoutParams(-1, -1))
    }

    /**
     * Unless singleTask, finishes and removes the task first; the process is then killed 100 ms
     * later from the main looper.
     */
    fun killProcess() {
        if (!singleTask && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.finishAndRemoveTask()
        }
        // Posting with a delay lets the method return and already queued main-thread work run
        // before killProcess ends the process.
        Handler(Looper.getMainLooper())
            .postDelayed({
                Process.killProcess(Process.myPid())
            }, 100)
    }

    /**
     * In singleTask mode the activity is only recreated. Otherwise the task is sent to the back,
     * the activity recreated, and the task brought forward again.
     */
    fun recreateActivity() {
        if (singleTask) {
            activity.recreate()
        } else {
            activity.moveTaskToBack(true)
            activity.recreate()
            activity.moveTaskToFront()
        }
    }

    /**
     * Creates the loader and prepares its router, attaches the keyboard listener, and applies the
     * requested orientation from the intent, with portrait as the default.
     */
    fun initLoader() {
        finAppletLoader = FinAppletLoader(activity)
        val router = finAppletLoader.getRouter()
        router.prepare()

        keyboardListener.attach(keyboardHeightProvider)
        // This is the starting orientation; the AppConfig callback below may replace it once the
        // config is initialized.
        activity.requestedOrientation =
                activity.intent.getIntExtra("requestedOrientation", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT)

        // The orientation callback is registered only when mAppConfig has already been set;
        // otherwise the intent value stays in effect.
        if (::mAppConfig.isInitialized) {
            mAppConfig.addOnInitializeCallback(object : AppConfig.OnInitializeCallback {
                override fun onInitialized() {
                    if (!mFinAppConfig.isFloatModel) {
                        // Float mode leaves the orientation alone. "auto" maps to
                        // SCREEN_ORIENTATION_USER, "landscape" to
                        // SCREEN_ORIENTATION_USER_LANDSCAPE, and any other value, null included,
                        // to portrait.
                        when (mAppConfig.windowOrientation) {
                            "auto" -> {
                                activity.requestedOrientation =
                                        ActivityInfo.SCREEN_ORIENTATION_USER
                            }
                            "landscape" -> {
                                activity.requestedOrientation =
                                        ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
                            }
                            else -> {
                                activity.requestedOrientation =
                                        ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * TAG tags every FinAppTrace log line written by this class.
     */
    companion object {
        private const val TAG = "FinAppletContainer"
    }
}
