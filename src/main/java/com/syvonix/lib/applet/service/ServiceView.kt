/*
 * Runs the applet's service-layer script in an embedded WebView and bridges it to native code. The
 * constructor sets up the WebView, registers this view as its JS handler, and installs clients
 * that re-inject window globals and the launch option on every progress step, page start and page
 * finish. Once the page finishes and packages exist, script tags for the start page's packages are
 * injected through window.injectHtml. Calls from the script arrive through publish, invoke and
 * callback, and are routed to the event listener, the startup manager or ApiManager. Answers go
 * back as scripts calling ServiceJSBridge. The serviceReady flag, the stored start params and the
 * package manager's loaded-file set are shared across these paths.
 */
package com.syvonix.lib.applet.service

import android.annotation.SuppressLint
import android.graphics.Bitmap
import android.net.http.SslError
import android.os.Build
import android.support.annotation.ColorInt
import android.util.Log
import android.webkit.ConsoleMessage
import android.webkit.SslErrorHandler
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import com.syvonix.lib.applet.api.ApiManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.remotedebug.RemoteDebugManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.debug.AppletDebugStore
import com.syvonix.lib.applet.ui.doAsync
import com.syvonix.lib.applet.ext.screen.toList
import com.syvonix.lib.applet.ext.screen.orDefaultProvider
import com.syvonix.lib.applet.ext.screen.parseParams
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.packages.AppletPackageManager
import com.syvonix.lib.applet.packages.AppletPackageManager.Companion.getSubPackageConfigJsonFileName
import com.syvonix.lib.applet.page.view.console.VConsoleManager
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.view.ServiceWebView
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.FinAppFileUtil
import com.syvonix.lib.applet.utils.FinFileResourceUtil
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.xlog.logServiceCallJs
import com.syvonix.xlog.logServiceEvent
import com.google.gson.JsonObject

import java.io.File

import org.json.JSONObject

/**
 * The lint suppression is needed because this view is built only in code, with its three
 * collaborators, and not from XML through the standard view constructors.
 */
@SuppressLint("ViewConstructor")
class ServiceView(
    private val activity: FinAppHomeActivity,
    private val mEventListener: OnEventListener,
    private val mApisManager: ApiManager
) : LinearLayout(activity), IBridge {

    /**
     * Lazy, but first read in init, so the WebView is created when this view is constructed.
     */
    private val mServiceWebView: ServiceWebView by lazy { ServiceWebView(activity) }
    /**
     * Computed once per view; when true, publish offers every event to the container's vConsole
     * manager before its own routing.
     */
    private val useStandaloneVConsole by lazy { VConsoleManager.canShow(activity) }

    /**
     * These getters read through the activity on every access, so they always reflect the
     * container's current config and app info.
     */
    private val finAppletContainer: FinAppletContainer
        get() = activity.finAppletContainer
    private val mAppConfig: AppConfig
        get() = finAppletContainer.mAppConfig
    private val mAppInfo: FinAppInfo
        get() = finAppletContainer.mFinAppInfo
    private val mFinAppConfig: FinAppConfig
        get() = AppletHolder.AppRuntime.getFinAppConfig()

    /**
     * A new AppletDebugStore is built on each access; only injectJsIntoWindow reads it, and only
     * when the global config leaves debug off.
     */
    private val mAppletDebugManager: AppletDebugStore
        get() = AppletDebugStore(context, mAppInfo.appId)

    /**
     * Set by the first serviceReady event so that onServiceReady notifies the startup manager only
     * once; setServiceReady(false) allows another notification.
     */
    private var serviceReady = false

    /**
     * Kept so that injectJsIntoWindow can re-apply the launch option each time the window globals
     * are injected again.
     */
    private var startParams: FinAppInfo.StartParams? = null

    init {
        // History, form data and cache (including disk files, because of true) are cleared before
        // anything is loaded into this WebView.
        mServiceWebView.clearHistory()
        mServiceWebView.clearFormData()
        mServiceWebView.clearCache(true)
        // The document title is set to the numeric viewId; onReceivedTitle sets it back whenever a
        // loaded page changes it.
        mServiceWebView.evaluateJavascript("document.title = ${mServiceWebView.viewId}", null)
        mServiceWebView.setJsHandler(this)
        // This first injection covers the blank document; the clients below repeat it because each
        // new page load starts with a fresh window object.
        injectJsIntoWindow(mServiceWebView)

        mServiceWebView.webChromeClient = object : WebChromeClient() {
            override fun onProgressChanged(view: WebView?, newProgress: Int) {
                // Re-injecting on every progress step sets the globals as early as possible in a
                // new document, before its scripts read them.
                injectJsIntoWindow(view)
                mEventListener.onServiceLoading()
                FinAppTrace.d("AppService", "onProgressChanged $newProgress")
            }

            override fun onReceivedTitle(view: WebView?, title: String?) {
                // The viewId is compared as a string, so a title of "7" for viewId 7 causes no
                // re-evaluation, while any other title is overwritten.
                if (title != mServiceWebView.viewId.toString() && view != null) {
                    view.evaluateJavascript(
                        "document.title = ${mServiceWebView.viewId}",
                        null
                    )
                }
            }

            override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
                val level = consoleMessage?.messageLevel()

                // Only ERROR-level console messages are traced; the return value still comes from
                // the default handling.
                if (level == ConsoleMessage.MessageLevel.ERROR) {
                    FinAppTrace.d(
                        "AppService",
                        "onConsoleMessage ${consoleMessage?.lineNumber()}, $level, ${consoleMessage?.message()}, ${consoleMessage?.sourceId()}"
                    )
                }

                return super.onConsoleMessage(consoleMessage)
            }
        }

        mServiceWebView.webViewClient = object : WebViewClient() {

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                mEventListener.onServiceLoading()
                injectJsIntoWindow(view)
                FinAppTrace.d("AppService", "onPageStarted")
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                mEventListener.onServiceLoading()
                injectJsIntoWindow(view)
                FinAppTrace.d("AppService", "onPageFinished")

                // Page-frame and package scripts are injected only after the service page has
                // finished loading and the package manager reports packages.
                if (FinAppDataSource.packageManager.hasPackages) {
                    injectPageFrameAndAppJs()
                }
            }

            override fun shouldInterceptRequest(
                webView: WebView,
                url: String?
            ): WebResourceResponse? {
                FinAppTrace.d("AppService", "shouldInterceptRequest $url")
                // Local resources resolved by FinFileResourceUtil are served directly; when it
                // returns null, the WebView loads the URL normally.
                val response = FinFileResourceUtil.getFinFileResource(webView.context, url)
                if (response != null) {
                    return response
                }
                return super.shouldInterceptRequest(webView, url)
            }

            override fun shouldInterceptRequest(
                view: WebView?,
                request: WebResourceRequest?
            ): WebResourceResponse? {
                // On newer API levels the WebView calls this overload; the default implementation
                // in super delegates to the URL overload above, so file resources are still
                // served.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    FinAppTrace.d("AppService", "shouldInterceptRequest ${request?.url}")
                }
                return super.shouldInterceptRequest(view, request)
            }

            override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                super.onReceivedError(view, request, error)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP &&
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    FinAppTrace.d("AppService", "onReceivedError ${request?.url}, ${error?.errorCode}, ${error?.description}")
                }
            }

            override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
                super.onReceivedHttpError(view, request, errorResponse)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    FinAppTrace.d("AppService", "onReceivedHttpError ${request?.url}, ${errorResponse?.statusCode}, ${errorResponse?.reasonPhrase}")
                }
            }

            override fun onReceivedSslError(view: WebView?, handler: SslErrorHandler?, error: SslError?) {
                // The default handling in super cancels the request on an SSL error; this override
                // only adds a trace line.
                super.onReceivedSslError(view, handler, error)
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    FinAppTrace.d("AppService", "onReceivedSslError ${error?.url}, ${error?.primaryError}")
                }
            }
        }

        // The WebView fills this LinearLayout completely.
        addView(mServiceWebView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun isServiceReady(): Boolean {
        return serviceReady
    }

    fun setServiceReady(serviceReady: Boolean) {
        this.serviceReady = serviceReady
    }

    /**
     * Once detached, the WebView is destroyed, so this ServiceView cannot be attached and used
     * again.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        removeAllViews()
        mServiceWebView.destroy()
    }

    /**
     * Entry point for events the service script publishes to native code; all events are logged
     * first.
     */
    override fun publish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(
            "AppService",
            "service publish(), event=$event, params=$params, viewIds=$viewIds"
        )
        logServiceEvent(mAppInfo.appId, "publish", event, params)
        if (useStandaloneVConsole) {
            // When the vConsole manager reports that it handled the event, no further routing
            // happens.
            if (finAppletContainer.vConsoleManager.handleSubscribe(event, params, viewIds)) {
                return
            }
        }
        // serviceReady and serviceStart go to the startup manager, onLaunchCalled and applyUpdate
        // to the listener, and H5 log messages only to the trace; other events are forwarded to
        // the pages with their parsed view ids.
        when (event) {
            "custom_event_H5_LOG_MSG" -> {
                FinAppTrace.d(params)
            }

            "custom_event_appDataChange" -> {
                notifyPageSubscribe(event, params, viewIds)
            }

            "custom_event_serviceReady" -> {
                onServiceReady(params)
            }

            "custom_event_serviceStart" -> {
                unregisterServiceListener(params)
            }

            "custom_event_onLaunchCalled" -> {
                notifyLaunchCalled()
            }

            "custom_event_initLogs" -> {
                notifyPageSubscribe(event, params, viewIds)
            }

            else -> {
                if (event?.contains("custom_event_canvas") == true) {
                    notifyPageSubscribe(event, params, viewIds)
                } else {
                    notifyPageSubscribe(event, params, viewIds)
                }
            }
        }
    }

    /**
     * applyUpdate is handled locally. Other APIs run asynchronously in ApiManager with this view
     * as the bridge, so results come back through callback using the same callbackId.
     */
    override fun invoke(event: String?, params: String?, callbackId: String?) {
        FinAppTrace.d(
            "AppService", "api invoke, event=$event, params=$params, callbackId=$callbackId"
        )
        logServiceEvent(mAppInfo.appId, "invoke", event, params)
        when (event) {
            "applyUpdate" -> notifyApplyUpdate()
            else -> mApisManager.invokeAsync(Event(event, params, callbackId), this)
        }
    }

    /**
     * Synchronous variant: the API result string goes straight back to the calling script, and no
     * callback id is involved.
     */
    override fun invoke(event: String?, params: String?): String? {
        logServiceEvent(mAppInfo.appId, "invoke", event, params)
        return mApisManager.invokeSync(Event(event, params, null))
    }

    /**
     * callbackId and result are spliced into the script unquoted, so result must already be a
     * valid JS expression such as a JSON text; logging is off because logServiceEvent has already
     * recorded it.
     */
    override fun callback(callbackId: String?, result: String?) {
        logServiceEvent(mAppInfo.appId, "callback", null, result)
        val evaluateJs = "javascript:ServiceJSBridge.invokeCallbackHandler($callbackId,$result)"
        evaluateScript(evaluateJs, false)
    }

    override fun webPublish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(
            "AppService",
            "service webPublish(), event=$event, params=$params, viewIds=$viewIds"
        )
        logServiceEvent(mAppInfo.appId, "webPublish", event, params)
        notifyWebSubscribe(event, params, viewIds)
    }

    override fun webInvoke(event: String?, params: String?, callbackId: String?) {
        logServiceEvent(mAppInfo.appId, "webInvoke", event, params)
    }

    /**
     * Same pattern as callback, but aimed at the web-side bridge object.
     */
    override fun webCallback(callbackId: String?, result: String?) {
        logServiceEvent(mAppInfo.appId, "webCallback", null, result)
        val evaluateJs =
            "javascript:FinChatJSBridge.webInvokeCallbackHandler($callbackId,$result)"
        evaluateScript(evaluateJs, false)
    }

    /**
     * Loads service.html from the applet's source path; injection right after loadUrl targets the
     * current window, and onPageStarted injects again for the new document.
     */
    fun loadServiceHtml() {
        val jsUrl = FileUtil2.getUriString(File(mAppConfig.getMiniAppSourcePath(activity), "service.html"))
        mServiceWebView.loadUrl(jsUrl)

        injectJsIntoWindow(mServiceWebView)
    }

    /**
     * Builds window._launchOption from the start params and stores them for later re-injection;
     * with null params the script sets it to {}.
     */
    fun injectLaunchParams(startParam: FinAppInfo.StartParams?) {
        this.startParams = startParam
        // Example: pageURL "pages/index.html" gives path "pages/index"; a null pageURL makes the
        // path property JSON null.
        val launchOption = startParam?.let {
            val launchOption = JsonObject()
            launchOption.addProperty("path", it.pageURL?.removeSuffix(".html"))

            it.launchParams?.let { value ->
                if (value.isNotBlank()) {
                    // launch params come as "key=value" pairs joined by "&"
                    val query = JsonObject()
                    val params = value.split("&")
                    for (p in params) {
                        val index = p.indexOf("=")
                        // A pair needs a non-empty key and a non-empty value. For
                        // "a=1&b=&=x&c=2=3", query becomes {a:"1", c:"2=3"}: "b=" and "=x" are
                        // dropped, and only the first "=" splits.
                        if (index > 0 && index < p.length - 1) {
                            val key = p.substring(0, index)
                            val v = p.substring(index + 1)
                            query.addProperty(key, v)
                        }
                    }
                    launchOption.add("query", query)
                }
            }

            // referrerInfo is added as a JSON element as it stands, not as a string.
            it.referrerInfo?.let { referrerInfo ->
                launchOption.add("referrerInfo", referrerInfo)
            }

            launchOption
        }
        Log.d("AppService", "injectLaunchParams:javascript:window._launchOption=${launchOption ?: "{}"}")
        evaluateScript("javascript:window._launchOption=${launchOption ?: "{}"}")
    }

    /**
     * Sets the window globals the service script reads; it does nothing for a null view.
     */
    private fun injectJsIntoWindow(view: WebView?) {
        if (view == null) {
            return
        }

        // The three statements are joined into one script; each "javascript:" inside it parses as
        // a JS label, so all three assignments run.
        val injectData =
            "javascript:window.__fcjs_user_data_path ='finfile://usr'; " +
                    "javascript:window.isSupportFinclipWebsocket='true'; " +
                    "javascript:window.__pageCountLimit=${mFinAppConfig.pageCountLimit}"
        FinAppTrace.d("AppService", "injectJsIntoWindow,$injectData")
        logServiceCallJs(mAppInfo.appId, injectData)
        view.evaluateJavascript(injectData) { }

        // Re-applies the stored launch option, so a reload or new document still sees
        // window._launchOption.
        injectLaunchParams(startParams)

        // Debug is enabled when the global config says true; otherwise the per-applet debug store
        // decides.
        val enableDebug =
            "javascript:window.__enableDebug = ${if (mFinAppConfig.getEnableAppletDebug() == true) true else mAppletDebugManager.isEnabled()};"
        logServiceCallJs(mAppInfo.appId, enableDebug)
        view.evaluateJavascript(enableDebug) { }
    }

    /**
     * Writes a stub service.html into storage for this store name and framework version, then
     * loads it; the stub pulls in service.js from ../script relative to that file.
     */
    fun preLoadService() {
        FinAppTrace.d("AppService", "preLoadService")
        val serviceHtmlFile = StorageUtil.getServiceHtmlFile(
            activity, mAppInfo.finStoreConfig.storeName, mAppInfo.frameworkVersion
        )

        writeServiceHtml(serviceHtmlFile.absolutePath)

        val jsUrl = FileUtil2.getUriString(serviceHtmlFile)
        mServiceWebView.loadUrl(jsUrl)
    }

    /**
     * The file is overwritten on each call; an I/O failure here propagates out of preLoadService
     * before loadUrl runs.
     */
    private fun writeServiceHtml(jsPath: String) {
        val jsContent = "<!DOCTYPE html>\n" +
                "<html>\n" +
                "<head>\n" +
                "  <meta name=\"content-type\" content=\"text/html; charset=utf-8\">\n" +
                "  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n" +
                "  <script charset=\"utf-8\" src=\"../script/service.js\" type=\"text/javascript\"></script>\n" +
                "</head>\n" +
                "<body>\n" +
                "</body>\n" +
                "</html>"

        val file = File(jsPath)
        file.writeText(jsContent)
    }

    /**
     * Chooses the page whose packages must be loaded, then fetches those packages asynchronously
     * and injects their scripts through PackageListCallback.
     */
    private fun injectPageFrameAndAppJs() {
        val rootPath = mAppConfig.rootPath.removePrefix("/")
        // The path defaults to the root path and is replaced by the app info's start pageURL when
        // that is not blank. The pageURL read here is the one in mAppInfo, not the startParams
        // field.
        var path = rootPath
        val startParams = mAppInfo.startParams
        FinAppTrace.d("AppService", "injectPageFrameAndAppJs startParams : $startParams")
        if (startParams?.pageURL.isNullOrBlank()) {
        } else {
            path = startParams?.pageURL?.removePrefix("/") ?: path
        }

        val pageInfoStore = FinAppDataSource.packageManager
        var pack = pageInfoStore.findPackageByPage(path)
        // Fallback when no package contains the page: use the app package and its first non-blank
        // page. For example, pages [null, "", "pages/home"] give "pages/home", and no such page
        // gives the root path.
        if (pack == null) {
            pack = pageInfoStore.getAppPackage()
            val firstNonNullRootPage = pack?.pages?.firstOrNull { !it.isNullOrBlank() }
            path = firstNonNullRootPage.orDefaultProvider { rootPath }
        }
        FinAppTrace.d("AppService", "injectPageFrameAndAppJs path : $path, pack : $pack")
        // The package lookup runs inside doAsync; both callback outcomes switch back with
        // runOnUiThread before touching the WebView or the listener.
        doAsync {
            pageInfoStore.getPackagesForPage(
                path,
                PackageListCallback(pageInfoStore, path, pack)
            )
        }
    }

    /**
     * Sends a message with webViewId 0.
     */
    fun subscribeHandler(messageName: String?, data: String?) {
        dispatchSubscribeHandler(messageName, data, 0)
    }

    /**
     * messageName is quoted but data is inserted raw. For example, ("onAppRoute", "{\"a\":1}", 3)
     * yields ServiceJSBridge.subscribeHandler('onAppRoute',{"a":1},3), and a null data becomes the
     * JS literal null.
     */
    fun dispatchSubscribeHandler(messageName: String?, data: String?, webViewId: Int?) {
        val logLine = String.format("service subscribeHandler('%s',%s,%s)", messageName, data, webViewId)
        FinAppTrace.d("AppService", logLine)
        val evaluateJs =
            "javascript:ServiceJSBridge.subscribeHandler('$messageName',$data,$webViewId)"
        evaluateScript(evaluateJs)
    }

    /**
     * Same script as dispatchSubscribeHandler, but run through evaluateJavascript so the callback
     * receives the script's result.
     */
    fun dispatchSubscribeHandlerWithCallback(messageName: String?, data: String?, webViewId: Int?, callback: ValueCallback<String>?) {
        val logLine = String.format("service subscribeHandler('%s',%s,%s)", messageName, data, webViewId)
        FinAppTrace.d("AppService", logLine)
        val evaluateJs =
            "javascript:ServiceJSBridge.subscribeHandler('$messageName',$data,$webViewId)"
        evaluateJavascript(evaluateJs, callback)
    }

    fun evaluateJavascript(js: String?, callback: ValueCallback<String>?) {
        logServiceCallJs(mAppInfo.appId, js)
        mServiceWebView.evaluateJavascript(js, callback)
    }

    /**
     * loadJavaScript discards the result; use evaluateJavascript when a callback needs the value.
     */
    fun evaluateScript(js: String, log: Boolean = true) {
        // Callers pass log = false when logServiceEvent has already recorded the same payload.
        if (log) {
            logServiceCallJs(mAppInfo.appId, js)
        }
        mServiceWebView.loadJavaScript(js)
    }

    fun setWebViewBackgroundColor(@ColorInt color: Int) {
        mServiceWebView.setBackgroundColor(color)
    }

    private fun notifyGetPackageFailed(path: String?, pkg: Package?) {
        mEventListener.onGetPackageFailed(path, pkg)
    }

    /**
     * viewIds arrives as one string from the script; parseParams turns it into the form the
     * listener expects.
     */
    private fun notifyPageSubscribe(event: String?, params: String?, viewIds: String?) {
        val parsedViewIds = viewIds.parseParams()
        mEventListener.notifyPageSubscribeHandler(event, params, parsedViewIds)
    }

    private fun notifyWebSubscribe(event: String?, params: String?, viewIds: String?) {
        val parsedViewIds = viewIds.parseParams()
        mEventListener.notifyWebSubscribeHandler(event, params, parsedViewIds)
    }

    private fun notifyApplyUpdate() {
        mEventListener.onApplyUpdate()
    }

    private fun notifyLaunchCalled() {
        mEventListener.onLaunchCalled()
    }

    /**
     * Only the first serviceReady event reaches the startup manager. Remote-debug applets also
     * attach the runtime, keyed by this WebView's viewId.
     */
    private fun onServiceReady(startData: String?) {
        if (serviceReady) {
            return
        }
        serviceReady = true
        finAppletContainer.finAppletLoader.startupManager.onServiceReady(
            mEventListener,
            startData
        )
        if (mAppInfo.appType == "remoteDebug") {
            RemoteDebugManager.attachRuntimeToPage(mServiceWebView.viewId.toString())
        }
    }

    /**
     * Forwards the serviceStart payload with the listener to the startup manager.
     */
    private fun unregisterServiceListener(startData: String?) {
        finAppletContainer.finAppletLoader.startupManager.onServiceStart(mEventListener, startData)
    }

    /**
     * Receives the packages for one page. path and pkg are kept only so that a failure can be
     * reported with them.
     */
    inner class PackageListCallback(
        private val pageInfo: AppletPackageManager,
        private val path: String,
        private val pkg: Package?
    ) : FinCallback<List<Package>> {
        override fun onSuccess(result: List<Package>) {
            FinAppTrace.d("AppService", "injectPageFrameAndPackageJs getPackages result : $result")
            // The WebView has to be used on the UI thread, so the injection is posted there from
            // the async lookup.
            activity.runOnUiThread(InjectPackageJsRunnable(result))
        }

        inner class InjectPackageJsRunnable(private val result: List<Package>) : Runnable {
            override fun run() {
                // pageframe.js comes first, then one tag per package name plus ".js". Each file is
                // marked loaded before its tag is added, so repeats in result and files already
                // loaded are skipped. Example: with pageframe.js loaded and result [main, main,
                // sub], only main.js and sub.js are tagged.
                val baseUrl = FileUtil2.getUriString(getPackageDir())
                var content = ""
                if (!pageInfo.isPackageLoaded("pageframe.js")) {
                    pageInfo.onPackageLoaded("pageframe.js")
                    content += "<script charset=\"utf-8\" src=\"$baseUrl/pageframe.js\" type=\"text/javascript\"></script>\n"
                }
                result.forEach {
                    // A package with a null name yields the file name ".js".
                    val pkgName = it.name.orEmpty()
                    if (!pageInfo.isPackageLoaded("$pkgName.js")) {
                        pageInfo.onPackageLoaded("$pkgName.js")
                        content += "<script charset=\"utf-8\" src=\"$baseUrl/$pkgName.js\" type=\"text/javascript\"></script>\n"
                    }
                }
                FinAppTrace.d("AppService", "injectPageFrameAndPackageJs content : $content")
                // When every file was already loaded, nothing is injected.
                if (content.isNotBlank()) {
                    // Wrapping the HTML in a JSONObject escapes its quotes and newlines, so the
                    // tags reach injectHtml as one JS string argument.
                    val data = JSONObject().put("content", content).toString()
                    val jsContent = "javascript:window.injectHtml(document.head, $data)"
                    mServiceWebView.loadJavaScript(jsContent)
                }
            }

        }

        /**
         * On failure the listener is told which page and package could not be fetched, again on
         * the UI thread.
         */
        override fun onError(code: Int, error: String?) {
            FinAppTrace.e("AppService", "getPageFile onError $code, $error")
            activity.runOnUiThread {
                notifyGetPackageFailed(path, pkg)
            }
        }

        override fun onProgress(status: Int, info: String?) {}
    }

    /**
     * The directory the applet's packages are unzipped into.
     */
    private fun getPackageDir(): File = FinAppFileUtil.getSourceDir(
        activity, mAppInfo.finStoreConfig.storeName, mAppInfo.frameworkVersion, mAppInfo.appId
    )

    /**
     * For each package, reads its config JSON from the package directory, takes the "links" array,
     * skips files already loaded, marks the rest loaded and injects a script tag for each.
     */
    fun loadPackageJs(packages: List<Package>) {
        val pageInfoStore = FinAppDataSource.packageManager

        val baseUrlDir = getPackageDir()
        val baseUrl = FileUtil2.getUriString(baseUrlDir)

        val links = packages.map {
            // A missing config file or bad JSON only prints the stack trace; that package adds no
            // links, and the others are still processed.
            try {
                val fileName = it.getSubPackageConfigJsonFileName()
                val content = File("$baseUrlDir/$fileName").readText()
                val jsonArray = JSONObject(content).optJSONArray("links")
                val list = jsonArray?.let {
                    // Filtering before onPackagesLoaded means that, with links ["a.js","b.js"] and
                    // a.js already loaded, only b.js is marked and tagged.
                    it.toList<String>()?.filter {
                        !pageInfoStore.isPackageLoaded(it)
                    }
                }
                FinAppTrace.d("AppService", "loadPackageJs links : $list")
                pageInfoStore.onPackagesLoaded(list)
                list
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }.orEmpty()
        }.flatten()
            .joinToString("\n") { packageJs ->
                "<script charset=\"utf-8\" src=\"$baseUrl/$packageJs\" type=\"text/javascript\"></script>\n"
            }

        // If no package contributed a new link, no script is evaluated.
        if (links.isNotBlank()) {
            val data = JSONObject().put("content", links).toString()
            val jsContent = "javascript:window.injectHtml(document.head, $data)"
            mServiceWebView.loadJavaScript(jsContent)
        }
    }
}
