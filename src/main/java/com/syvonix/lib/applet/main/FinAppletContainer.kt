/*
 * Runs one applet inside a host activity and links that activity to the applet loader, the page
 * stack and a server process reached through invokeAidlServerApi. Launch data in mFinAppInfo is
 * applied to the domain, API and menu settings held by FinAppDataSource, and a process record
 * built from it is sent to the server. Each activity lifecycle callback first tells the server,
 * keyed by appId, and then forwards to finAppletLoader. Page work, back navigation, events and
 * layout queries go to pageManager and appletLayout, which are null until initPageView and
 * initAppletLayout run. mFinAppConfig, mFinAppInfo, mAppConfig and finAppletLoader are lateinit
 * and must be set before most methods are called.
 */
package com.syvonix.lib.applet.main

import android.app.ActivityManager
import android.app.Dialog
import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Process
import android.os.RemoteException
import android.view.LayoutInflater
import android.webkit.ValueCallback
import android.widget.Button
import android.widget.FrameLayout
import android.widget.RelativeLayout
import com.syvonix.lib.applet.api.ApiUrlChecker
import com.syvonix.lib.applet.api.ApiManager
import com.syvonix.lib.applet.api.WebApiManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.domain.DomainChecker
import com.syvonix.lib.applet.pagecore.AppletPageView
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.ipc.FinAppProcessPool
import com.syvonix.lib.applet.ipc.IApiCallback
import com.syvonix.lib.applet.media.video.server.PlayerWindowManager
import com.syvonix.lib.applet.modules.appletloadinglayout.IFinAppletLoadingPage
import com.syvonix.lib.applet.modules.common.AppletStateCheck
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.imageloader.BitmapCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.modules.webview.CookieManagerHelper
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.page.view.console.VConsoleManager
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.main.loader.AppletComponents
import com.syvonix.lib.applet.main.loader.FinAppletLoaderImpl
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import com.syvonix.lib.applet.service.ServiceView
import com.syvonix.lib.applet.ui.IntentUtils
import com.syvonix.lib.applet.utils.FinAppFileUtil
import com.syvonix.lib.applet.utils.NetworkReceiver
import com.syvonix.uniplugins_mopsdk.R
import com.google.gson.JsonObject
import org.json.JSONObject

/**
 * Holds the applet state for one FinAppHomeActivity; activityName, the process id and the task id
 * together identify this instance to the server.
 */
class FinAppletContainer(private val activity: FinAppHomeActivity) {

    lateinit var mFinAppConfig: FinAppConfig

    @Volatile
    lateinit var mFinAppInfo: FinAppInfo

    var isGestureEnabled: Boolean = false

    // LaunchIntentHandler reads it from the launch intent before the container is built.
    var singleTask = LaunchIntentHandler.isSingleTask

    lateinit var finAppletLoader: AppletComponents

    lateinit var mAppConfig: AppConfig

    private var pageManager: PageManager? = null

    private var appletLayout: MeasureManager? = null

    var orientation = Configuration.ORIENTATION_UNDEFINED

    var uiMode = Configuration.UI_MODE_NIGHT_NO

    private var registerNativeViews: Map<String, String>? = null

    private var innerRegisterNativeViews: Map<String, String>? = null

    lateinit var loadingPage: IFinAppletLoadingPage

    private var skipNextOrientation: Boolean = false

    val navigationBar: NavigationBar by lazy { activity.findViewById<NavigationBar>(R.id.navigationBar) }

    private val container: FrameLayout by lazy { activity.findViewById<FrameLayout>(R.id.container) }

    val activityName: String by lazy { activity.toString() }

    val networkConnectivityReceiver: NetworkReceiver by lazy { NetworkReceiver() }

    val vConsoleManager by lazy { VConsoleManager(activity) }

    val usingStateManager by lazy { UsingStateManager() }

    /**
     * Only the two cookie actions carry the appId suffix, so cookie broadcasts for other applets
     * do not match; the subscribe-callback action is matched for any applet. A missing url or
     * cookie extra becomes an empty string. Subscribe callbacks are forwarded with webViewId 0 and
     * no result callback.
     */
    val subscribeReceiver: BroadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                FinAppTrace.e("FinAppletContainer", "action:" + intent.action)
                when (intent.action) {
                    "ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER" -> {
                        val event = intent.getStringExtra("event")
                        val params = intent.getStringExtra("params")
                        sendToPage(event, params, 0, null)
                    }
                    "ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE.$appId" -> {
                        val url = intent.getStringExtra("url") ?: ""
                        CookieManagerHelper().clearCookies(url)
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

    /**
     * Does nothing while pageManager or its root page is absent; onAppStop turns gestures off and
     * onNewIntent turns them back on.
     */
    private fun setPageGestureEnabled(enabled: Boolean) {
        pageManager?.getRootPage()?.setEnableGesture(enabled)
    }

    // 被拉起的软件处于黑名单中，需要给用户进行警示
    private fun showBlockNotice() {
        // 2 代表被列于黑名单中
        if (mFinAppInfo.developerStatus == FinStoreApp.STATUS_BLOCK) {
            val contentView = LayoutInflater.from(activity).inflate(R.layout.fin_applet_dialog_block_notice, null)
            // The dialog is declared before the click listener so the lambda can refer to it; it
            // is assigned before show(), so a click always finds it set.
            lateinit var dialog: Dialog
            contentView.findViewById<Button>(R.id.btn_confirm).setOnClickListener {
                dialog.dismiss()
            }
            dialog = Dialog(activity, R.style.FinAppletTranslucentTheme)
            dialog.setContentView(contentView)
            dialog.show()
        }
    }

    /**
     * A null receiver gives null; otherwise the JSON in storeAppJson is parsed, and a parse error
     * is printed and also gives null. When storeAppJson is empty, Gson returns null.
     */
    private fun Map<String, Any?>?.parseFinStoreApp(): FinStoreApp? {
        return this?.let {
            try {
                return gSon.fromJson<FinStoreApp>(storeAppJson, FinStoreApp::class.java)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            return null
        }
    }

    /**
     * The applet is temporary if the parsed store app says so or if appType is "temporary". With
     * no store app, the checkers are still built, from null data. Menu images are loaded from the
     * menu info set just above, so the setter must run first.
     */
    private fun Map<String, Any?>?.applyStoreApp() {
        val finStoreApp = parseFinStoreApp()
        var isTemp = finStoreApp?.isTemp ?: false
        if (mFinAppInfo.appType == "temporary") {
            isTemp = true
        }
        FinAppDataSource.setDomainChecker(DomainChecker(finStoreApp?.customData?.appRuntimeDomain, isTemp))
        FinAppDataSource.setApiHandler(ApiUrlChecker(finStoreApp?.customData?.apiInfo))
        FinAppDataSource.setMenuInfo(finStoreApp?.customData?.menuInfo)
        FinAppDataSource.loadMenuImages(activity, FinAppDataSource.getMenuInfo())
    }

    /**
     * The new info is applied locally before the server is told, so both sides see the same
     * record; pass syncInApplet = false to skip the server update.
     */
    fun updateFinAppInfo(finAppInfo: FinAppInfo, syncInApplet: Boolean = true) {
        mFinAppInfo = finAppInfo
        finAppInfo.info.applyStoreApp()
        if (syncInApplet) {
            sendUpdateApp()
        }
    }

    /**
     * Null fields of the info become empty strings in the process record, so the record holds no
     * nulls.
     */
    private fun sendUpdateApp() {
        activity.invokeAidlServerApi("updateApp") {
            val finAppProcess = FinAppProcess(
                    Process.myPid(),
                    activity.taskId,
                    activityName,
                    mFinAppInfo.appId ?: "",
                    mFinAppInfo.appType ?: "",
                    mFinAppInfo.appVersion ?: "",
                    mFinAppInfo.md5 ?: "",
                    mFinAppInfo.finStoreConfig.storeName ?: "",
                    mFinAppInfo.frameworkVersion ?: ""
            )
            it.updateApp(finAppProcess)
        }
    }

    fun initFinAppletLoader() {
        // A fresh loader starts with a cold start.
        finAppletLoader = FinAppletLoaderImpl(activity)
        // The container is created right away, so startup state queries such as isError and isIdle
        // have a state to read after this call.
        finAppletLoader.startupManager.createContainer()
    }

    fun isHideTransitionCloseButton(): Boolean {
        return mFinAppConfig.uiConfig?.isHideTransitionCloseButton ?: false
    }

    /**
     * The task goes to the background before the server is told of the click; a RemoteException is
     * printed and otherwise ignored.
     */
    fun onCloseButtonClicked() {
        activity.moveTaskToBack(true)

        activity.invokeAidlServerApi("onNavigationBarCloseButtonClicked") {
            try {
                it.onNavigationBarCloseButtonClicked(appId)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * The wrapper fills the container; the appConfig argument is not read here.
     */
    fun initAppletLayout(appConfig: AppConfig) {
        appletLayout = MeasureManager(activity)
        container.addView(appletLayout!!.rootLayoutWrapper, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
    }

    /**
     * Needs mFinAppConfig and mAppConfig to be set. The service view is added before the page
     * container, so the FrameLayout draws the pages on top of it. The block notice is shown after
     * the views exist.
     */
    fun initPageView(webApisManager: WebApiManager, apisManager: ApiManager, appService: ServiceView) {
        pageManager = PageManager(
                activity,
                mFinAppConfig,
                mAppConfig,
                webApisManager,
                apisManager,
                appService
        )

        container.addView(appService, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        container.addView(pageManager!!.getPageContainer(), FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))

        showBlockNotice()
    }

    fun onAppRestart() {
        FinAppTrace.d(TAG, String.format("MiniApp[%s] onRestart", appId))
    }

    /**
     * Each lifecycle method notifies the server first and then the loader, in that order.
     */
    fun onAppStart() {
        FinAppTrace.d(TAG, "onAppStart : " + appId + ", " + activityName)
        activity.invokeAidlServerApi("onAppStart") {
            it.onAppStart(appId)
        }
        finAppletLoader.onStart()
    }

    fun onAppResume() {
        FinAppTrace.d(TAG, "onAppResume : " + appId + ", " + activityName)
        activity.invokeAidlServerApi("onAppResume") {
            it.onAppResume(appId)
        }
        finAppletLoader.onResume()
    }

    fun onAppPause() {
        FinAppTrace.d(TAG, "onAppPause : " + appId + ", " + activityName)
        activity.invokeAidlServerApi("onAppPause") {
            it.onAppPause(appId)
        }
        finAppletLoader.onPause()
    }

    /**
     * After stopping, gestures on the root page are turned off until onNewIntent starts the
     * container again.
     */
    fun onAppStop() {
        FinAppTrace.d(TAG, "onAppStop : " + appId + ", " + activityName)
        activity.invokeAidlServerApi("onAppStop") {
            it.onAppStop(appId)
        }
        finAppletLoader.onStop()
        setPageGestureEnabled(false)
    }

    /**
     * The server gets the full process record so it can remove this instance. Receiver unregister
     * errors are printed and teardown goes on. The temp directory is cleared only when a framework
     * version is known, since it is keyed by store, version and appId.
     */
    fun onAppDestroy() {
        FinAppTrace.d(TAG, "onAppDestroy : " + appId + ", " + activityName)
        activity.invokeAidlServerApi("onAppDestroy") {
            val finAppProcess = FinAppProcess(
                    Process.myPid(),
                    activity.taskId,
                    activityName,
                    appId,
                    mFinAppInfo.appType ?: "",
                    mFinAppInfo.appVersion ?: "",
                    mFinAppInfo.md5 ?: "",
                    mFinAppInfo.finStoreConfig.storeName ?: "",
                    mFinAppInfo.frameworkVersion ?: ""
            )
            it.onAppDestroy(finAppProcess)
        }

        FinAppTrace.d(TAG, "MiniApp[$appId] close")

        try {
            activity.unregisterReceiver(networkConnectivityReceiver)
            activity.unregisterReceiver(subscribeReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }

        EventHelper.release()
        finAppletLoader.onDestroy()

        mFinAppInfo.frameworkVersion?.let {
            FinAppFileUtil.clearTempDir(activity, storeName, it, appId)
        }
    }

    /**
     * A startup that ended in error is replaced by recreating the activity. Bad config or info
     * JSON is printed and skipped, and the old values are kept.
     */
    fun onNewIntent(intent: Intent?) {
        FinAppTrace.d(TAG, "onNewIntent")
        if (intent == null) return
        if (finAppletLoader.startupManager.isError()) {
            activity.smoothRecreate()
            return
        }
        // 更新 FinAppConfig
        try {
            val finAppConfigJson = intent.getStringExtra("finAppConfig")
            if (!finAppConfigJson.isNullOrBlank()) {
                mFinAppConfig = gSon.fromJson<FinAppConfig>(finAppConfigJson, FinAppConfig::class.java)
            }
        } catch (e: Exception) {
            e.printStackTrace()
            // 忽略
        }

        // 更新 FinAppInfo
        try {
            val tmpFinAppInfoJson = intent.getStringExtra("finAppInfo")
            if (!tmpFinAppInfoJson.isNullOrBlank()) {
                val tmpFinAppInfo = gSon.fromJson<FinAppInfo>(tmpFinAppInfoJson,
                        FinAppInfo::class.java)
                // If the running info had a framework version and the incoming one has none, the
                // temp directory of the old version is cleared.
                if (::mFinAppInfo.isInitialized && mFinAppInfo.frameworkVersion != null) {
                    if (tmpFinAppInfo.frameworkVersion == null) {
                        FinAppFileUtil.clearTempDir(activity, storeName, mFinAppInfo.frameworkVersion, appId)
                    }
                }
                // If the loader refuses the new info, the activity is recreated and the rest of
                // this method, including the singleTask refresh, is skipped.
                if (!finAppletLoader.canOpenApplet(tmpFinAppInfo)) {
                    activity.smoothRecreate()
                    return
                }

                finAppletLoader.startupManager.startContainer()
                setPageGestureEnabled(true)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        // singleTask is read again because the new intent may change it.
        singleTask = LaunchIntentHandler.isSingleTask
        finAppletLoader.onNewIntent(intent)
    }

    /**
     * Back is handled by the first step that applies: leave video fullscreen, background the task
     * when there is no page, do nothing while a navigation is pending, go back in web history, ask
     * for confirmation before popping, pop the page stack, or else background the task.
     */
    fun onBackPressed() {

        // 视频全屏状态下，直接退出全屏
        if (PlayerWindowManager.isFullscreen()) {
            PlayerWindowManager.stopFullscreen(activity)
            return
        }

        val page = getCurrentPage()
        if (page == null) {
            activity.moveTaskToBack(true)
            return
        }

        // Back presses that arrive during a navigation are ignored so that no second navigation
        // starts.
        if (page.hasPendingNavigation()) {
            return
        }

        if (page.goBackInWebView()) {
            return
        }

        if (page.hasDialogMessage()) {
            page.showConfirmDialog(DialogInterface.OnClickListener { _, _ ->
                this.pageManager?.navigateBack()
            })
            return
        }

        if (this.pageManager?.navigateBack() == true) {
            return
        }

        activity.moveTaskToBack(true)
    }

    fun releaseLoader() {
        finAppletLoader.reset()
    }

    fun launchApplet(appId: String, params: String?) {
        finAppletLoader.setTitle(params)
    }

    /**
     * The activity finishes and then starts again with its own intent. FLAG_ACTIVITY_CLEAR_TASK is
     * added only when not singleTask. Transition (0, 0) removes the animation.
     */
    fun restartSelf() {
        activity.finish()
        val intent = activity.intent
        val newIntent = IntentUtils.addFlagsIf(intent, Intent.FLAG_ACTIVITY_CLEAR_TASK) { !singleTask }

        activity.startActivity(newIntent)

        activity.overridePendingTransition(0, 0)
    }

    fun getCurrentAppletInfo(): String {
        return gSon.toJson(mFinAppInfo)
    }

    fun onMemoryLow() {
        finAppletLoader.notifyServiceSubscribeHandler("onMemoryWarning", "{}", 0)
    }

    fun captureScreenshot(): Bitmap? {
        return pageManager?.getCurrentPage()?.captureScreenshot(true)
    }

    fun notifyServiceSubscribe(event: String?, params: String?, webViewId: Int) {
        finAppletLoader.notifyServiceSubscribeHandler(event, params, webViewId)
    }

    fun onPageEvent(callback: ICallback?, event: String?, params: String?) {
        FinAppTrace.d(TAG, String.format("onPageEvent(%s, %s)", event, params))
        pageManager?.onPageEvent(event, params, callback, finAppletLoader)
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        finAppletLoader.onActivityResult(requestCode, resultCode, data, null)
    }

    /**
     * An unknown webViewId falls back to the current page; with no pages at all the block is not
     * run.
     */
    fun withAppletPageView(webViewId: Int, block: (AppletPageView) -> Unit) {
        (pageManager?.getPage(webViewId) ?: pageManager?.getCurrentPage())?.let(block)
    }

    fun attachLoader() {
        pageManager?.attachLoader(finAppletLoader)
    }

    fun invokePageHandler(handler: String?, params: String?, webViewId: Int, cb: ValueCallback<String>?) {
        (pageManager?.getPage(webViewId) ?: pageManager?.getCurrentPage())?.webSubscribeCallback(handler, params, webViewId, cb)
    }

    fun invokeSubscribeHandler(handler: String?, params: String?, webviewId: Int, cb: ValueCallback<String>?) {
        finAppletLoader.evaluateScript(handler, params, webviewId, cb)
    }

    // 通知服务层后立即以空结果回调
    fun sendToPage(event: String?, params: String?, webViewId: Int, cb: ValueCallback<String>?) {
        notifyServiceSubscribe(event, params, webViewId)
        cb?.onReceiveValue("")
    }

    fun notifyPageEvent(webViewId: Int, params: String?) {
        // A page event is the page's route event, published to the service under its webViewId.
        notifyServiceSubscribe("onAppRoute", params, webViewId)
    }

    fun getWebViewInfo(cb: ValueCallback<String>?) {
        val htmlWebViewUrl = pageManager?.getCurrentPage()?.htmlWebViewUrl
        val htmlWebViewUserAgent = pageManager?.getCurrentPage()?.htmlWebViewUserAgent
        val json = JsonObject()
        json.addProperty("url", htmlWebViewUrl)
        json.addProperty("userAgent", htmlWebViewUserAgent)
        cb?.onReceiveValue(json.toString())
    }

    fun loadPath(path: String?) {
        // Reloads the applet at path through the reLaunch page event, for example
        // {"url":"pages/index"}; a null path is dropped by JSONObject.put, giving "{}".
        onPageEvent(null, "reLaunch", JSONObject().put("url", path).toString())
    }

    /**
     * Unlike canGoBack, web history counts here: one page that can go back in its web view gives
     * true, while canGoBack gives false because the count is 1.
     */
    fun hasPreviousPage(): Boolean {
        val page = getCurrentPage()
        if (page != null && page.canHtmlWebViewGoBack()) {
            return true
        }
        return (pageManager?.getPageCount() ?: 0) > 1
    }

    fun canGoBack(): Boolean {
        return (pageManager?.getPageCount() ?: 0) > 1
    }

    fun invokeCallback(cb: ICallback?, params: String?, handlerName: String?) {
        pageManager?.invokeCallback(cb, params, handlerName, finAppletLoader)
    }

    /**
     * Returns the field after the server call. If the call does not set it, the last stored map is
     * returned, which starts as null.
     */
    fun getRegisterNativeViews(): Map<String, String>? {
        activity.invokeAidlServerApi("getRegisterNativeViews") {
            registerNativeViews = it.getRegisterNativeViews()
            null
        }
        return registerNativeViews
    }

    fun getInnerRegisterNativeViews(): Map<String, String>? {
        activity.invokeAidlServerApi("getInnerRegisterNativeViews") {
            innerRegisterNativeViews = it.getInnerRegisterNativeViews()
            null
        }
        return innerRegisterNativeViews
    }

    fun callInMainProcess(name: String, params: String?, callback: IApiCallback?) {
        activity.invokeAidlServerApi("callInMainProcess") {
            it.callInMainProcess(name, params, callback)
        }
    }

    /**
     * The title is set at once. The icon arrives later from an async load and is applied on the UI
     * thread; if loading fails, the title-only description stays.
     */
    fun updateTaskDescription() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val title = mFinAppInfo.appTitle ?: ""
            activity.setTaskDescription(
                    ActivityManager.TaskDescription(
                            title
                    ))
            ImageLoader.get(activity).load(mFinAppInfo.appAvatar, object : BitmapCallback {
                override fun onLoadSuccess(r: Bitmap) {
                    activity.runOnUiThread {
                        activity.setTaskDescription(ActivityManager.TaskDescription(
                                title,
                                r
                        ))
                    }
                }

                override fun onLoadFailure() {

                }
            })
        }
    }

    fun showCurrentPageHeader() {
        loadingPage.onUpdate(mFinAppInfo.appTitle ?: "", mFinAppInfo.appAvatar ?: "")
    }

    /**
     * Certificates are stored only when organId matches the applet's groupId; other organizations
     * are ignored.
     */
    fun syncDomainCrts(organId: String, domainCrts: List<DomainCrt>) {
        FinAppTrace.d(TAG, "syncDomainCrts " + organId + ", " + mFinAppInfo.groupId + ", \r\n " + domainCrts.toString())
        if (organId == mFinAppInfo.groupId) {
            FinAppDataSource.setDomainCerts(domainCrts)
        }
    }

    // 仅当进程信息指向当前页面实例时执行
    fun runIfCurrentProcess(finAppProcess: FinAppProcess, action: () -> Unit) {
        // All four fields must match, so a record for another process, task, activity instance or
        // applet does nothing.
        if (finAppProcess.processId == Process.myPid() && finAppProcess.taskId == activity.taskId
                && finAppProcess.activityName == activityName && finAppProcess.appId == appId) {
            action()
        }
    }

    /**
     * Returns false until the loading page exists. While the startup manager reports idle for this
     * appId, the task is brought to front unless it must stay in the background, and true is
     * returned.
     */
    fun isLoadingApp(appId: String?): Boolean {
        if (!::loadingPage.isInitialized) {
            return false
        }
        if (appId == this.appId) {
            // The launch is still loading until one of the page states is reached (isIdle).
            val isLoading = finAppletLoader.startupManager.isIdle()
            FinAppTrace.d(TAG, "isLoading: $isLoading, mAppId: ${this.appId}, finAppletLoadingLayout.visibility: ${loadingPage.loadingLayout.visibility}")
            if (isLoading) {
                if (!AppletStateCheck.shouldKeepInBackground()) {
                    activity.moveTaskToFront()
                }
                return true
            }
        }
        return false
    }

    /**
     * Sets a flag that skips the navigation bar refresh once, for the next orientation change that
     * has a current page.
     */
    fun prepareVideoFullscreen() {
        skipNextOrientation = true
    }

    fun syncApp() {
        activity.invokeAidlServerApi("syncApp") {
            val finAppProcess = FinAppProcess(
                    Process.myPid(),
                    activity.taskId,
                    activityName,
                    mFinAppInfo.appId ?: "",
                    mFinAppInfo.appType ?: "",
                    mFinAppInfo.appVersion ?: "",
                    mFinAppInfo.md5 ?: "",
                    mFinAppInfo.finStoreConfig.storeName ?: "",
                    mFinAppInfo.frameworkVersion ?: ""
            )
            it.syncApp(finAppProcess)
        }
    }

    /**
     * When dark mode auto-adapt is on and uiMode differs from the stored field, the activity is
     * recreated, and orientation is still handled after that. The orientation starts as UNDEFINED,
     * so the first real value such as PORTRAIT counts as a change; a repeated value returns early.
     */
    fun onConfigurationChanged(newConfig: Configuration) {
        val uiMode = newConfig.uiMode
        if (mFinAppConfig.uiConfig != null && mFinAppConfig.uiConfig!!.isAutoAdaptDarkMode
                && !(uiMode == this.uiMode)) {
            activity.smoothRecreate()
        }
        val newOrientation = newConfig.orientation
        if (orientation == newOrientation) {
            return
        }
        orientation = newOrientation
        getCurrentPage()?.also {
            // The flag is cleared here, so only one orientation change is skipped.
            if (skipNextOrientation) {
                skipNextOrientation = false
            } else {
                it.refreshNavigationBar(it.pagePath)
            }
        }
        pageManager?.onOrientationChanged(newOrientation)

        // The resize is sent only once the layout exists and the loader has its applet config.
        appletLayout?.let { layout ->
            finAppletLoader.runIfInitialized({
                layout.sendResize(it.appletConfig, newOrientation)
            })
        }

    }

    fun getFrameworkVersion(): String {
        return mFinAppInfo.frameworkVersion
    }

    fun getCurrentPage(): AppletPageView? {
        return pageManager?.getCurrentPage()
    }

    fun getButtonContainer(): RelativeLayout? {
        // Pages without their own button container fall back to the one on the navigation bar.
        return getCurrentPage()?.buttonContainer ?: navigationBar.buttonContainer
    }

    fun getNavigationBarHeight(): Int {
        return appletLayout?.getNavigationBarHeight() ?: 0
    }

    /**
     * The navigation bar height in pixels, or 0 before initAppletLayout.
     */
    val pageOffsetY: Int
        get() = appletLayout?.getNavigationBarHeightInPixel() ?: 0

    fun getTabBarHeights(): JSONObject? {
        return appletLayout?.getTabBarHeights()
    }

    fun getAppletLayout(): MeasureManager? {
        return appletLayout
    }

    fun getPageManager(): PageManager? {
        return pageManager
    }

    /**
     * The activity task is finished only when the applet is bound to the main process; otherwise a
     * lost binder is only ignored.
     */
    fun onBinderDied() {
        if (mFinAppConfig.isBindAppletWithMainProcess) {
            FinAppTrace.d(TAG, "binderDied,kill process")
            FinAppProcessPool.finishActivityTask(activity)
        }
    }

    /**
     * Gives an empty string when the info map, the key or a String value is missing.
     */
    val storeAppJson: String
        get() {
            val storeApp = mFinAppInfo.info?.get("finStoreApp")
            return if (storeApp is String) {
                storeApp
            } else ""
        }

    val appId: String
        get() = mFinAppInfo.appId

    val finStoreConfig: FinStoreConfig
        get() = mFinAppInfo.finStoreConfig

    val storeName: String
        get() = finStoreConfig.storeName


    companion object {
        private const val TAG = "FinAppletContainer"
    }

}
