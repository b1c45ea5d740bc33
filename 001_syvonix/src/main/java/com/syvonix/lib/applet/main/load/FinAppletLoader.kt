/*
 * Hosts one applet inside FinAppHomeActivity. It picks a load path from the app's type. On the
 * first successful download, or on startApplet, it builds the API managers and the ServiceView on
 * the UI thread and attaches them to the activity's container. From then on it passes lifecycle
 * calls, service callbacks, page events and network changes to the service, the two API managers
 * and the state manager's current state. Most of this goes through runOnApplet, which acts only
 * once appService is initialized, so calls made earlier are dropped. Settings are read from the
 * container on every access, and service-ready params are buffered in pendingServiceParams until
 * the service reports ready.
 */
package com.syvonix.lib.applet.main.load

import android.content.Intent
import android.util.Log
import android.webkit.ValueCallback
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiManager
import com.syvonix.lib.applet.api.WebApiManager
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.remotedebug2.RemoteDebugManager
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.lifecycle.Lifecycle
import com.syvonix.lib.applet.lifecycle.LifecycleObserver
import com.syvonix.lib.applet.main.AppletUpdateManager
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.FinAppletEventManager
import com.syvonix.lib.applet.main.event.IFinAppletEventCallback
import com.syvonix.lib.applet.main.state.FinAppletStateManager
import com.syvonix.lib.applet.main.state.FinAppletStateManagerApi as IFinAppletStateManager
import com.syvonix.lib.applet.main.error.AlertErrorPage
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.network.api.appletApi
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.PrivacySetting
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.service.ServiceView
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.download.AppSyncManager
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.download.FinAppDownloader
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import com.syvonix.lib.applet.ui.enableDisplayCutout
import com.syvonix.lib.applet.utils.common.QueryUtil
import com.google.gson.JsonObject
import java.net.URLDecoder
import org.json.JSONObject

class FinAppletLoader(
    private val activity: FinAppHomeActivity
) : AppletHost {

    private lateinit var apisManager: ApiManager
    private lateinit var webApisManager: WebApiManager
    /**
     * Assigned only in initManagers; isAppServiceInitialized tests this property to decide whether
     * any manager exists yet.
     */
    override lateinit var appService: ServiceView
        private set

    /**
     * Holds onServiceReadyDone params that arrived before the service was ready; onServiceReady
     * sends them and clears this field.
     */
    private var pendingServiceParams: String? = null

    /**
     * Turns events from the load entry into onAppletEvent calls, passing notifyState through and
     * leaving extra and time at their defaults.
     */
    val finAppletEventCallback: IFinAppletEventCallback by lazy {
        object : IFinAppletEventCallback {
            override fun onEvent(eventName: String, notifyState: Boolean) {
                onAppletEvent(eventName, notifyState = notifyState)
            }
        }
    }
    /**
     * Built lazily with the event callback above, so events raised while loading reach the event
     * manager and, when asked, the state manager.
     */
    val finAppletLoadEntry: IFinAppletLoadEntry by lazy {
        FinAppletLoadEntry(
            activity,
            finAppletEventCallback
        )
    }
    val finAppletEventManager: FinAppletEventManager by lazy { FinAppletEventManager() }
    override val finAppletStateManager: IFinAppletStateManager by lazy { FinAppletStateManager(activity) }
    val appletUpdateManager: AppletUpdateManager by lazy { AppletUpdateManager(activity) }
    override val finAppDownloader: FinAppDownloader by lazy { FinAppDownloader(activity) }

    // Set once the loading state has already been refreshed at service start.
    private var serviceStarted = false
    /**
     * Created once and reused, so registering again after unregistering adds the same instance.
     */
    private var lifecycleObserver: LifecycleObserver? = null

    /**
     * Each of these getters reads through activity.finAppletContainer on every access, so values
     * follow later changes to the container instead of being captured once.
     */
    private val container
        get() = activity.finAppletContainer

    private val finAppConfig
        get() = container.finAppConfig

    private val finAppInfo
        get() = container.finAppInfo

    private val finStoreConfig
        get() = container.finStoreConfig

    private val appId
        get() = container.appId

    private val sdkVersion
        get() = container.sdkVersion

    private val appConfig
        get() = container.appConfig

    /**
     * The !! throws a NullPointerException if the container has no service when this is read.
     */
    private val finAppletService
        get() = container.finAppletService!!

    /**
     * The !! throws a NullPointerException if the container has no loading manager when this is
     * read.
     */
    private val loadingManager
        get() = container.loadingManager!!

    private fun isAppServiceInitialized(): Boolean {
        return ::appService.isInitialized
    }

    private fun getAppDbManager(): StoreManager {
        return StoreManager.getInstance(activity.application)
    }

    private fun refreshLoadingState() {
        finAppletStateManager.setLoading(false)
    }

    private var privacySettingRequested = false
    /**
     * Runs only for apps that are neither test nor non-library apps and whose privacySettingType
     * is 2. The flag is set right after enqueueing rather than on response, so at most one request
     * is sent per loader, and a failed one is not retried.
     */
    private fun fetchPrivacySetting() {
        if (!FinAppDataSource.isTestApp(finAppInfo) && !FinAppDataSource.isNonLibraryApp(finAppInfo) &&
            finAppInfo.privacySettingType == 2
        ) {
            if (privacySettingRequested) {
                return
            }
            appletApi().getAppletPrivacySetting(gSon.toJson(finAppInfo.finStoreConfig), finAppInfo.appId)
                .enqueue(object : Callback<ApiResponse<PrivacySetting>> {

                    override fun onResponse(
                        call: Call<ApiResponse<PrivacySetting>>,
                        response: Response<ApiResponse<PrivacySetting>>
                    ) {
                        if (response.isSuccessful) {
                            (response.body() as ApiResponse<PrivacySetting>).data?.also {
                                getAppDbManager().privacySettingStore().save(it)
                            }
                            Log.d(TAG, "getAppletPrivacySetting success")
                        } else {
                            FinAppTrace.d("RestUtil", "response is not successful:$response")
                            val errorResponse = response.errorBody()?.string()
                            // Uses the error field parsed from the error body when it is
                            // non-blank, otherwise the raw body text. For example, a body whose
                            // parsed error is blank yields the whole body string.
                            val errorMsg: String? =
                                getResponseError(errorResponse)?.error?.takeIf { it.isNotBlank() } ?: errorResponse
                            Log.e(TAG, "getAppletPrivacySetting fail", Throwable(errorMsg))
                        }
                    }

                    override fun onFailure(call: Call<ApiResponse<PrivacySetting>>, t: Throwable) {
                        FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                        Log.e(TAG, "getAppletPrivacySetting fail", t)
                    }

                })
            privacySettingRequested = true
        }
    }

    /**
     * The order matters. appConfig must be put on the container before onAppConfigReady and before
     * the managers read the appConfig getter. apisManager must exist before ServiceView, which
     * takes it. Attach runs last, once all three exist. Both callers invoke this only while
     * appService is uninitialized.
     */
    private fun initManagers() {
        FinAppTrace.d(TAG, "onCreate")
        container.appConfig = AppConfig(finAppInfo.appId, appId, sdkVersion, finAppConfig)
        container.onAppConfigReady()
        apisManager = ApiManager(activity, this, appConfig)
        apisManager.onCreate()
        webApisManager = WebApiManager(activity, this, appConfig)
        webApisManager.onCreate()
        appService = ServiceView(activity, this, apisManager)
        registerLifecycleObserver()
        FinAppDataSource.init(activity.application)
        // The success callback does nothing, so the result of the sync is not used here.
        syncApp()

        container.attach(
            webApisManager,
            apisManager,
            appService
        )
    }

    private fun registerLifecycleObserver() {
        if (lifecycleObserver == null) {
            lifecycleObserver = object : LifecycleObserver {}
        }
        // The observer has no overridden methods; it is added to the activity's registry and
        // removed again in onDestroy.
        activity.lifecycleRegistry.addObserver(lifecycleObserver!!)
    }

    private fun unregisterLifecycleObserver() {
        lifecycleObserver?.also {
            activity.lifecycleRegistry.removeObserver(it)
        }
    }

    private fun syncApp() {
        FinAppTrace.d(TAG, "sync app")
        AppSyncManager().syncApplet(activity, finAppInfo, object : FinSimpleCallback<Any>() { override fun onSuccess(result: Any) {} })
    }

    /**
     * The params come from the container's top page when there is one, otherwise from the start
     * params, and are an empty map if neither exists.
     */
    private fun buildPageParams(): Map<String, Any?> {
        return mutableMapOf<String, Any?>().apply {
            val topPageInfo = container.topPage
            if (topPageInfo != null) {
                // For example, a page path of "pages/index.html?a=1" gives the path "pages/index",
                // and the query is built from "a=1" with each key and value decoded. A path without
                // "?" gets a null query.
                put("path", topPageInfo.pagePath?.substringBefore("?")?.removeSuffix(".html"))
                put(
                    "query",
                    topPageInfo.pagePath?.takeIf { it.contains("?") }
                        ?.substringAfter("?")
                        ?.let { QueryUtil.toMap(it) }
                        ?.entries
                        ?.associate { URLDecoder.decode(it.key) to URLDecoder.decode(it.value) }
                )
                // referrerInfo and relaunch are added only when present or true, so they are
                // absent rather than null or false.
                if (finAppInfo.startParams?.referrerInfo != null) {
                    put("referrerInfo", finAppInfo.startParams?.referrerInfo)
                }
                if (container.isRelaunch()) {
                    put("relaunch", true)
                }
            } else if (finAppInfo.startParams != null) {
                // Unlike the top-page branch, this path keeps any ".html" suffix and "?" part, and
                // the query values are not URL-decoded.
                put("path", finAppInfo.startParams.pageURL)
                put("query", finAppInfo.startParams.launchParams?.let { QueryUtil.toMap(it) })
                put("referrerInfo", finAppInfo.startParams?.referrerInfo)
            }
        }
    }

    private fun notifyAppEnterForeground(params: String) {
        runOnApplet({
            appService.subscribeHandler("onAppEnterForeground", params, finAppletService.currentPageId())
        })

        // Zero means no open time is recorded yet, so only the first foreground notice sets it;
        // reportAppletEvent reads it later.
        if (FinAppDataSource.getAppOpenTime() == 0L) {
            FinAppDataSource.setAppOpenTime(System.currentTimeMillis())
        }
    }

    private fun notifyAppEnterBackground() {
        runOnApplet({
            appService.subscribeHandler(
                "onAppEnterBackground",
                "{\"mode\":\"hang\"}",
                finAppletService.currentPageId()
            )
        })
    }

    override fun onServiceStart() {
        FinAppTrace.d(TAG, "onServiceStart()")
        // Remote debugging needs debugInfo; the !! throws if a remoteDebug app has none.
        if (finAppInfo.appType == "remoteDebug") {
            RemoteDebugManager.startDebugging(
                activity,
                finAppInfo.debugInfo!!.channelId,
                finAppInfo.debugInfo!!.url
            )
        }
        // When loading does not wait for service ready, loading ends here, and serviceStarted
        // keeps onServiceReady from ending it a second time.
        if (!FinAppDataSource.loadOptions.isWaitServiceReady()) {
            serviceStarted = true
            refreshLoadingState()
        }
    }

    override fun onServiceLoading() {
        FinAppTrace.d(TAG, "onServiceLoading()")
        loadingManager.startLoad(appService)
    }

    override fun onServiceReady() {
        FinAppTrace.d(TAG, "onServiceReady()")
        // The display cutout is enabled only outside the float model.
        if (!FinAppDataSource.finAppConfig.isFloatModel) {
            activity.enableDisplayCutout()
        }
        if (!serviceStarted) {
            refreshLoadingState()
        }
        // Sends any onServiceReadyDone params buffered before the service was ready, before the
        // service is told it is ready.
        onServiceReadyDone(pendingServiceParams, true)
        finAppletService.onServiceReady()
    }

    override fun onLaunchCalled() {
        FinAppTrace.d(TAG, "onLaunchCalled()")
        // Posted to the UI thread, since this callback may arrive on another thread.
        activity.runOnUiThread {
            appletUpdateManager.onLaunchCalled()
        }
    }

    override fun notifyPageSubscribeHandler(
        event: String?,
        params: String?,
        viewIds: IntArray?
    ) {
        // The log lists viewIds first, then event and params.
        FinAppTrace.d(
            TAG,
            String.format("notifyPageSubscribeHandler(%s, %s, %s)", viewIds?.contentToString(), event, params)
        )
        finAppletService.notifyPageSubscribeHandler(event, params, viewIds)
    }

    override fun notifyWebSubscribeHandler(
        event: String?,
        params: String?,
        viewIds: IntArray?
    ) {
        FinAppTrace.d(
            TAG,
            String.format("notifyWebSubscribeHandler(%s, %s, %s)", viewIds?.contentToString(), event, params)
        )
        finAppletService.notifyWebSubscribeHandler(event, params, viewIds)
    }

    /**
     * Forwards every event to the service, then looks for two events that change container or
     * state-manager state.
     */
    override fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int) {
        runOnApplet({
            FinAppTrace.d(TAG, String.format("notifyServiceSubscribeHandler('%s', %s, %s)", event, params, viewId))
            appService.subscribeHandler(event, params, viewId)
            when (event) {
                "custom_event_PAGE_EVENT" -> {
                    if (!params.isNullOrBlank()) {
                        // For params {"data":{"eventName":"__DOMReady"}}, the page for viewId is
                        // found and its path is passed to onPageDomReady. Params that are not a
                        // JSON object make the JSONObject constructor throw.
                        val eventName = JSONObject(params).optJSONObject("data")?.optString("eventName")
                        if (eventName == "__DOMReady") {
                            finAppletService.findPage(viewId)?.also {
                                container.onPageDomReady(it.path)
                            }
                        }
                    }
                }
                DOM_CONTENT_LOADED -> {
                    FinAppTrace.d(TAG, "DOMContentLoaded")
                    // Runs only until a cold start is recorded. The start pageURL is used, or
                    // appConfig.rootPath when it is null or blank. For example, "/pages/index"
                    // becomes "pages/index", and a page path of "pages/index.html" contains it, so
                    // "cold_start" is reported with that path.
                    if (!FinAppDataSource.isColdStartRecorded()) {
                        finAppletService.findPageView(viewId)?.also {
                            var pageUrl =
                                FinAppDataSource.getStartParams2()?.let {
                                    it.pageURL ?: ""
                                }.let { if (it.isNullOrBlank()) appConfig.rootPath else it }
                            if (pageUrl.startsWith("/")) {
                                pageUrl = pageUrl.substring(1)
                            }
                            if (it.pagePath?.contains(pageUrl) == true) {
                                finAppletStateManager.onPageEvent("cold_start", it.pagePath)
                            }
                        }
                    }
                }
            }
        })
    }

    override fun onPageEvent(event: String?, params: String?, callback: ICallback?) {
        activity.finAppletContainer.handlePageEvent(event, params, false, callback)
    }

    override fun onApplyUpdate() {
        activity.finAppletContainer.applyUpdate()
    }

    override fun onGetPackageFailed(path: String?, pack: Package?) {
        FinAppTrace.d(TAG, "onGetPackageFailed $path, $pack")
        // A null package means the page itself was not found; otherwise the package failed to
        // load. Either way the error has an empty title and is shown with hasDownloadedApplet
        // false.
        val errorMsg = if (pack == null) {
            activity.getString(R.string.fin_applet_page_not_found)
        } else {
            activity.getString(R.string.fin_applet_get_package_failed)
        }
        finAppletStateManager.showError(Error("", errorMsg), false)
    }

    override fun notifyServiceLoadPackageJs(packages: MutableList<Package>) {
        appService.loadPackageJs(packages)
    }

    override fun loadApplet(finAppInfo: FinAppInfo) {
        // The current state is told first. Non-library apps are checked before test apps, so an
        // app matching both takes the non-library path. An appType outside the listed values loads
        // nothing.
        finAppletStateManager.currentState.onLoadApplet()
        when {
            FinAppDataSource.isNonLibraryApp(finAppInfo) -> {
                finAppletLoadEntry.loadNonLibraryApp(finAppInfo)
            }
            FinAppDataSource.isTestApp(finAppInfo) -> {
                finAppletLoadEntry.loadTestApp(finAppInfo)
            }
            else -> {
                when (finAppInfo.appType) {
                    "remoteDebug", "temporary" -> {
                        finAppletLoadEntry.loadTemporaryApp(finAppInfo)
                    }
                    "development" -> {
                        finAppletLoadEntry.loadDevelopmentApp(finAppInfo)
                    }
                    "trial" -> {
                        finAppletLoadEntry.loadTrialApp(finAppInfo)
                    }
                    "review" -> {
                        finAppletLoadEntry.loadReviewApp(finAppInfo)
                    }
                    "release" -> {
                        finAppletLoadEntry.loadReleaseApp(finAppInfo)
                    }
                }
            }
        }
    }

    override fun onStart() {
        finAppletStateManager.currentState.onStart()
    }

    override fun onResume() {
        // While an AlertErrorPage is shown, the foreground notice and the page and manager resumes
        // are skipped, but the state object still gets onResume.
        if (finAppletStateManager.currentState !is AlertErrorPage) {
            notifyAppEnterForeground(gSon.toJson(buildPageParams()))
        }

        if (finAppletStateManager.currentState !is AlertErrorPage) {
            runOnApplet({
                finAppletService.currentPage()?.onResume()
                apisManager.onResume()
                webApisManager.onResume()
            })
        }
        finAppletStateManager.currentState.onResume()
    }

    override fun onPause() {
        // The managers pause before the state object does, and only once they exist.
        runOnApplet({
            apisManager.onPause()
            webApisManager.onPause()
        })
        finAppletStateManager.currentState.onPause()
    }

    override fun onStop() {
        // The background notice is sent before the state handles onStop.
        notifyAppEnterBackground()
        finAppletStateManager.currentState.onStop()
    }

    override fun onDestroy() {
        // Debugging stops and the observer is removed even when the managers were never created;
        // the managers and service are destroyed only if they exist.
        if (finAppInfo.appType == "remoteDebug") {
            RemoteDebugManager.stopDebugging()
        }
        unregisterLifecycleObserver()
        runOnApplet({
            apisManager.onDestroy()
            webApisManager.onDestroy()
            finAppletService.destroy()
        })
        finAppletStateManager.currentState.onDestroy()
    }

    override fun handleNewAppletInfo(finAppInfo: FinAppInfo): Boolean {
        // Returns true only when it reloaded the applet. Non-library and test apps always reload.
        // A release app reloads only when the current app is also release and no download of it is
        // running. Every other case returns false and leaves handling to the caller.
        when {
            FinAppDataSource.isNonLibraryApp(finAppInfo) || FinAppDataSource.isTestApp(finAppInfo) -> {
                activity.finAppletContainer.reload(finAppInfo)
                return true
            }
            finAppInfo.appType == "release" &&
                    finAppInfo.appType == container.finAppInfo.appType -> {
                if (!finAppDownloader.isDownloading(finAppInfo)) {
                    activity.finAppletContainer.reload(finAppInfo)
                    finAppletLoadEntry.loadReleaseApp(finAppInfo)
                    return true
                }
            }
        }
        return false
    }

    override fun onNewIntent(intent: Intent) {
        runOnApplet({
            apisManager.onNewIntent(intent)
            webApisManager.onNewIntent(intent)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        runOnApplet({
            apisManager.onActivityResult(requestCode, resultCode, data)
            webApisManager.onActivityResult(requestCode, resultCode, data)
            finAppletService.onActivityResult(requestCode, resultCode, data)
        })
    }

    /**
     * The action runs with this loader as its receiver when appService exists; otherwise the
     * optional fallback runs, if one is given.
     */
    override fun runOnApplet(action: AppletHost.() -> Unit, function: (() -> Unit)?) {
        if (isAppServiceInitialized()) {
            action(this)
        } else {
            function?.invoke()
        }
    }

    override fun onNetworkStatusChange(isConnected: Boolean, networkType: String) {
        runOnApplet({
            // Example payload: {"isConnected":true,"networkType":"wifi"}, sent to the current
            // page.
            val extraData = JsonObject().apply {
                addProperty("isConnected", isConnected)
                addProperty("networkType", networkType)
            }
            appService.subscribeHandler(
                "onNetworkStatusChange",
                extraData.toString(),
                finAppletService.currentPageId()
            )
        })
    }

    override fun reportAppletEvent() {
        // The same timestamp fills two arguments. Missing app fields become empty strings, and the
        // open time comes from notifyAppEnterForeground.
        val now = System.currentTimeMillis()
        eventRecorder.record(
            finAppInfo.appId ?: "",
            finAppInfo.appVersion ?: "",
            finAppInfo.sequence,
            finAppInfo.isGrayVersion,
            finAppInfo.frameworkVersion ?: "",
            finAppInfo.groupId ?: "",
            finStoreConfig.apiServer,
            now,
            FinAppDataSource.getAppOpenTime(),
            now,
            container.topPage?.pagePath ?: ""
        )
    }

    override fun callServiceSubscribeHandler(
        event: String?,
        params: String?,
        viewId: Int,
        callback: ValueCallback<String>?
    ) {
        runOnApplet({ appService.evaluateSubscribeHandler(event, params, viewId, callback) })
    }

    // Sends "onServiceReadyDone" once the service is ready; until then the params are kept.
    override fun onServiceReadyDone(pendingParams: String?, fromServiceReady: Boolean) {
        // Called from onServiceReady, it ignores pendingParams and sends whatever was stored.
        // Otherwise it sends immediately when the service is ready, using "{}" for null params, or
        // else stores the params; a second call before ready replaces the earlier stored value.
        // Events go to viewId 0.
        if (fromServiceReady) {
            pendingServiceParams?.also {
                notifyServiceSubscribeHandler("onServiceReadyDone", it, 0)
                pendingServiceParams = null
            }
        } else {
            if (appService.isServiceReady()) {
                notifyServiceSubscribeHandler(
                    "onServiceReadyDone",
                    pendingParams ?: "{}",
                    0
                )
            } else {
                pendingServiceParams = pendingParams ?: "{}"
            }
        }
    }

    override fun onGetAppletInfoSuccess(hasDownloadedApplet: Boolean, needUpdate: Boolean) {
        // Privacy settings are fetched only after applet info succeeds; the update manager result
        // is posted to the UI thread.
        fetchPrivacySetting()
        activity.runOnUiThread {
            appletUpdateManager.onAppletInfoResult(hasDownloadedApplet, needUpdate)
        }
    }

    override fun onGetAppletInfoFailure(hasDownloadedApplet: Boolean, title: String, message: String) {
        FinAppTrace.d(
            TAG,
            "onGetAppletInfoFailure title=$title message=$message hasDownloadedApplet=$hasDownloadedApplet"
        )
        // The error is shown with hasDownloadedApplet, and the update manager is told no update is
        // needed.
        finAppletStateManager.showError(Error(title, message), hasDownloadedApplet)
        activity.runOnUiThread {
            appletUpdateManager.onAppletInfoResult(hasDownloadedApplet, false)
        }
    }

    override fun onDownloadAppletSuccess(hasDownloadedApplet: Boolean) {
        activity.runOnUiThread {
            appletUpdateManager.onDownloadResult(hasDownloadedApplet, true)
            // The first success creates the managers. Then onStart and onResume are replayed if
            // the activity has already reached those states, because the earlier calls skipped the
            // parts that need the managers.
            if (!isAppServiceInitialized()) {
                initManagers()
                if (activity.lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    onStart()
                }
                if (activity.lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    onResume()
                }
            }
        }
    }

    override fun onDownloadAppletFailure(hasDownloadedApplet: Boolean, title: String, message: String) {
        // An error page is shown only when no applet was downloaded before; a blank message is
        // replaced by the default download-failed string.
        if (!hasDownloadedApplet) {
            val errorMsg = if (message.isBlank()) {
                activity.getString(R.string.fin_applet_service_exception_download_failed)
            } else {
                message
            }
            finAppletStateManager.showError(Error(title, errorMsg), false)
        }
        activity.runOnUiThread {
            appletUpdateManager.onDownloadResult(hasDownloadedApplet, false)
        }
    }

    override fun startApplet() {
        activity.runOnUiThread {
            // Same setup and lifecycle replay as a successful download, for a start that needs no
            // download result.
            if (!isAppServiceInitialized()) {
                initManagers()
                if (activity.lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.STARTED)) {
                    onStart()
                }
                if (activity.lifecycleRegistry.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
                    onResume()
                }
            }
        }
    }

    override fun setReferrerInfo(appId: String, extraData: String?) {
        // For appId "abc" and null extraData, the referrer becomes {"appId":"abc","extraData":{}}.
        // extraData must be a JSON object string for the Gson parse.
        val json = JsonObject().apply {
            addProperty("appId", appId)
            add("extraData", gSon.fromJson(extraData ?: "{}", JsonObject::class.java))
        }
        val startParams = finAppInfo.startParams
        if (startParams != null) {
            startParams.referrerInfo = json
        } else {
            // Without start params, new ones are created that carry only the referrer.
            finAppInfo.startParams =
                FinAppInfo.StartParams(null, null, null, json)
        }
    }

    override fun onAppletEvent(eventName: String, extra: String?, time: Long, notifyState: Boolean) {
        val appId: String = finAppInfo.appId
        // The overload is chosen by whether extra is present; the state manager sees the event
        // only when notifyState is true.
        if (extra == null) {
            finAppletEventManager.notifyEvent(appId, eventName, time)
        } else {
            finAppletEventManager.notifyEvent(appId, extra, eventName, time)
        }
        if (notifyState) {
            finAppletStateManager.onEvent(eventName)
        }
    }

    fun recordAppletUsage() {
        // Counts usage only for release apps with a non-blank id that are already in the applet
        // store.
        if (finAppInfo.appType != "release") {
            return
        }
        val appId = finAppInfo.appId
        if (appId.isNullOrBlank()) {
            return
        }
        getAppDbManager().finAppletStore().apply {
            get(appId)?.also {
                // The count and last-used time are updated in the applet store, then the applet is
                // added to the used-applet store under the configured user id.
                it.numberUsed++
                it.timeLastUsed = System.currentTimeMillis()
                update(it)
                getAppDbManager().usedAppletStore().add(it, finAppConfig.userId)
            }
        }
    }

    companion object {
        private const val TAG = "FinAppletLoader"
        private const val DOM_CONTENT_LOADED = "DOMContentLoaded"
    }
}
