/*
 * Drives one applet inside a FinAppHomeActivity. It picks a launch path, builds the API managers
 * and the ServiceView once the applet is ready, and relays lifecycle, network, page and service
 * events between the container, the service and the startup state manager. Control enters through
 * launchApplet, then through setActive or dismiss. These run initManagers on the UI thread only
 * while appService is still unassigned, and replay onStart and onResume if the activity has
 * already passed those states. Until then, runIfInitialized drops every action that needs the
 * service, the API managers or the page manager, so early lifecycle calls reach only the startup
 * state.
 */
package com.syvonix.lib.applet.main.loader

import android.content.Intent
import android.webkit.ValueCallback
import com.syvonix.lib.applet.api.ApiManager
import com.syvonix.lib.applet.api.WebApiManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.lifecycle.Lifecycle
import com.syvonix.lib.applet.lifecycle.LifecycleListener
import com.syvonix.lib.applet.service.ServiceView
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.download.AppSyncManager
import com.syvonix.lib.applet.download.FinAppDownloader
import com.syvonix.lib.applet.ipc.FinAppAidlServer
import com.syvonix.lib.applet.main.MeasureManager
import com.syvonix.lib.applet.main.AppletUpdateManager
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.IEvenHandler
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.main.event.FinAppletEventManager
import com.syvonix.lib.applet.main.state.FinAppletStateManager
import com.syvonix.lib.applet.main.state.FinAppletStateManagerApi
import com.syvonix.lib.applet.main.page.state.ErrorAlertPage
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.ext.screen.enableDisplayCutout
import com.syvonix.uniplugins_mopsdk.R
import com.google.gson.JsonObject

/**
 * Works for one activity, which owns the container; every container-backed getter below reads the
 * container afresh on each call instead of keeping a copy.
 */
internal class FinAppletLoaderImpl(private val activity: FinAppHomeActivity) : AppletComponents {

    /**
     * Assigned only in initManagers; whether it is initialized is the readiness test used by
     * isServiceReady and runIfInitialized.
     */
    private lateinit var appService: ServiceView

    /**
     * The callback reports each event at the time it arrives.
     */
    private val eventCallbackLazy = lazy {
        // The two-argument form passes packName as null, and both forms hand the current time in
        // milliseconds through onFinAppletEvent's viewId parameter.
        object : FinAppletEventCallback {
            override fun onEvent(eventName: String, touchable: Boolean) {
                onFinAppletEvent(eventName, null, System.currentTimeMillis(), touchable)
            }

            override fun onEvent(packName: String, eventName: String, touchable: Boolean) {
                onFinAppletEvent(eventName, packName, System.currentTimeMillis(), touchable)
            }
        }
    }

    private val loadEntryLazy = lazy {
        // Created on first use of loadEntry, and hands the launcher this loader's eventCallback,
        // which creates that callback too if needed.
        AppletLauncher(activity, eventCallback)
    }

    private val eventManagerLazy = lazy {
        FinAppletEventManager()
    }

    private val stateManagerLazy = lazy {
        FinAppletStateManager(activity)
    }

    private val updateManagerLazy = lazy {
        AppletUpdateManager(activity)
    }

    private val downloaderLazy = lazy {
        // Built from the configs the container holds at the moment downloader is first read.
        FinAppDownloader(activity.application, finAppConfig, finStoreConfig)
    }

    private val container: FinAppletContainer
        get() = activity.finAppletContainer

    private val finAppConfig: FinAppConfig
        get() = container.mFinAppConfig

    private val finAppInfo: FinAppInfo
        get() = container.mFinAppInfo

    private val finStoreConfig: FinStoreConfig
        get() = container.finStoreConfig

    private val appPath: String?
        get() = container.mFinAppInfo.appPath

    private val frameworkVersion: String
        get() = container.getFrameworkVersion()

    private val appConfig: AppConfig
        get() = container.mAppConfig

    private val eventHandler: IEvenHandler
        get() = container.getPageManager()!!

    private val measureManager: MeasureManager
        get() = container.getAppletLayout()!!

    private val isServiceReady: Boolean
        get() = ::appService.isInitialized

    /**
     * Holds the onServiceReadyDone params given with flush false while the service was not ready;
     * setPageVisible with flush true sends them and clears them.
     */
    private var pendingEventParams: String? = null

    /**
     * Set by onServiceStart only when no packages are known, so that onServiceReady does not call
     * loadStartPage a second time.
     */
    private var serviceStarted = false

    private var lifecycleObserver: LifecycleListener? = null

    private lateinit var apisManager: ApiManager
    private lateinit var webApisManager: WebApiManager

    val eventCallback: FinAppletEventCallback by eventCallbackLazy
    val loadEntry: AppletStartListener by loadEntryLazy
    val eventManager: FinAppletEventManager by eventManagerLazy
    override val startupManager: FinAppletStateManagerApi by stateManagerLazy
    /**
     * Reading this before initManagers throws UninitializedPropertyAccessException, since it
     * returns the lateinit appService.
     */
    override val appletConfig: ServiceView
        get() = appService
    val updateManager: AppletUpdateManager by updateManagerLazy
    override val downloader: FinAppDownloader by downloaderLazy

    private fun updateLoadingState() {
        startupManager.loadStartPage(false)
    }

    /**
     * Order matters here: AppConfig must exist before the layout and both API managers read it,
     * apisManager must exist before ServiceView receives it, and initPageView runs last because it
     * reads appletConfig, which is backed by appService. Once appService is set, isServiceReady is
     * true, so later calls to setActive or dismiss skip this method.
     */
    private fun initManagers() {
        FinAppTrace.d("FinAppletLoader", "onCreate")

        container.mAppConfig = AppConfig(finAppInfo.appId, appPath, frameworkVersion, finAppConfig)
        container.initAppletLayout(appConfig)

        apisManager = ApiManager(activity, this@FinAppletLoaderImpl, appConfig)
        apisManager.onCreate()

        webApisManager = WebApiManager(activity, this@FinAppletLoaderImpl, appConfig)
        webApisManager.onCreate()

        appService = ServiceView(activity, this@FinAppletLoaderImpl, apisManager)

        initLifecycleObserver()

        val context = activity.application
        FinAppDataSource.initStoreManager(context)

        // Starts the applet sync after the store manager is set up; AppSyncCallback ignores the
        // result.
        syncApp()

        container.initPageView(webApisManager, apisManager, appletConfig)
    }

    private fun initLifecycleObserver() {
        // Created once and reused, so removeLifecycleObserver in onDestroy removes the same
        // instance that was added here.
        if (lifecycleObserver == null) {
            lifecycleObserver = AppletLifecycleObserver()
        }

        activity.lifecycleRegistry.addListener(lifecycleObserver!!)
    }

    private fun removeLifecycleObserver() {
        lifecycleObserver?.let {
            activity.lifecycleRegistry.removeListener(it)
        }
    }

    private fun syncApp() {
        FinAppTrace.d("FinAppletLoader", "sync app")
        val syncManager = AppSyncManager()
        syncManager.syncApplet(activity, finAppInfo, AppSyncCallback(this))
    }

    private fun notifyEnterForeground(params: String?) {
        // The service hears about the foreground only when ready, but the open time is stored
        // regardless. It is set only while it reads 0L; reset writes 0L back after reporting a
        // close, so the next foreground starts a new open time.
        runIfInitialized({
            it.appletConfig.dispatchSubscribeHandler("onAppEnterForeground", params, eventHandler.getCurrentWebViewId())
        })

        if (FinAppDataSource.getAppOpenTime() == 0L) {
            FinAppDataSource.setAppOpenTime(System.currentTimeMillis())
        }
    }

    private fun notifyEnterBackground() {
        runIfInitialized({
            // Always sends the fixed params {"mode":"hang"}; before initialization the notice is
            // dropped.
            it.appletConfig.dispatchSubscribeHandler("onAppEnterBackground", """{"mode":"hang"}""", eventHandler.getCurrentWebViewId())
        })
    }

    private fun restartApplet() {
        // The restart goes through the AIDL server; RestartAppletCallback sends the applet info as
        // JSON once the server is available.
        activity.invokeAidlServerApi("restartApplet", RestartAppletCallback(this))
    }

    override fun onServiceStart() {
        FinAppTrace.d("FinAppletLoader", "onServiceStart()")
        // With no packages known, the service start itself ends the loading state.
        if (!FinAppDataSource.packageManager.hasPackages) {
            serviceStarted = true
            updateLoadingState()
        }
    }

    override fun onServiceLoading() {
        FinAppTrace.d("FinAppletLoader", "onServiceLoading()")
        // Passes the layout's measures to the service while it loads, before it reports ready.
        measureManager.syncToAppService(appletConfig)
    }

    override fun onServiceReady() {
        FinAppTrace.d("FinAppletLoader", "onServiceReady()")

        // The display cutout is enabled only when the app config is not in float mode.
        if (!FinAppDataSource.getFinAppConfig().isFloatModel) {
            activity.enableDisplayCutout()
        }

        if (!serviceStarted) {
            updateLoadingState()
        }

        // flush true sends any onServiceReadyDone params held while the service was not yet ready,
        // then clears them.
        setPageVisible(pendingEventParams, true)

        eventHandler.stopPage()
    }

    override fun onLaunchCalled() {
        FinAppTrace.d("FinAppletLoader", "onLaunchCalled()")
        // Runs on the UI thread; the update manager's other handlers below are reached the same
        // way.
        activity.runOnUiThread { updateManager.onLaunchCalled() }
    }

    override fun notifyPageSubscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        FinAppTrace.d("FinAppletLoader", String.format("notifyPageSubscribeHandler(%s, %s, %s)", viewIds?.contentToString(), event, params))
        eventHandler.notifyPageSubscribe(event, params, viewIds)
    }

    override fun notifyWebSubscribeHandler(event: String?, params: String?, viewIds: IntArray?) {
        FinAppTrace.d("FinAppletLoader", String.format("notifyWebSubscribeHandler(%s, %s, %s)", viewIds?.contentToString(), event, params))
        eventHandler.notifyWebSubscribe(event, params, viewIds)
    }

    override fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int) {
        // The whole body, logging included, runs only once the service exists; otherwise the event
        // is dropped.
        runIfInitialized({
            FinAppTrace.d("FinAppletLoader", String.format("notifyServiceSubscribeHandler('%s', %s, %s)", event, params, viewId))
            it.appletConfig.dispatchSubscribeHandler(event, params, viewId)

            if ("DOMContentLoaded" == event) {
                FinAppTrace.d("FinAppletLoader", "DOMContentLoaded")
                // While no launch is in progress, the page for viewId is matched against the start
                // page URL, or against the root path when that URL is blank or missing, with one
                // leading slash removed. For example, pageURL "/pages/index/index" gives the
                // search key "pages/index/index", so a page whose pagePath contains that text
                // starts the "cold_start" page. A null pagePath never matches.
                if (!FinAppDataSource.isLaunchInProgress()) {
                    val page = eventHandler.findPageByViewId(viewId)
                    page?.let { pager ->
                        val startParams = FinAppDataSource.getStartParams()
                        val pageUrl = startParams?.pageURL ?: ""
                        var searchKey = if (pageUrl.isBlank()) appConfig.rootPath else pageUrl
                        if (searchKey.startsWith("/")) {
                            searchKey = searchKey.substring(1)
                        }

                        val path = pager.pagePath
                        if (path?.contains(searchKey) == true) {
                            it.startupManager.startPage("cold_start", path)
                        }
                    }
                }
            }
        })
    }

    override fun onPageEvent(eventId: String?, eventParams: String?, callback: ICallback?) {
        activity.finAppletContainer.onPageEvent(callback, eventId, eventParams)
    }

    override fun onApplyUpdate() {
        restartApplet()
    }

    override fun onGetPackageFailed(path: String?, pack: Package?) {
        FinAppTrace.d("FinAppletLoader", "onGetPackageFailed $path, $pack")

        // A null package means the page itself was not found; otherwise the package could not be
        // fetched. Both errors pass false as the second argument.
        if (pack == null) {
            startupManager.showError(Error("", activity.getString(R.string.fin_applet_page_not_found)), false)
        } else {
            startupManager.showError(Error("", activity.getString(R.string.fin_applet_get_package_failed)), false)
        }
    }

    override fun notifyServiceLoadPackageJs(packages: List<Package>) {
        appletConfig.loadPackageJs(packages)
    }

    override fun launchApplet(finAppInfo: FinAppInfo) {
        // Container creation is reported first. Local asset applets then go to exitApplet and
        // local applets to closeApplet, each returning early. Other applets are dispatched by
        // appType; for example, "trial" calls openApplet. An appType outside the five strings,
        // including null, calls nothing.
        startupManager.state.onContainerCreate()

        if (FinAppDataSource.isLocalAssetsApplet(finAppInfo)) {
            loadEntry.exitApplet(finAppInfo)
            return
        } else if (FinAppDataSource.isLocalApplet(finAppInfo)) {
            loadEntry.closeApplet(finAppInfo)
            return
        }

        when (finAppInfo.appType) {
            "release" ->
                loadEntry.restartApplet(finAppInfo)
            "trial" ->
                loadEntry.openApplet(finAppInfo)
            "review" ->
                loadEntry.preloadApplet(finAppInfo)
            "development" ->
                loadEntry.startApplet(finAppInfo)
            "temporary" ->
                loadEntry.resumeApplet(finAppInfo)
        }

    }

    //Activity lifecycle start
    override fun onStart() {
        // The foreground notice is skipped while the error page is the state, but the state's
        // start hook always runs.
        if (startupManager.state !is ErrorAlertPage) {
            notifyEnterForeground("{}")
        }
        startupManager.state.onContainerStart()
    }

    override fun onResume() {
        // Page and API manager resume is skipped on the error page or before initialization; the
        // state's resume hook runs in every case.
        if (startupManager.state !is ErrorAlertPage) {
            runIfInitialized({
                container.getCurrentPage()?.resumeCurrentPage()
                apisManager.onResume()
                webApisManager.onResume()
            })
        }
        startupManager.state.onContainerResume()
    }

    override fun onPause() {
        runIfInitialized({
            apisManager.onPause()
            webApisManager.onPause()
        })
        startupManager.state.onContainerPause()
    }

    override fun onStop() {
        notifyEnterBackground()
        startupManager.state.onContainerStop()
    }

    override fun onDestroy() {
        // The observer is removed first, and the state's destroy hook runs even if the service
        // never became ready.
        removeLifecycleObserver()
        runIfInitialized({
            apisManager.onDestroy()
            webApisManager.onDestroy()
            eventHandler.onDestroy()
        })
        startupManager.state.onContainerDestroy()
    }
    //Activity lifecycle end

    override fun canOpenApplet(finAppInfo: FinAppInfo): Boolean {
        // Copies the launch data of the new applet into the container's current applet info
        val applyInfo: () -> Unit = {
            activity.finAppletContainer.mFinAppInfo.apply {
                this.appId = finAppInfo.appId
                this.cryptInfo = finAppInfo.cryptInfo

                this.sequence = finAppInfo.sequence
                this.appType = finAppInfo.appType
                this.startParams = finAppInfo.startParams
                this.fromAppId = finAppInfo.fromAppId
                this.finStoreConfig = finAppInfo.finStoreConfig
                this.grayAppletVersionConfigs = finAppInfo.grayAppletVersionConfigs
                this.startTime = finAppInfo.startTime
                this.launchTime = finAppInfo.launchTime
                this.isFromManager = finAppInfo.isFromManager
            }
        }

        // Local asset and local applets always take the new info and return true. Otherwise only a
        // "release" applet arriving while the container also holds a "release" applet can be
        // opened here. If the downloader already has a local archive for it, the result is false
        // and nothing is copied; if not, the info is copied, the launcher restarts the applet, and
        // the result is true. For example, a "release" applet arriving over a "trial" one returns
        // false.
        if (FinAppDataSource.isLocalAssetsApplet(finAppInfo) || FinAppDataSource.isLocalApplet(finAppInfo)) {
            applyInfo()
        } else {
            val appType = finAppInfo.appType

            return if (appType == "release" && appType == container.mFinAppInfo.appType) {
                if (downloader.hasLocalArchive(finAppInfo)) {
                    false

                } else {
                    applyInfo()
                    loadEntry.restartApplet(finAppInfo)
                    true
                }
            } else {
                false
            }
        }

        // Reached only from the local-applet branch, because the other branch returns directly.
        return true
    }

    override fun onNewIntent(intent: Intent) {
        runIfInitialized({
            apisManager.onNewIntent(intent)
            webApisManager.onNewIntent(intent)
        })
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        runIfInitialized({
            apisManager.onActivityResult(requestCode, resultCode, data)
            webApisManager.onActivityResult(requestCode, resultCode, data)
            eventHandler.onActivityResult(requestCode, resultCode, data)
        })
    }

    /**
     * Runs action with this loader when the service exists, otherwise the optional fallback. Every
     * call in this class passes only the action, so its work is simply dropped before
     * initialization.
     */
    override fun runIfInitialized(action: (AppletComponents) -> Unit, function: (() -> Unit)?) {
        if (isServiceReady) {
            action.invoke(this)
        } else {
            function?.invoke()
        }
    }

    override fun onNetworkStatusChange(isConnected: Boolean, networkType: String) {
        runIfInitialized({
            // Produces JSON such as {"isConnected":true,"networkType":"wifi"}, sent to the current
            // web view.
            val info = JsonObject().apply {
                addProperty("isConnected", isConnected)
                addProperty("networkType", networkType)
            }
            it.appletConfig.dispatchSubscribeHandler("onNetworkStatusChange", info.toString(), eventHandler.getCurrentWebViewId())
        })
    }

    override fun reset() {
        // Runs only through runIfRelease. The close event reuses one timestamp for two arguments
        // and adds the stored open time and the current page path. If recording throws, the trace
        // is printed and the open time is not reset to 0L. The lambda returns null as its result.
        FinAppDataSource.runIfRelease {
            activity.invokeAidlServerApi("recordAppletCloseEvent") { server ->
                try {
                    val currentTimeMillis = System.currentTimeMillis()
                    server.recordAppletCloseEvent(
                        finAppInfo.appId,
                        finAppInfo.appVersion,
                        finAppInfo.sequence,
                        finAppInfo.isGrayVersion,
                        frameworkVersion,
                        finAppInfo.groupId,
                        finStoreConfig.apiServer,
                        currentTimeMillis,
                        FinAppDataSource.getAppOpenTime(),
                        currentTimeMillis,
                        container.getCurrentPage()?.pagePath
                    )
                    FinAppDataSource.setAppOpenTime(0L)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                null
            }
        }
    }

    override fun evaluateScript(event: String?, params: String?, viewId: Int, callback: ValueCallback<String>?) {
        // Before initialization, both the request and its ValueCallback are dropped, and the
        // callback is not called on this path.
        runIfInitialized(EvaluateScriptAction(event, params, viewId, callback))
    }

    /**
     * With flush false, onServiceReadyDone is sent at once if the service is ready; otherwise the
     * params, or "{}" when null, are held. With flush true, held params are sent once and cleared, and
     * pageParams is ignored. Only the latest held params survive.
     */
    override fun setPageVisible(pageParams: String?, flush: Boolean) {
        if (flush) {
            pendingEventParams?.let {
                notifyServiceSubscribeHandler("onServiceReadyDone", it, 0)
                pendingEventParams = null
            }
        } else {
            // appletConfig reads the lateinit appService, so a call with flush false before
            // initManagers throws instead of holding the params.
            if (appletConfig.isServiceReady()) {
                // View id 0 is used for every onServiceReadyDone notice, held or immediate.
                notifyServiceSubscribeHandler("onServiceReadyDone", pageParams ?: "{}", 0)
            } else {
                pendingEventParams = pageParams ?: "{}"
            }
        }
    }

    override fun onAppletInfoResult(hasDownloadedApplet: Boolean, needUpdate: Boolean) {
        // Forwards the result to the update manager on the UI thread and touches nothing else.
        activity.runOnUiThread {
            updateManager.onAppletInfoResult(hasDownloadedApplet, needUpdate)
        }

    }

    override fun showError(hasDownloadedApplet: Boolean, title: String, message: String) {
        // The error is shown on the calling thread, while the update manager hears on the UI
        // thread with needUpdate false.
        FinAppTrace.d("FinAppletLoader", "onGetAppletInfoFailure title=$title message=$message hasDownloadedApplet=$hasDownloadedApplet")
        startupManager.showError(Error(title, message), hasDownloadedApplet)
        activity.runOnUiThread { updateManager.onAppletInfoResult(hasDownloadedApplet, false) }
    }

    override fun setActive(hasDownloadedApplet: Boolean) {
        // Records a successful download result, then builds the managers once. The start and
        // resume hooks are replayed to catch up with the activity: if the activity is already
        // RESUMED, both run, since RESUMED is at least STARTED.
        activity.runOnUiThread {
            updateManager.onDownloadResult(hasDownloadedApplet, true)
            if (!isServiceReady) {
                initManagers()

                if (activity.lifecycleRegistry.state.isAtLeast(Lifecycle.State.STARTED)) {
                    onStart()
                }

                if (activity.lifecycleRegistry.state.isAtLeast(Lifecycle.State.RESUMED)) {
                    onResume()
                }
            }
        }

    }

    override fun showErrorDialog(hasDownloadedApplet: Boolean, title: String, message: String) {
        // The error page appears only when no downloaded applet exists, and a blank message falls
        // back to the download-failed string. The update manager is always told that the download
        // failed.
        if (!hasDownloadedApplet) {
            startupManager.showError(
                Error(
                        title,
                        message.ifBlank { activity.getString(R.string.fin_applet_service_exception_download_failed) }
                ),
                false
            )
        }

        activity.runOnUiThread { updateManager.onDownloadResult(hasDownloadedApplet, false) }
    }

    override fun dismiss() {
        // Builds the managers and replays the start and resume hooks the same way as setActive,
        // but without telling the update manager anything.
        activity.runOnUiThread {
            if (!isServiceReady) {
                initManagers()

                if (activity.lifecycleRegistry.state.isAtLeast(Lifecycle.State.STARTED)) {
                    onStart()
                }

                if (activity.lifecycleRegistry.state.isAtLeast(Lifecycle.State.RESUMED)) {
                    onResume()
                }
            }
        }
    }

    override fun setTitle(params: String?) {
        // Sends onAppEnterForeground with the given params on the UI thread, and records the open
        // time if none is stored.
        activity.runOnUiThread { notifyEnterForeground(params) }
    }

    override fun onFinAppletEvent(eventName: String, packName: String?, viewId: Long, touchable: Boolean) {
        val appId = finAppInfo.appId
        // packName chooses the event manager overload. Only touchable events also reach the
        // startup manager; for example, a call with touchable false is recorded but never
        // dispatched.
        if (packName == null) {
            eventManager.notifyEvent(appId, eventName, viewId)
        } else {
            eventManager.notifyEvent(appId, packName, eventName, viewId)
        }

        if (touchable) {
            startupManager.dispatchEvent(eventName)
        }
    }

    /**
     * Registered with the activity's lifecycle registry while the managers live; it adds no
     * callbacks of its own.
     */
    private class AppletLifecycleObserver : LifecycleListener

    /**
     * Asks the main process to restart this applet, handing it the applet's info as JSON.
     */
    private class RestartAppletCallback(private val loader: FinAppletLoaderImpl) : (FinAppAidlServer) -> Any? {
        override fun invoke(server: FinAppAidlServer): Any? {
            // finAppInfo is read from the container when the server call runs, so the JSON
            // reflects the container's info at that moment.
            server.restartApplet(gSon.toJson(loader.finAppInfo))
            return null
        }
    }

    /**
     * The sync result needs no handling here.
     */
    private class AppSyncCallback(private val loader: FinAppletLoaderImpl) : FinSimpleCallback<Any>() {
        override fun onSuccess(result: Any?) {
        }
    }

    /**
     * Hands an event and its params to the service's subscribe handler of viewId.
     */
    private class EvaluateScriptAction(
        private val event: String?,
        private val params: String?,
        private val viewId: Int,
        private val callback: ValueCallback<String>?
    ) : (AppletComponents) -> Unit {
        override fun invoke(components: AppletComponents) {
            // Uses the callback variant of dispatch, so the service's answer is delivered to the
            // given ValueCallback.
            components.appletConfig.dispatchSubscribeHandlerWithCallback(event, params, viewId, callback)
        }
    }
}
