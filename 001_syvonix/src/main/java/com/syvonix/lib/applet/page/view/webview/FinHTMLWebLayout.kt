/*
 * Hosts an applet's HTML page in a web view, with a progress bar above it and a tappable error
 * overlay inside it, and acts as the page's JavaScript bridge. The five-argument constructor has
 * to be used, because it sets the lateinit collaborators before initView wires the client, the
 * chrome helper, the download listener and the bridge. Page calls arrive through webInvoke, which
 * either answers "initPage" directly or hands the event to WebApisManager. Results go back to the
 * page through webCallback, which runs FinChatJSBridge.webInvokeCallbackHandler. Progress updates
 * from the chrome client drive the progress bar and a 60-second timeout; when the timeout fires,
 * the error overlay is shown, and tapping it reloads the page.
 */
package com.syvonix.lib.applet.page.view.webview

import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.RemoteException
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.utils.FileUtil2 as FileUtils
import com.syvonix.lib.applet.utils.Md5Utils
import com.syvonix.lib.applet.utils.ThemeUtil
import com.syvonix.xlog.logWebViewCallJs
import com.syvonix.xlog.logWebViewEvent

/**
 * The JvmOverloads constructors alone leave every lateinit field unset and never call initView, so
 * a layout built only through them fails as soon as a member touches those fields.
 */
class FinHTMLWebLayout @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), IBridge, FinUIWebView.SwipeListener {

    interface WebLayoutCallback {
        fun onReceivedTitle(title: String)
        fun onFinish()
    }

    /**
     * The cast runs on first use, which is initView, so a context that is not a FinAppHomeActivity
     * throws ClassCastException while the layout is being built.
     */
    private val activity by lazy {
        context as FinAppHomeActivity
    }

    private lateinit var progressBar: ProgressBar
    private lateinit var errorTextView: TextView
    lateinit var webView: FinHTMLWebView
    private lateinit var appConfig: AppConfig
    private lateinit var webApisManager: WebApisManager
    private lateinit var pageWebView: FinPageWebView

    private lateinit var callback: WebLayoutCallback

    private var chromeClient: WebLayoutChromeHelper? = null

    var needClearWebViewHistory = false


    /**
     * Set by the first progress update below 100 and cleared only by cancelTimeout; together with
     * timeoutRunnable it keeps at most one timeout pending per load.
     */
    private var timeoutFlag = false

    private var timeoutRunnable: Runnable? = null

    constructor(
        context: Context,
        appConfig: AppConfig,
        webApisManager: WebApisManager,
        pageWebView: FinPageWebView,
        callback: WebLayoutCallback
    ) :
    this(context) {
        // These assignments must come before initView, which reads appConfig for the web view
        // client and the dark-mode setting.
        this.webApisManager = webApisManager
        this.appConfig = appConfig
        this.callback = callback
        this.pageWebView = pageWebView
        initView()
    }

    private fun initView() {
        val view = LayoutInflater.from(context).inflate(R.layout.fin_applet_html_web_layout, this)
        progressBar = view.findViewById(R.id.progressBar)
        // The tint is applied only when a colour is configured, that colour is not white, and the
        // API level is 21 or higher, since progressTintList starts at that level.
        AppletHolder.AppRuntime.getFinAppConfig().uiConfig?.webViewProgressBarColor?.let {
            if (it != Color.WHITE && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                progressBar.progressTintList = ColorStateList.valueOf(it)
            }
        }

        // The error text is added to the web view as a full-size child, so it covers the page;
        // tapping it clears the timeout and reloads.
        errorTextView = TextView(context).apply {
            text = context.getString(R.string.fin_applet_load_html_failed)
            gravity = Gravity.CENTER
            setBackgroundColor(Color.WHITE)
            setOnClickListener {
                reload()
            }
        }
        hideError()
        webView = view.findViewById(R.id.webView)
        webView.addView(errorTextView, -1, -1)
        // Returning true consumes every long click, so the web view's default long-press handling
        // does not run.
        webView.setOnLongClickListener { true }
        webView.webViewClient = FinHTMLWebViewClient(appConfig, WebViewClientCallback(this))
        chromeClient = WebLayoutChromeHelper(activity, WebLayoutChromeClient(this))
        webView.webChromeClient = chromeClient
        chromeClient?.init(webView)
        webView.setJsHandler(this)
        webView.setSwipeListener(this)
        webView.setDownloadListener(WebLayoutDownloadListener(this, context))

        // Force-dark is turned on only when the system theme is dark and appConfig.darkMode is
        // set; a dark system theme with darkMode false gives FORCE_DARK_OFF.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val isDarkMode = ThemeUtil.getSystemThemeMode(activity) == "dark"
            val forceDark = isDarkMode && appConfig.darkMode
            webView.settings.forceDark = if (forceDark) WebSettings.FORCE_DARK_ON else WebSettings.FORCE_DARK_OFF
        }

    }

    fun getViewId(): Int {
        return pageWebView.viewId
    }

    /**
     * Makes the layout visible, then fetches the app's cookies through the AIDL server. A
     * RemoteException is only printed, so the load still goes ahead with webViewCookie left null.
     */
    fun loadUrlWithCookies(url: String?, cookies: Map<String, Any>? = null) {
        visibility = VISIBLE
        (activity as FinAppBaseActivity).invokeAidlServerApi("getWebViewCookie") {
            var webViewCookie: Map<String, Any>? = null
            try {
                webViewCookie = getWebViewCookie(AppletHolder.AppRuntime.getAppId())
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            webView.loadUrlThrottled(url, cookies, webViewCookie)
        }
    }

    private fun runJavaScript(script: String) {
        logWebViewCallJs(AppletHolder.AppRuntime.getAppId(), script)
        webView.loadJavaScript(script)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        chromeClient?.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Hides any error first. Returns true when it went back; otherwise it stops loading and
     * returns false, so the caller can handle the back press itself.
     */
    fun onBackPressed(): Boolean {
        hideError()

        return if (canGoBack()) {
            webView.goBack()
            true
        } else {
            webView.stopLoading()
            false
        }
    }

    // Going back is only allowed when the history holds a network page
    fun canGoBack(): Boolean {
        webView.copyBackForwardList().apply {
            val index = currentIndex
            if (index < 1) {
                return false
            }

            for (i in index downTo 0) {
                val item = getItemAtIndex(i) ?: continue
                if (URLUtil.isNetworkUrl(item.url) && webView.canGoBack()) {
                    return true
                }
            }
        }

        return false
    }

    fun getUrl(): String? {
        return webView.url
    }

    fun getUserAgent(): String? {
        return webView.settings.userAgentString
    }

    fun evaluateJavascript(script: String?, resultCallback: ValueCallback<String>?) {
        logWebViewCallJs(AppletHolder.AppRuntime.getAppId(), script)
        webView.evaluateJavascript(script, resultCallback)
    }
    /**
     * For "initPage" with callbackId 7 and view id 3, the script run is
     * webInvokeCallbackHandler(7,3). Every other event is wrapped in an Event and passed to
     * WebApisManager.invokeAsync, with this layout as the bridge.
     */
    override fun webInvoke(event: String?, params: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "web api invoke, event=%s, params=%s, callbackId=%s".format(event, params, callbackId))
        logWebViewEvent(AppletHolder.AppRuntime.getAppId(), "webInvoke", event, params)
        if ("initPage" == event) {
            // The values are placed into the script without quotes, so they must already be valid
            // JavaScript literals; a null argument is written as null.
            runJavaScript("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)".format(callbackId, getViewId()))
            return
        }
        FinAppTrace.d(
            "Page",
            String.format("web api invoke, event=%s, params=%s, callbackId=%s", event, params, callbackId)
        )
        webApisManager.invokeAsync(Event(event, params, callbackId), this)
    }

    override fun webCallback(callbackId: String?, result: String?) {
        FinAppTrace.d(TAG, "webCallback, callbackId=%s, result=%s".format(callbackId, result))
        logWebViewEvent(AppletHolder.AppRuntime.getAppId(), "webCallback", null, result)
        // The result text is inserted as-is as the second argument, so it must already be a
        // JavaScript literal such as a JSON object.
        runJavaScript("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)".format(callbackId, result))
    }

    /**
     * Only logs; nothing is forwarded.
     */
    override fun webPublish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(TAG, "webPublish, event=%s, params=%s, viewIds=%s".format(event, params, viewIds))
        logWebViewEvent(AppletHolder.AppRuntime.getAppId(), "webPublish", event, params)
    }

    override fun publish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(TAG, "publish, event=%s, params=%s, viewIds=%s".format(event, params, viewIds))
        logWebViewEvent(AppletHolder.AppRuntime.getAppId(), "publish", event, params)
        // Only "onWebviewEvent" is passed on to the service subscribers, tagged with this page's
        // view id; every other event is only logged.
        when (event) {
            "onWebviewEvent" -> {
                activity.notifyServiceSubscribeHandler(event, params, getViewId())
            }
        }
    }

    /**
     * Only logs.
     */
    override fun callback(callbackId: String?, result: String?) {
        FinAppTrace.d(TAG, "callback, callbackId=%s, result=%s".format(callbackId, result))
        logWebViewEvent(AppletHolder.AppRuntime.getAppId(), "callback", null, result)
    }

    override fun invoke(event: String?, params: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "invoke, event=%s, params=%s, callbackId=%s".format(event, params, callbackId))
        logWebViewEvent(AppletHolder.AppRuntime.getAppId(), "invoke", event, params)
    }

    /**
     * The synchronous form only logs and always returns null.
     */
    override fun invoke(event: String?, params: String?): String? {
        FinAppTrace.d(TAG, "invoke, event=%s, params=%s".format(event, params))
        logWebViewEvent(AppletHolder.AppRuntime.getAppId(), "invoke", event, params)
        return null
    }

    /**
     * Enqueues a system download into the public Downloads folder under the given name, with a
     * notification that stays after completion. Names ending in ".apk" get the package-archive
     * MIME type. If the DownloadManager service cannot be obtained, nothing is enqueued and the
     * logged id is null.
     */
    private fun downloadFile(url: String?, contentDisposition: String?, mimetype: String?, name: String) {
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            allowScanningByMediaScanner()
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setAllowedOverMetered(false)
            setVisibleInDownloadsUi(false)
            setAllowedOverRoaming(true)
            if (name.endsWith(".apk")) {
                setMimeType("application/vnd.android.package-archive")
            }
            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE or DownloadManager.Request.NETWORK_WIFI)

            setTitle(name)
            setDescription("正在下载...")
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name)
        }

        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
        val downloadId = downloadManager?.enqueue(request)
        FinAppTrace.d(TAG, "downloadFile $downloadId")
    }

    /**
     * Stopping the load here keeps later progress callbacks from overwriting the error state.
     */
    private fun showError() {
        errorTextView.visibility = VISIBLE
        progressBar.visibility = GONE
        webView.stopLoading()
    }

    private fun hideError() {
        errorTextView.visibility = GONE
    }

    /**
     * The timeout is cleared first, so the progress updates of the new load can arm a fresh
     * 60-second timeout.
     */
    private fun reload() {
        cancelTimeout()
        hideError()
        webView.reload()
    }

    /**
     * Removes any pending timeout and resets both fields, which lets the next progress update
     * below 100 arm a new one.
     */
    private fun cancelTimeout() {
        timeoutRunnable?.let {
            removeCallbacks(it)
        }
        timeoutFlag = false
        timeoutRunnable = null
    }

    private class WebLayoutChromeClient(private val layout: FinHTMLWebLayout) :
            WebLayoutChromeHelper.ChromeHelperCallback {

        override fun onReceivedTitle(view: WebView?, title: String?) {
            FinAppTrace.d(FinHTMLWebLayout.TAG, "onReceivedTitle title : $title")
            if (title.isNullOrBlank() || URLUtil.isValidUrl(title)
                            || URLUtil.isDataUrl(title)) {
                return
            }

            layout.callback.onReceivedTitle(title ?: "")
        }

        override fun onProgressChanged(view: WebView?, progress: Int) {
            if (view == null) {
                return
            }
            val url = view.url
            FinAppTrace.d(FinHTMLWebLayout.TAG,
                    "onProgressChanged url : $url, progress : $progress")
            // Pages whose URLs are not network URLs, such as file, data or about pages, touch
            // neither the progress bar nor the timeout.
            if (!URLUtil.isNetworkUrl(url)) {
                return
            }

            val uiConfig = AppletHolder.AppRuntime.getFinAppConfig().uiConfig
            if (uiConfig == null || !uiConfig.isHideWebViewProgressBar) {
                layout.progressBar.progress = progress
                // Only values 1 to 99 show the bar; both 0 and 100 hide it.
                if (progress in 1..99) {
                    layout.progressBar.visibility = View.VISIBLE
                } else {
                    layout.progressBar.visibility = View.GONE
                }
            }
            FinAppTrace.d(FinHTMLWebLayout.TAG,
                    "onProgressChanged url : $url, progress : $progress, timeout : ${layout.timeoutFlag}, " +
                            "timeoutRunnable : ${layout.timeoutRunnable}")

            // Show the error view when loading has not finished within 60 seconds
            if (progress < 100) {
                // For example, progress 10 at t=0 posts the runnable, a later 50 does nothing, and
                // 100 cancels it. If 100 never arrives within 60,000 ms, the runnable shows the
                // error.
                if (!layout.timeoutFlag) {
                    layout.timeoutFlag = true
                    if (layout.timeoutRunnable == null) {
                        val runnable = TimeoutRunnable(this)
                        layout.postDelayed(runnable, 60 * 1000L)
                        layout.timeoutRunnable = runnable
                    }
                }
            } else {
                layout.cancelTimeout()
            }
        }

        /**
         * Reaches the layout through the chrome client it holds. It clears the timeout state
         * before showing the error, so a new load can arm a new timeout.
         */
        private class TimeoutRunnable(private val layout: WebLayoutChromeClient): Runnable {
            override fun run() {
                layout.layout.cancelTimeout()
                layout.layout.showError()
            }
        }

    }

    /**
     * Builds a file name from the URL, Content-Disposition and MIME type, falling back to the MD5
     * of the URL when that name is null or empty. It then asks the user to confirm, and
     * downloadFile runs only on the positive button.
     */
    private class WebLayoutDownloadListener(private val layout: FinHTMLWebLayout, private val context: Context) : DownloadListener {
        override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
            FinAppTrace.d(FinHTMLWebLayout.TAG, "onDownloadStart $url, $userAgent, $contentDisposition, $mimetype, $contentLength")

            var fileName = FileUtils.generateFileName(url, contentDisposition, mimetype)
            if (fileName.isNullOrEmpty()) {
                fileName = Md5Utils.md5(url)
            }

            AlertDialog.Builder(context)
                    .setTitle("下载提示")
                    .setMessage("是否下载$fileName？")
                    .setNegativeButton("取消") { dialog, _ -> dialog.dismiss() }
                    .setPositiveButton("确定") { _, _ ->
                        layout.downloadFile(url, contentDisposition, mimetype, fileName ?: "")
                    }
                    .setCancelable(true)
                    .show()
        }
    }

    companion object {
        private const val TAG = "FinHTMLWebLayout"
    }
}
