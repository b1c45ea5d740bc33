/*
 * Hosts a FinWebView with a progress bar and connects it to the applet runtime through a JS
 * bridge. Most bridge calls are only traced and logged. webInvoke either answers "initPage" with
 * this view's id or hands the event to WebApiManager, and webCallback pushes results back into the
 * page through FinChatJSBridge.webInvokeCallbackHandler. An environment script is re-run when a
 * page starts, on every progress change and when it finishes. URLs with the router scheme open as
 * ACTION_VIEW intents instead of loading, and the chrome client drives the progress bar, titles,
 * file choosing and capture permissions.
 */
package com.syvonix.lib.applet.modules.webview

import android.Manifest
import android.annotation.TargetApi
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.support.annotation.Keep
import android.util.AttributeSet
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.webkit.PermissionRequest
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ProgressBar
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.page.view.webview.FullscreenChromeClient
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebViewFilePicker
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.utils.ThemeUtil
import com.syvonix.xlog.logPageCallJs
import com.syvonix.xlog.logPageEvent

/**
 * The context must be an Activity, because init casts it for WebApiManager and the chrome client
 * and would throw a ClassCastException otherwise.
 */
class FinAppletWebView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
    FrameLayout(context, attrs, defStyleAttr) {

    @Keep
    interface WebChromeClientCallback {
        fun onReceivedTitle(title: String?)
    }

    @Keep
    interface OnWebViewScrollListener {
        fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int)
    }

    private val progressBar: ProgressBar

    private val webView: FinWebView

    /**
     * Assigned during init, so it is ready before the bridge can route any webInvoke to it.
     */
    private lateinit var apisManager: WebApiManager

    private lateinit var webViewClient: AppletWebViewClient
    private lateinit var webChromeClient: AppletWebChromeClient
    private var webChromeClientCallback: WebChromeClientCallback? = null

    private var onWebViewScrollListener: OnWebViewScrollListener? = null

    private var filePicker: FinHTMLWebViewFilePicker? = null

    /**
     * Read from resources on each access and matched as a plain prefix of the URL being loaded.
     */
    private val routerUrlScheme: String
        get() = context.getString(R.string.fin_applet_router_url_scheme)

    /**
     * The layout must be inflated before the findViewById calls, or both lookups fail and the
     * non-null vals cannot be assigned.
     */
    init {
        LayoutInflater.from(context).inflate(R.layout.fin_applet_web_view, this)

        progressBar = findViewById(R.id.progressBar)
        webView = findViewById(R.id.finWebView)
        initApisManager()
        initWebView()
    }

    private fun initApisManager() {
        apisManager = WebApiManager(context as Activity)
    }

    private fun initWebView() {
        webViewClient = AppletWebViewClient()
        webChromeClient = AppletWebChromeClient(context as Activity)
        webView.webViewClient = webViewClient
        webView.webChromeClient = webChromeClient
        // Only webInvoke and webCallback change page state; the other bridge methods just trace
        // and log, and the two-argument invoke always returns null.
        webView.setJsHandler(object : IBridge {

            override fun invoke(event: String?, params: String?, callbackId: String?) {
                FinAppTrace.d(TAG, String.format("invoke, event=%s, params=%s, callbackId=%s", event, params, callbackId))
                logPageEvent(AppletHolder.getAppId(), "invoke", event, params)
            }

            override fun invoke(event: String?, params: String?): String? {
                logPageEvent(AppletHolder.getAppId(), "invoke", event, params)
                return null
            }

            override fun publish(event: String?, params: String?, viewIds: String?) {
                FinAppTrace.d(TAG, String.format("publish, event=%s, params=%s, viewIds=%s", event, params, viewIds))
                logPageEvent(AppletHolder.getAppId(), "publish", event, params)
            }

            override fun callback(callbackId: String?, result: String?) {
                FinAppTrace.d(TAG, String.format("callback, callbackId=%s, result=%s", callbackId, result))
                logPageEvent(AppletHolder.getAppId(), "callback", null, result)
            }

            override fun webInvoke(event: String?, params: String?, callbackId: String?) {
                FinAppTrace.d(TAG, String.format("webInvoke, event=%s, params=%s, callbackId=%s", event, params, callbackId))
                logPageEvent(AppletHolder.getAppId(), "webInvoke", event, params)
                // For example, callbackId "7" and a view id of 123 produce
                // webInvokeCallbackHandler(7,123); both values are inserted verbatim and are not
                // quoted.
                if ("initPage" == event) {
                    val script = String.format(
                        "javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)",
                        callbackId, getWebViewId()
                    )
                    loadJavaScript(script)
                } else {
                    val action = Event(event, params, callbackId)
                    // Any event other than "initPage" is wrapped with its params and callbackId
                    // and dispatched together with this bridge object.
                    apisManager.invoke(action, this)
                }
            }

            override fun webPublish(event: String?, params: String?, viewIds: String?) {
                FinAppTrace.d(TAG, String.format("webPublish, event=%s, params=%s, viewIds=%s", event, params, viewIds))
                logPageEvent(AppletHolder.getAppId(), "webPublish", event, params)
            }

            override fun webCallback(callbackId: String?, result: String?) {
                // The result is placed as raw script text, so it must already be a valid
                // JavaScript expression such as JSON.
                val script = String.format(
                    "javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)",
                    callbackId, result
                )
                loadJavaScript(script)
                logPageEvent(AppletHolder.getAppId(), "webCallback", null, result)
            }
        })
        webView.setOnScrollListener(object : FinWebView.OnScrollListener {
            override fun onScrollChanged(l: Int, t: Int, oldl: Int, oldt: Int) {
                onWebViewScrollListener?.onScrollChanged(l, t, oldl, oldt)
            }

        })

        // Force-dark is only set on Android 10 and above; older versions keep the WebView's
        // default behaviour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            if (ThemeUtil.getSystemThemeMode(context) == "dark") {
                webView.getSettings().forceDark = WebSettings.FORCE_DARK_ON
            } else {
                // 设置为強制不开启哪怕webcontent设置了深色主题
                webView.getSettings().forceDark = WebSettings.FORCE_DARK_OFF
            }
        }
    }

    private fun loadJavaScript(script: String) {
        logPageCallJs(AppletHolder.getAppId(), script)
        this.webView.loadJavaScript(script)
    }

    private fun injectEnvironmentScript() {
        // Because this runs many times per load, it must stay repeatable: the FinchatJSBridge stub
        // is only created when none exists, so a real bridge is never overwritten. The page count
        // limit is read from the delegate each time.
        val environmentScript = "window.__fcjs_environment='miniprogram';" +
            "window.__fcjs_user_data_path ='finfile://usr' ;" +
            "if(!window.FinchatJSBridge) { window.FinchatJSBridge = {subscribeHandle: function() {}}};" +
            "javascript:window.__pageCountLimit=${AppletHolder.delegate.pageCountLimit}"
        logPageCallJs(AppletHolder.getAppId(), environmentScript)
        // The evaluation result is ignored.
        webView.evaluateJavascript(environmentScript) { }
    }

    /**
     * Index 0 means there is nothing behind the current page. At index 1, going back is allowed
     * only if the previous entry is an http(s) URL. For example, with history [about:blank, https
     * page], the method returns false and the back press is left to the host. From index 2 on,
     * WebView.canGoBack decides.
     */
    private fun canGoBackInWebView(): Boolean {
        val list = webView.copyBackForwardList()
        val currentIndex = list.currentIndex
        if (currentIndex == 0) {
            return false
        }
        if (currentIndex == 1) {
            val item = list.getItemAtIndex(currentIndex - 1) ?: return false
            return webView.canGoBack() && URLUtil.isNetworkUrl(item.url)
        }
        return webView.canGoBack()
    }

    /**
     * Returns true when the press was used for WebView history, so a false result tells the caller
     * to handle back itself.
     */
    fun onBackPressed(): Boolean {
        val canGoBack = canGoBackInWebView()
        if (canGoBack) {
            webView.goBack()
        }
        return canGoBack
    }

    /**
     * Uses the WebView's hashCode, which is also the id sent to the page in the initPage reply.
     */
    fun getWebViewId(): Int {
        return webView.hashCode()
    }

    /**
     * Until this is called, filePicker is null and onShowFileChooser returns false, so pages
     * cannot open a file chooser.
     */
    fun initFilePicker(activity: Activity) {
        filePicker = FinHTMLWebViewFilePicker(activity)
    }

    fun setOnWebViewScrollListener(onWebViewScrollListener: OnWebViewScrollListener) {
        this.onWebViewScrollListener = onWebViewScrollListener
    }

    /**
     * The host must forward results here; both the API manager and the file picker see every
     * result and filter by request code themselves.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        apisManager.dispatchActivityResult(requestCode, resultCode, data)
        filePicker?.onActivityResult(requestCode, resultCode, data)
    }

    fun setWebChromeClientCallback(callback: WebChromeClientCallback?) {
        webChromeClientCallback = callback
    }

    fun loadUrl(url: String) {
        webView.loadUrl(url)
    }

    fun loadData(data: String) {
        // With no base URL the page address is not an http(s) URL, so onProgressChanged skips the
        // progress bar for this content.
        webView.loadDataWithBaseURL(null, data, "text/html", "utf-8", null)
    }

    private inner class AppletWebViewClient : WebViewClient() {

        /**
         * Returning true tells the caller that the URL was handed to the system as a view intent
         * and the WebView must not load it.
         */
        private fun handleRouterUrl(url: String?): Boolean {
            if (url != null && url.startsWith(routerUrlScheme)) {
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                context.startActivity(intent)
                return true
            }
            return false
        }

        /**
         * This older string-based callback and the request-based one below both go through
         * handleRouterUrl, so router links are caught whichever one the platform invokes.
         */
        override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
            if (handleRouterUrl(url)) {
                return true
            }
            return super.shouldOverrideUrlLoading(view, url)
        }

        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        override fun shouldOverrideUrlLoading(view: WebView?, request: WebResourceRequest?): Boolean {
            // On API levels below Lollipop no URL is taken from the request, so handleRouterUrl
            // sees null and declines.
            val url = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                request?.url?.toString()
            } else {
                null
            }
            if (handleRouterUrl(url)) {
                return true
            }
            return super.shouldOverrideUrlLoading(view, request)
        }

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            // Injected on page start, before the page's own scripts have run.
            injectEnvironmentScript()
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            // Injected again on finish, in case navigation reset the window globals set earlier.
            injectEnvironmentScript()
        }

    }

    private inner class AppletWebChromeClient(private val activity: Activity) :
        FullscreenChromeClient(activity) {

        override fun onProgressChanged(view: WebView, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            // Re-injected on every progress step, before the URL check, so non-network pages also
            // receive the environment.
            injectEnvironmentScript()
            val url = view.url
            Log.d(TAG, "onProgressChanged webView url : $url")
            if (!URLUtil.isNetworkUrl(url)) {
                return
            }
            progressBar.progress = newProgress
            // The bar is visible only for values 1 to 99. For example, 45 shows the bar at 45,
            // while 0 or 100 hides it.
            if (1 > newProgress || 99 < newProgress) {
                progressBar.visibility = View.GONE
            } else {
                progressBar.visibility = View.VISIBLE
            }
        }

        override fun onReceivedTitle(view: WebView?, title: String?) {
            super.onReceivedTitle(view, title)
            Log.d(TAG, "onReceivedTitle title : $title")
            // Titles that are URLs or about: addresses, such as "about:blank", are dropped, so the
            // callback only receives real page titles.
            if (URLUtil.isValidUrl(title) || URLUtil.isAboutUrl(title)) {
                return
            }
            webChromeClientCallback?.onReceivedTitle(title)
        }

        override fun onShowFileChooser(
            webView: WebView,
            filePathCallback: ValueCallback<Array<Uri>>?,
            fileChooserParams: WebChromeClient.FileChooserParams
        ): Boolean {
            // Returning false when no picker exists tells the WebView that the chooser request was
            // not handled.
            return filePicker?.onShowFileChooser(filePathCallback, fileChooserParams) ?: false
        }

        /**
         * Audio capture maps to RECORD_AUDIO and video capture to CAMERA. If the permissions are
         * already held, the request is granted at once; otherwise the user is asked. Every
         * resource originally requested is granted, not only the mapped ones. Both denial and
         * cancellation reject the whole request.
         */
        override fun onPermissionRequest(request: PermissionRequest) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                val resources = request.resources
                val permissions =
                    HashSet<String>()
                if (resources.contains(PermissionRequest.RESOURCE_AUDIO_CAPTURE)) {
                    permissions.add(Manifest.permission.RECORD_AUDIO)
                }
                if (resources.contains(PermissionRequest.RESOURCE_VIDEO_CAPTURE)) {
                    permissions.add(Manifest.permission.CAMERA)
                }
                val requestPermissions = permissions.toTypedArray()
                if (activity.isPermissionGranted(*requestPermissions)) {
                    request.grant(resources)
                } else {
                    activity.checkPermissions(
                        requestPermissions,
                        onGranted = { request.grant(resources) },
                        onDenied = { request.deny() },
                        onCancelled = { request.deny() }
                    )
                }
            }
        }

    }

    companion object {

        /**
         * Log tag shared by FinAppTrace and Log calls in this class.
         */
        private const val TAG = "FinAppletWebView"

    }

}
