/*
 * Hosts a web page in a FinHTMLWebView and reports page life-cycle events to the surrounding
 * FinAppHomeActivity. initViews wires the view to page, chrome, download and JS-bridge handlers.
 * Pages reach native code through webInvoke: "initPage" is answered at once with the page view id,
 * and every other event goes to WebApiManager together with this layout as the bridge. Progress
 * callbacks drive a progress bar and a 60-second timer held in timeout and timeoutRunnable. The
 * timer is cleared at progress 100, on page finish or on reload; if it fires, it shows a
 * tap-to-reload error view. Build the layout with the five-argument constructor, because only that
 * constructor sets the lateinit fields before initViews runs.
 */
package com.syvonix.lib.applet.page.view.webview

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.app.DownloadManager
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.util.AttributeSet
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.DownloadListener
import android.webkit.URLUtil
import android.webkit.ValueCallback
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.syvonix.lib.applet.api.WebApiManager
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.Md5Util
import com.syvonix.lib.applet.utils.ThemeUtil
import com.syvonix.uniplugins_mopsdk.R
import org.json.JSONObject

/**
 * The layout is both the IBridge that the page's script calls into and the swipe listener of its
 * own web view.
 */
class HtmlWebLayout @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0) : FrameLayout(context, attrs, defStyleAttr), IBridge, FinUIWebView.SwipeListener {

    /**
     * The cast is done on first use, so the context must be a FinAppHomeActivity or that access
     * throws ClassCastException.
     */
    private val activity by lazy { context as FinAppHomeActivity }
    private lateinit var callback: PageCallback
    private lateinit var progressBar: ProgressBar
    private lateinit var errorTextView: TextView
    lateinit var webView: FinHTMLWebView
    private lateinit var appConfig: AppConfig
    private lateinit var webApisManager: WebApiManager
    private lateinit var pageWebView: PageWebView
    private var chromeClient: FinHTMLWebViewChromeClient? = null
    /**
     * When this is set, the next history update wipes the back/forward list once and then resets
     * the flag to false.
     */
    var needClearWebViewHistory: Boolean = false
    /**
     * This is true while a load timer is armed for the current load. It stops each further
     * progress tick below 100 from arming another timer.
     */
    private var timeout = false
    private var timeoutRunnable: Runnable? = null

    interface PageCallback {

        fun onHistoryUpdated()

        fun onReceivedTitle(title: String)
    }

    /**
     * The fields are assigned before initViews, which reads appConfig, activity and, through the
     * clients, callback and pageWebView.
     */
    constructor(context: Context, appConfig: AppConfig, webApisManager: WebApiManager, pageWebView: PageWebView, callback: PageCallback) : this(context) {
        this.webApisManager = webApisManager
        this.appConfig = appConfig
        this.callback = callback
        this.pageWebView = pageWebView
        initViews()
    }

    private fun initViews() {
        val view = LayoutInflater.from(context).inflate(
                R.layout.fin_applet_html_web_layout, this)
        progressBar = view.findViewById(R.id.progressBar)
        errorTextView = TextView(context)
        errorTextView.text = context.getString(R.string.fin_applet_load_html_failed)
        errorTextView.gravity = Gravity.CENTER
        errorTextView.setBackgroundColor(Color.WHITE)
        errorTextView.setOnClickListener {
            reloadPage()
        }
        // The error view starts hidden. It only appears after a main-frame error or a load
        // timeout.
        hideError()
        //webview
        webView = view.findViewById(R.id.webView)
        // The error text is added as a full-size child of the web view, so it covers the page
        // content. Tapping it reloads the page.
        webView.addView(errorTextView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        webView.setOnLongClickListener(NoOpLongClickListener)
        webView.webViewClient = HTMLWebViewClient(appConfig, PageWebViewClient())
        chromeClient = FinHTMLWebViewChromeClient(activity, ProgressChromeClient())
        webView.webChromeClient = chromeClient
        chromeClient?.setWebView(webView)
        webView.setJsHandler(this)
        webView.setSwipeListener(this)
        webView.setDownloadListener(DownloadListenerImpl(context))
        // Forced dark rendering is set only on API 29 and later. It is on only when the system
        // theme is "dark" and appConfig.darkMode is true. For example, a dark system with darkMode
        // false gets FORCE_DARK_OFF.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val isDarkTheme = ThemeUtil.getSystemThemeMode(activity) == "dark"
            val darkMode = appConfig.darkMode
            if (isDarkTheme && darkMode) {
                webView.settings.forceDark = WebSettings.FORCE_DARK_ON
            } else {
                webView.settings.forceDark = WebSettings.FORCE_DARK_OFF
            }
        }
    }

    private fun loadJavaScript(js: String) {
        webView.loadJavaScript(js)
    }

    /**
     * Turns a callback id into a JavaScript literal. A null id becomes the bare word null. An id
     * that parses as a Long after trimming is emitted as a plain number, so " 42 " becomes 42. Any
     * other id is quoted as a string literal, so abc becomes "abc".
     */
    private fun toJsCallbackId(callbackId: String?): String {
        if (callbackId == null) {
            return "null"
        }
        return callbackId.trim().toLongOrNull()?.toString() ?: JSONObject.quote(callbackId)
    }

    /**
     * Returns false, so the long press is not consumed and falls through to the web view's default
     * handling.
     */
    private object NoOpLongClickListener : View.OnLongClickListener {
        override fun onLongClick(v: View?): Boolean {
            return false
        }
    }

    /**
     * Queues the file with the system DownloadManager and saves it under the public Downloads
     * folder as fileName. A file ending in ".apk" gets the package-archive MIME type. If the
     * service is not a DownloadManager, nothing is enqueued and the logged id is null.
     */
    private fun downloadFile(url: String, contentDisposition: String?, mimeType: String?, fileName: String) {
        val request = DownloadManager.Request(Uri.parse(url)).apply {
            allowScanningByMediaScanner()
            setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED)
            setAllowedOverMetered(false)
            setVisibleInDownloadsUi(false)
            setAllowedOverRoaming(true)
            if (fileName.endsWith(".apk")) {
                setMimeType("application/vnd.android.package-archive")
            }
            // Together with setAllowedOverMetered(false), this restricts the transfer to Wi-Fi.
            setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI)
            setTitle(fileName)
            setDescription("正在下载...")
            setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName)
        }
        val downloadManager = context.getSystemService(Context.DOWNLOAD_SERVICE) as? DownloadManager
        val downloadId = downloadManager?.enqueue(request)
        FinAppTrace.d("FinHTMLWebLayout", "downloadFile $downloadId")
    }

    private object NoOpDialogClickListener : DialogInterface.OnClickListener {
        override fun onClick(dialog: DialogInterface?, which: Int) {
        }
    }

    /**
     * Stopping the load keeps a slow page from going on loading underneath the error overlay.
     */
    private fun showError() {
        errorTextView.visibility = View.VISIBLE
        progressBar.visibility = View.GONE
        webView.stopLoading()
    }

    private fun hideError() {
        errorTextView.visibility = View.GONE
    }

    /**
     * The timer is cleared first, which resets timeout to false so that the reload's progress
     * ticks can arm a fresh timer.
     */
    private fun reloadPage() {
        clearTimeout()
        hideError()
        webView.reload()
    }

    /**
     * Cancels any pending timeout post and resets both timer fields, so the next load starts
     * unarmed.
     */
    private fun clearTimeout() {
        timeoutRunnable?.let {
            handler.removeCallbacks(it)
        }
        timeout = false
        timeoutRunnable = null
    }

    fun getPageWebViewId(): Int {
        return pageWebView.viewId
    }

    fun loadHtml(url: String?, header: Map<String, Any?>?) {
        // The layout is made visible before the load starts.
        visibility = View.VISIBLE
        webView.loadUrlThrottled(url, header, null)
    }

    fun evaluateJavascript(js: String?, callback: ValueCallback<String>?) {
        webView.evaluateJavascript(js, callback)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        chromeClient?.forwardActivityResult(requestCode, resultCode, data)
    }

    /**
     * Returns true when the press was consumed by navigating back. The error overlay is hidden
     * first so it does not stay over the previous page.
     */
    fun onBackPressed(): Boolean {
        hideError()
        if (canGoBackInHistory()) {
            webView.goBack()
            return true
        }
        return false
    }

    fun canGoBackInHistory(): Boolean {
        val history = webView.copyBackForwardList()
        val position = history.currentIndex
        if (position < 1) {
            return false
        }
        for (i in position downTo 0) {
            val item = history.getItemAtIndex(i)
            if (item != null && URLUtil.isNetworkUrl(item.url)) {
                if (webView.canGoBack()) {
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

    override fun webInvoke(event: String?, params: String?, callbackId: String?) {
        FinAppTrace.d("FinHTMLWebLayout", String.format("web api invoke, event=%s, params=%s, callbackId=%s", event, params, callbackId))
        if ("initPage" == event) {
            // For "initPage", the reply passes the page view id as the result, and WebApiManager
            // is not involved.
            val js = String.format("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)", toJsCallbackId(callbackId), getPageWebViewId())
            loadJavaScript(js)
            return
        }
        //api invoke
        FinAppTrace.d("Page", String.format("web api invoke, event=%s, params=%s, callbackId=%s", event, params, callbackId))
        val eventObj = Event(event, params, callbackId)
        // This layout is handed over as the IBridge through which the API can answer.
        webApisManager.invokeAsync(eventObj, this)
    }

    override fun webCallback(callbackId: String?, result: String?) {
        FinAppTrace.d("FinHTMLWebLayout", String.format("webCallback, callbackId=%s, result=%s", callbackId, result))
        //call JavaScript method of web bridge
        val js = String.format("javascript:FinChatJSBridge.webInvokeCallbackHandler(%s,%s)", toJsCallbackId(callbackId), result)
        loadJavaScript(js)
    }

    /**
     * This only logs. Published events from the page arrive through publish instead.
     */
    override fun webPublish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d("FinHTMLWebLayout", String.format("webPublish, event=%s, params=%s, viewIds=%s", event, params, viewIds))
    }


    //Web层js 发送出来的
    override fun publish(event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d("FinHTMLWebLayout", String.format("publish, event=%s, params=%s, viewIds=%s", event, params, viewIds))
        when (event) {
            "onWebviewEvent" -> {
                activity?.notifyServiceSubscribeHandler(event, params, getPageWebViewId())
            }
        }
    }

    /**
     * This, like both invoke overloads below, only logs and takes no action.
     */
    override fun callback(callbackId: String?, result: String?) {
        FinAppTrace.d("FinHTMLWebLayout", String.format("callback, callbackId=%s, result=%s", callbackId, result))
    }

    override fun invoke(event: String?, params: String?, callbackId: String?) {
        FinAppTrace.d("FinHTMLWebLayout", String.format("invoke, event=%s, params=%s, callbackId=%s", event, params, callbackId))
    }

    override fun invoke(event: String?, params: String?): String? {
        FinAppTrace.d("FinHTMLWebLayout", String.format("invoke, event=%s, params=%s", event, params))
        return null
    }

    private inner class ProgressChromeClient : FinHTMLWebViewChromeClient.ChromeClientCallback {
        /**
         * Blank titles are skipped, and so are titles that are themselves a URL or a data URL, so
         * an address shown in place of a title never reaches callback.onReceivedTitle.
         */
        override fun onTitleUpdated(view: WebView?, title: String?) {
            FinAppTrace.d("FinHTMLWebLayout", "onReceivedTitle title : $title")
            if (title.isNullOrBlank()) {
                return
            }
            if (URLUtil.isValidUrl(title) || URLUtil.isDataUrl(title)) {
                return
            }
            callback.onReceivedTitle(title)
        }

        /**
         * Only pages with a network URL affect the bar or the timer. The bar is visible for
         * progress 1 to 99 and hidden at 0 or 100. For example, ticks 10, 60 and 100 arm one 60000
         * ms timer at 10, leave it alone at 60, and clear it at 100.
         */
        override fun onProgressUpdated(view: WebView?, progress: Int) {
            if (view == null) {
                return
            }
            val url = view.url
            FinAppTrace.d("FinHTMLWebLayout", "onProgressChanged url : $url, progress : $progress")
            if (!URLUtil.isNetworkUrl(url)) {
                return
            }
            progressBar.progress = progress
            if (1 <= progress && 99 >= progress) {
                progressBar.visibility = View.VISIBLE
            } else {
                progressBar.visibility = View.GONE
            }
            FinAppTrace.d("FinHTMLWebLayout", "onProgressChanged url : $url, progress : $progress, timeout : $timeout, timeoutRunnable : $timeoutRunnable")
            if (progress < 100) {
                if (!timeout) {
                    timeout = true
                    // This null check also keeps a second runnable from being posted while one is
                    // still pending.
                    if (timeoutRunnable == null) {
                        val runnable = TimeoutRunnable()
                        handler.postDelayed(runnable, 60000)
                        timeoutRunnable = runnable
                    }
                }
            } else {
                clearTimeout()
            }
        }

        /**
         * Runs if 60 seconds pass after arming without progress 100, a page finish or a reload. It
         * then shows the error overlay and stops the load.
         */
        private inner class TimeoutRunnable : Runnable {
            override fun run() {
                FinAppTrace.d("FinHTMLWebLayout", "timeoutRunnable")
                showError()
            }
        }
    }

    private inner class PageWebViewClient : UIWebViewClient.PageListener {
        /**
         * Holds the main-frame network URL that last failed, so that its later onPageFinished does
         * not send onWebviewLoad. It is reset whenever a network URL starts loading.
         */
        private var errorNetworkUrl: String? = null
        override fun onPageStarted(view: WebView, url: String) {
            FinAppTrace.d("FinHTMLWebLayout", "onPageStarted webView url : $url")
            if (URLUtil.isNetworkUrl(url)) {
                errorNetworkUrl = null
            }
        }

        override fun onPageFinished(webView: WebView, url: String) {
            FinAppTrace.d("FinHTMLWebLayout", "WebViewClient onPageFinished url : $url & errorNetworkUrl : $errorNetworkUrl")
            // The timer is cleared on every finish, even for non-network URLs and for pages that
            // failed.
            clearTimeout()
            if (URLUtil.isNetworkUrl(url)) {
                if (TextUtils.equals(url, errorNetworkUrl)) {
                    return
                }
                // The activity is told of a successful load only for network URLs that did not
                // fail in this load.
                activity?.notifyServiceSubscribeHandler("onWebviewLoad", "{}", getPageWebViewId())
            }
        }

        override fun onHistoryUpdated(view: WebView, url: String, isReload: Boolean) {
            callback.onHistoryUpdated()
            if (needClearWebViewHistory) {
                // The history is cleared after callback.onHistoryUpdated has already been told of
                // the update.
                view.clearHistory()
                needClearWebViewHistory = false
            }
            FinAppTrace.d("FinHTMLWebLayout", "doUpdateVisitedHistory url : $url")
        }

        override fun onReceivedError(view: WebView?, url: String?, isForMainFrame: Boolean, description: String?) {
            FinAppTrace.d("FinHTMLWebLayout", "WebViewClient onReceivedError url : $url & isForMainFrame : $isForMainFrame")
            // Only main-frame failures of network URLs are handled; errors in subresources or on
            // non-network pages are only logged. The message is {"errMsg": description}, or "{}"
            // when the description is blank.
            if (URLUtil.isNetworkUrl(url) && isForMainFrame) {
                errorNetworkUrl = url
                val errMsg = if (description.isNullOrBlank()) "{}" else JSONObject().put("errMsg", description).toString()
                // The notification is posted to the UI thread, while the overlay is shown directly
                // from this callback.
                activity.runOnUiThread(ErrorPageRunnable(errMsg))
                showError()
            }
        }

        private inner class ErrorPageRunnable(private val message: String) : Runnable {
            override fun run() {
                activity?.notifyServiceSubscribeHandler("onWebviewError", message, getPageWebViewId())
            }
        }
    }


    /**
     * Asks before each download. When no file name can be made from the URL, headers or MIME type,
     * the MD5 of the URL is used as the name.
     */
    private inner class DownloadListenerImpl(private val context: Context) : DownloadListener {

        override fun onDownloadStart(url: String, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {
            FinAppTrace.d("FinHTMLWebLayout", "onDownloadStart $url, $userAgent, $contentDisposition, $mimetype, $contentLength")
            val fileName = FileUtil2.generateFileName(url, contentDisposition, mimetype)
            val fileNameStr = if (fileName.isNullOrEmpty()) Md5Util.md5OfString(url) else fileName
            AlertDialog.Builder(context)
                    .setTitle("下载提示")
                    .setMessage("是否下载$fileNameStr？")
                    .setNegativeButton("取消", NoOpDialogClickListener)
                    .setPositiveButton("确定", DownloadConfirmListener(url, contentDisposition, mimetype, fileNameStr))
                    .setCancelable(true)
                    .show()
        }

        /**
         * With an Activity context, this requests both storage permissions and downloads only once
         * they are granted; denial or cancelling does nothing. With any other context, it
         * downloads only if both permissions are already granted and never prompts.
         */
        private inner class DownloadConfirmListener(private val url: String, private val contentDisposition: String?, private val mimeType: String?, private val fileName: String) : DialogInterface.OnClickListener {
            override fun onClick(dialog: DialogInterface?, which: Int) {
                if (context is Activity) {
                    val permissions = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    context.checkPermissions(permissions, { downloadFile(url, contentDisposition, mimeType, fileName) }, onDenied = {}, onCancelled = {})
                } else {
                    val perm1 = Manifest.permission.READ_EXTERNAL_STORAGE
                    val perm2 = Manifest.permission.WRITE_EXTERNAL_STORAGE
                    if (context.isPermissionGranted(perm1, perm2)) {
                        downloadFile(url, contentDisposition, mimeType, fileName)
                    }
                }
            }
        }
    }
}
