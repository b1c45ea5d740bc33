/*
 * Hosts one applet page: a PageView wraps a web view taken from a pool inside a pull-to-refresh
 * layout, then stacks native layers for input, camera, video, canvas, WebRTC, map, covers,
 * keyboard accessories, an embedded HTML web view, an error view and a toast. Page scripts reach
 * it through WebViewBridge.BridgeListener. onPublish forwards outgoing events to the service side
 * through ServiceBridge, and onInvoke routes native-component calls to the matching helper; both
 * then hand the event to PageCallback. Content arrives in one of two ways. When the package
 * manager has packages, checkViewReady starts an async package fetch that ends in injectPageHtml;
 * otherwise loadContent loads the page's HTML file as the document. On DOMContentLoaded the class
 * builds an onAppRoute event and either sends it at once or keeps it in mOnAppRouteEvent until
 * dispatchPendingRouteEvent runs.
 */
package com.syvonix.lib.applet.pagecore

import android.content.Context
import android.net.Uri
import android.os.Build
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.webkit.WebSettings
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.WebApiManager
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.RenderingCache
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.FinAppletStateManagerApi
import com.syvonix.lib.applet.media.video.VideoPlayerContext
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.WebViewEvent
import com.syvonix.lib.applet.ext.screen.doAsync
import com.syvonix.lib.applet.ext.screen.ensureHtmlPath
import com.syvonix.lib.applet.ext.screen.isNotEmpty
import com.syvonix.lib.applet.page.view.ErrorView
import com.syvonix.lib.applet.page.view.refresh.DefaultRefreshHeader
import com.syvonix.lib.applet.page.view.refresh.RefreshLayout
import com.syvonix.lib.applet.page.view.webview.DefaultWebViewClient
import com.syvonix.lib.applet.page.view.webview.HtmlWebLayout
import com.syvonix.lib.applet.page.view.webview.PageWebView
import com.syvonix.lib.applet.accessory.AccessoryContainer
import com.syvonix.lib.applet.accessory.AccessoryListener
import com.syvonix.lib.applet.accessory.AccessoryPopup
import com.syvonix.lib.applet.accessory.KeyboardAccessoryManager
import com.syvonix.lib.applet.camera.CameraLayout
import com.syvonix.lib.applet.canvas.CanvasLayout
import com.syvonix.lib.applet.cover.CoverContainerLayout
import com.syvonix.lib.applet.cover.CoversManager
import com.syvonix.lib.applet.input.keyboard.InputKeyboardHelper
import com.syvonix.lib.applet.input.keyboard.TextAreaController
import com.syvonix.lib.applet.nativemap.NativeMapContainer
import com.syvonix.lib.applet.nativeview.NativeViewManager
import com.syvonix.lib.applet.pagecore.component.webrtc.WebRtcView
import com.syvonix.lib.applet.service.ServiceView
import com.syvonix.lib.applet.filestore.FileStoreManager
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.FinAppFileUtil
import com.syvonix.lib.applet.utils.hideKeyboard
import com.syvonix.lib.applet.utils.Md5Util
import com.syvonix.lib.applet.utils.ThemeUtil
import com.syvonix.lib.applet.widget.ToastView
import com.syvonix.uniplugins_mopsdk.R
import com.google.gson.JsonElement
import java.io.File
import org.json.JSONException
import org.json.JSONObject
import android.annotation.SuppressLint
import android.content.pm.ActivityInfo
import android.view.MotionEvent
import android.widget.EditText
import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient
import android.webkit.WebView
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.ext.screen.WeakRefHolder
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.page.view.webview.UIWebViewClient
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.ui.ParamUtils

@Suppress("unused")
class PageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr), WebViewBridge.BridgeListener {

    companion object {
        private const val TAG = "PageCore"
    }

    /**
     * Created from activity.application by FileStoreProvider on first use, which happens only in
     * the two rendering-cache handlers, so activity is already set by then.
     */
    private val storeManager: FileStoreManager by lazy(FileStoreProvider())

    /**
     * Resolved lazily through the activity's container and loader; reportError is the only reader,
     * so the chain is not walked until a page error occurs.
     */
    private val finAppletStateManager: FinAppletStateManagerApi by lazy {
        activity.finAppletContainer.finAppletLoader.startupManager
    }

    private lateinit var activity: FinAppHomeActivity
    private lateinit var callback: PageCallback
    lateinit var appConfig: AppConfig
        private set
    private lateinit var appService: ServiceView
    private lateinit var webApisManager: WebApiManager
    /**
     * Supplies the web view id returned by getPageId and is registered as the page web view's
     * swipe listener in initViews.
     */
    private lateinit var page: AppletPageView
    lateinit var path: String
    private lateinit var htmlWebLayoutCallback: HtmlWebLayout.PageCallback
    private lateinit var keyboardHeightProvider: KeyboardHeightProvider
    /**
     * Built in the constructor around this view; every publishPageEvent call goes through it,
     * tagged with the page web view's viewId.
     */
    private lateinit var pageEventHandler: ServiceBridge

    lateinit var finRefreshLayout: RefreshLayout
    lateinit var pageWebView: PageWebView
    lateinit var htmlWebLayout: HtmlWebLayout

    private lateinit var inputLayout: InputKeyboardHelper
    private lateinit var textAreaLayout: TextAreaController

    private lateinit var nativeViewLayout: NativeViewManager
    private lateinit var cameraLayout: CameraLayout
    private lateinit var videoPlayerContainer: VideoPlayerContext
    private lateinit var canvasLayout: CanvasLayout
    private lateinit var webRTCLayout: WebRtcView
    private lateinit var mapLayout: NativeMapContainer

    /**
     * Receives the scroll and fixed cover containers plus the list of native layers passed to it
     * as exclusions; all insert, update, remove and animate calls for text, image and scroll
     * covers go through it.
     */
    private lateinit var coversManager: CoversManager

    /**
     * Added as a child of pageWebView, unlike fixedCoversLayout;
     * syncWebViewScrollRangeToCoverViews stretches it to the page's content height.
     */
    private lateinit var scrollCoversLayout: CoverContainerLayout
    /**
     * Added directly to this PageView after the refresh layout, so it is drawn above the whole
     * page content and is outside the web view's children.
     */
    private lateinit var fixedCoversLayout: CoverContainerLayout
    private lateinit var keyboardAccessoryManager: AccessoryListener

    lateinit var toastView: ToastView
    lateinit var errorView: ErrorView

    /**
     * Non-null only while a scroll-range sync series is pending; cancelScrollSync removes it from
     * the queue and sets it back to null.
     */
    private var scrollSyncRunnable: Runnable? = null
    /**
     * Set by loadContent for reLaunch and redirectTo; the next onHistoryUpdated clears the page
     * web view's history once and resets it.
     */
    private var clearHistoryPending = false

    /**
     * onAppRoute event built while the service was not ready; dispatchPendingRouteEvent sends it
     * later, and the appLaunched and reLaunched guards limit those two open types to one send
     * each.
     */
    var mOnAppRouteEvent: WebViewEvent? = null
    /**
     * One-shot guard: once true, sendAppLaunchEvent sends nothing more, whether the event comes
     * from onDomContentLoaded or from the pending event.
     */
    var appLaunched = false
    /**
     * Same one-shot guard as appLaunched, for reLaunch route events.
     */
    private var reLaunched = false
    /**
     * Set by loadContent. Null means no load has been requested yet: onPublish then skips
     * onDomContentLoaded, and reloadContent does nothing.
     */
    var openType: String? = null

    /**
     * Latch that makes onViewReady run at most once, whether readiness is found in initViews or
     * reported later by custom_event_viewReady.
     */
    private var viewReady = false
    /**
     * Set only after the injection script has been sent; nothing in this class resets it, so a
     * PageView injects its HTML at most once.
     */
    private var pageHtmlInjected = false
    /**
     * When true, a successful package load injects the HTML even if the web view is not visible,
     * and DOMContentLoaded does not trigger the onAppRoute event.
     */
    var isPreload = false

    /**
     * Mirrors the state reported by page scripts through the pageContainerState invoke;
     * hideContainer sets it back to false after telling the page to close the container.
     */
    private var pageContainerShown = false

    /**
     * Last error reported through reportError; hideError clears it after a successful package
     * load.
     */
    var error: Error? = null
        private set

    constructor(
        activity: FinAppHomeActivity,
        appConfig: AppConfig,
        appService: ServiceView,
        webApisManager: WebApiManager,
        page: AppletPageView,
        path: String,
        onEventListener: OnEventListener,
        callback: PageCallback,
        htmlWebLayoutCallback: HtmlWebLayout.PageCallback
    ) : this(activity) {
        this.activity = activity
        this.appConfig = appConfig
        this.appService = appService
        this.webApisManager = webApisManager
        this.page = page
        this.path = path
        this.pageEventHandler = ServiceBridge(appConfig, this, onEventListener)
        this.callback = callback
        this.htmlWebLayoutCallback = htmlWebLayoutCallback
        initViews()
    }

    // The value is not used.
    fun setLoadNetUrl(loadNetUrl: Boolean) {}

    /**
     * Comes from the page view object, not from pageWebView.viewId, which the event methods use.
     */
    fun getPageId() = page.getWebViewId()
    fun isPageContainerShown(): Boolean = this.pageContainerShown

    fun hideContainerFromBridge() {
        hideContainer()
    }

    /**
     * Returns true only when a container was open and the close request was sent, so a caller can
     * treat the back press as consumed; otherwise nothing happens and it returns false.
     */
    fun closeContainerIfShown(): Boolean {
        if (pageContainerShown) {
            hideContainer()
            return true
        }
        return false
    }

    /**
     * Back handling only closes an open page container; with none open it returns false and the
     * caller decides what back does.
     */
    fun onBackPressed(): Boolean {
        return closeContainerIfShown()
    }

    /**
     * Both calls act on every player held by videoPlayerContainer; they are the only lifecycle
     * hooks here for video.
     */
    fun pauseVideoPlayer() {
        videoPlayerContainer.pauseAll()
    }

    fun resumeVideoPlayer() {
        videoPlayerContainer.resumeAll()
    }

    /**
     * 页面被切换显示时注入 html 脚本
     */
    override fun setVisibility(visibility: Int) {
        // super runs first so the view is already visible when the script is sent; after the first
        // successful injection, further VISIBLE calls return early inside injectPageHtml.
        super.setVisibility(visibility)
        if (visibility == View.VISIBLE) {
            injectPageHtml()
        }
    }

    /**
     * 将页面对应的 html 文件内容注入到 document.head 中
     */
    fun injectPageHtml() {
        // Three guards run in order. The method works only in package mode, only once, and only
        // after the web view reports ready. Each early return leaves pageHtmlInjected false, so a
        // later call from setVisibility or the package loader can try again.
        if (!FinAppDataSource.packageManager.hasPackages) {
            FinAppTrace.d(
                TAG,
                "injectPageHtml $path ${FinAppDataSource.packageManager.hasPackages}"
            )
            return
        }

        if (pageHtmlInjected) {
            FinAppTrace.d(TAG, "injectPageHtml $path isPageHtmlInjected=$pageHtmlInjected")
            return
        }

        if (!pageWebView.isViewReady()) {
            FinAppTrace.d(TAG, "injectPageHtml $path isViewReady=${pageWebView.isViewReady()}")
            return
        }

        val sourceDir = getSourceDir()
        val finalPath = path.ensureHtmlPath
        // The page file is looked up under the same source directory the package loader fills; a
        // missing file returns quietly without marking the page injected.
        val file = File(sourceDir, finalPath)
        if (!file.exists()) {
            return
        }

        val content = file.readText()
        // JSONObject.put escapes quotes and line breaks in the file text, so the string form is a
        // valid object literal such as {"content":"<meta ...>"} that can be inlined in the script.
        val params = JSONObject().put("content", content)

        val script = "javascript:window.injectHtml(document.head, $params)"
        FinAppTrace.d(TAG, "injectPageHtml $finalPath $script")
        pageWebView.loadJavaScript(script)

        // Marked only after loadJavaScript has been called; the script's own result is not
        // checked.
        pageHtmlInjected = true
    }

    fun initViews() {
        // Builds the view tree. The refresh layout holds webViewContainer, which holds the page
        // web view and then, stacked above it in order, the input layer, accessory layer, embedded
        // HTML layout, error view and toast. Camera, video, canvas, WebRTC, map, native-view and
        // scroll-cover layers are children of pageWebView itself, and the fixed covers sit on top
        // of the refresh layout.
        val matchParent = LayoutParams.MATCH_PARENT
        val context = this.context

        // page container
        finRefreshLayout = RefreshLayout(context)
        addView(finRefreshLayout, matchParent, matchParent)
        // The per-path setting drives both the initial enabled state and ScrollListener, which
        // later re-enables refresh only when this value is true.
        val enablePullDownRefresh = appConfig.isEnablePullDownRefresh(path)
        finRefreshLayout.isEnabled = enablePullDownRefresh
        finRefreshLayout.setOnRefreshListener(PullRefreshHandler())

        // webview container
        val webViewContainer = FrameLayout(activity)
        // The page web view comes from FinAppDataSource.webViewManager instead of being
        // constructed here, so the listeners and clients below must be set on it every time.
        pageWebView = FinAppDataSource.webViewManager.takeFinPageWebView()

        // Routes this web view's bridge messages to onPublish and onInvoke; the tag is set to the
        // route path and cleared again in onDetachedFromWindow.
        pageWebView.pageWebViewBridge.setListener(this)
        pageWebView.tag = path
        pageWebView.setWebViewClient(
            DefaultWebViewClient(
                appConfig,
                WebViewListener()
            )
        )
        pageWebView.setWebChromeClient(ConsoleChromeClient())
        pageWebView.setOnScrollListener(ScrollListener(enablePullDownRefresh))
        pageWebView.setSwipeListener(page)
        pageWebView.setOnPassivityTouchListener(TouchHandler())

        // isForceDarkAllowed and WebSettings.forceDark exist from API 29. Force-dark is turned on
        // only when the system theme is dark and the applet config enables dark mode; in every
        // other case it is set off explicitly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val isSystemDarkMode = ThemeUtil.getSystemThemeMode(activity) == "dark"
            val isDarkModeEnable = appConfig.getDarkMode()
            if (isSystemDarkMode && isDarkModeEnable) {
                pageWebView.isForceDarkAllowed = true
                pageWebView.settings.forceDark = WebSettings.FORCE_DARK_ON
            } else {
                pageWebView.isForceDarkAllowed = false
                pageWebView.settings.forceDark = WebSettings.FORCE_DARK_OFF
            }
        }
        webViewContainer.addView(pageWebView, matchParent, matchParent)

        // A pooled web view may already be ready, in which case the package load starts here;
        // otherwise it starts when the page sends custom_event_viewReady.
        checkViewReady()

        // input
        val inputView = FrameLayout(activity)
        // Added after pageWebView in the same container, so input and textarea overlays are drawn
        // above the page.
        webViewContainer.addView(inputView, matchParent, matchParent)

        inputLayout = InputKeyboardHelper(activity, this, inputView)
        textAreaLayout = TextAreaController(activity, this, inputView)

        // Both keyboard helpers listen to one height provider; show() starts it here, and
        // onDetachedFromWindow calls hide().
        keyboardHeightProvider = KeyboardHeightProvider(activity)
        keyboardHeightProvider.addListener(inputLayout)
        keyboardHeightProvider.addListener(textAreaLayout)
        keyboardHeightProvider.show()

        // native view
        val nativeViewContainer = FrameLayout(activity)
        // Native layers are attached to pageWebView as children rather than to webViewContainer,
        // which places them inside the page web view alongside the scroll covers.
        pageWebView.addView(nativeViewContainer)

        nativeViewLayout = NativeViewManager(activity, this, nativeViewContainer)

        cameraLayout = CameraLayout(activity)
        cameraLayout.id = R.id.fin_applet_camera_layout
        cameraLayout.attachPage(this, appConfig)
        pageWebView.addView(cameraLayout)

        videoPlayerContainer = VideoPlayerContext(context)
        videoPlayerContainer.setUp(this, appConfig)
        pageWebView.addView(
            videoPlayerContainer, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        )

        canvasLayout = CanvasLayout(activity)
        canvasLayout.setPageCore(this)
        pageWebView.addView(
            canvasLayout, LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )
        )

        webRTCLayout = WebRtcView(activity, this)
        pageWebView.addView(webRTCLayout)

        mapLayout = NativeMapContainer(activity, this)
        mapLayout.visibility = View.GONE
        pageWebView.addView(mapLayout, matchParent, Integer.MAX_VALUE)

        val accessoryLayout = AccessoryContainer(activity)
        accessoryLayout.visibility = View.GONE
        webViewContainer.addView(accessoryLayout, matchParent, matchParent)
        // The accessory layer starts hidden and is owned by KeyboardAccessoryManager, which the
        // insert, update and remove accessory invokes drive.
        keyboardAccessoryManager = KeyboardAccessoryManager(this, accessoryLayout)

        scrollCoversLayout = CoverContainerLayout(activity)
        scrollCoversLayout.visibility = View.GONE
        pageWebView.addView(scrollCoversLayout)

        fixedCoversLayout = CoverContainerLayout(activity)
        fixedCoversLayout.visibility = View.GONE
        addView(fixedCoversLayout, matchParent, matchParent)

        // These native layers are handed to CoversManager as its exclusion list together with both
        // cover containers.
        val excludeView = mutableListOf(
            cameraLayout,
            nativeViewContainer,
            videoPlayerContainer,
            accessoryLayout,
            mapLayout
        )
        coversManager =
            CoversManager(this, scrollCoversLayout, fixedCoversLayout, excludeView)

        // The embedded HTML layout gets the page web view and the API manager; it stays hidden
        // until loadHtml is called from an insertHTMLWebView invoke, and isHtmlWebVisible tests
        // exactly this visibility.
        htmlWebLayout = HtmlWebLayout(
            context,
            appConfig,
            webApisManager,
            pageWebView,
            htmlWebLayoutCallback
        )
        htmlWebLayout.visibility = View.GONE
        webViewContainer.addView(htmlWebLayout, matchParent, matchParent)

        // view project error
        errorView = ErrorView(activity)
        errorView.visibility = View.GONE
        // The error view's retry action calls reloadContent, which reloads only when an open type
        // has been stored.
        errorView.callback = ReloadClickListener()
        webViewContainer.addView(errorView, matchParent, matchParent)

        // show toast
        toastView = ToastView(context)
        webViewContainer.addView(toastView, matchParent, matchParent)

        // The header is set before the content; webViewContainer, with all its layers, becomes the
        // refresh layout's pull target.
        finRefreshLayout.setHeader(DefaultRefreshHeader(context))
        finRefreshLayout.setContent(webViewContainer)

        // Subpackage pre-download is requested for this route once the view tree is built.
        FinAppDataSource.packageManager.preDownloadSubpackages(path)
    }

    /**
     * A no-op when no container is open. The null params pass through String.format as the text
     * null, so the page receives FinChatJSBridge.subscribeHandler('closePageContainer',null).
     */
    private fun hideContainer() {
        if (!pageContainerShown) {
            return
        }

        subscribeHandler("closePageContainer", null)
        pageContainerShown = false
    }

    /**
     * Safe to call repeatedly: after the first time the web view reports ready, every later call
     * returns at once.
     */
    private fun checkViewReady() {
        if (viewReady) {
            return
        }

        if (pageWebView.isViewReady()) {
            viewReady = true
            onViewReady()
        }
    }

    /**
     * Works only in package mode. doAsync runs PackageLoader with a WeakRefHolder of this view,
     * and its callbacks switch to the UI thread before touching views.
     */
    private fun onViewReady() {
        if (!FinAppDataSource.packageManager.hasPackages) {
            return
        }

        FinAppTrace.d(TAG, "onViewReady $path")
        doAsync(this, null, PackageLoader())
    }

    /**
     * The directory depends on the store name, framework version and app id of the current applet
     * info; injectPageHtml resolves page files against it.
     */
    private fun getSourceDir(): File {
        val finAppInfo = FinAppDataSource.finAppInfo
        return FinAppFileUtil.getSourceDir(
            activity,
            finAppInfo.finStoreConfig.storeName,
            finAppInfo.frameworkVersion,
            finAppInfo.appId
        )
    }

    /**
     * A newly created runnable runs at most six times: once right away, then every 500 ms while
     * its own counter stays below 6, which spans about 2.5 s. Each call starts a new runnable, and
     * a cancelled one does not post itself again.
     */
    private fun syncWebViewScrollRange() {
        // cancelScrollSync clears the field first, so the null check below always passes and each
        // call builds a new runnable with its own retries counter starting at zero.
        cancelScrollSync()
        var retries = 0
        if (scrollSyncRunnable == null) {
            scrollSyncRunnable = Runnable {
                retries++
                syncWebViewScrollRangeToCoverViews()
                if (retries < 6) {
                    // The field is read again on each run, so once cancelScrollSync has set it to
                    // null the runnable stops posting itself.
                    scrollSyncRunnable?.let { postDelayed(it, 500) }
                }
            }
        }
        post(scrollSyncRunnable!!)
    }

    /**
     * Acts only when the page content is taller than the web view. For example, a scroll range of
     * 3200 px and a view height of 1800 px sets both the scroll cover layer and the WebRTC layer
     * to 3200 px and stops the retries. If the range is 1800 px or less, nothing changes and the
     * series keeps retrying.
     */
    private fun syncWebViewScrollRangeToCoverViews() {
        val contentHeight = pageWebView.computeVerticalScrollRange()
        val viewHeight = pageWebView.height
        FinAppTrace.d(
            TAG,
            "syncWebViewScrollRangeToCoverViews : $contentHeight, ${pageWebView.contentHeight}, $viewHeight"
        )
        if (contentHeight > viewHeight) {
            scrollCoversLayout.minimumHeight = contentHeight
            scrollCoversLayout.layoutParams.height = contentHeight
            webRTCLayout.minimumHeight = contentHeight
            webRTCLayout.layoutParams.height = contentHeight
            cancelScrollSync()
        }
    }

    private fun cancelScrollSync() {
        val runnable = scrollSyncRunnable ?: return
        this.removeCallbacks(runnable)
        scrollSyncRunnable = null
    }

    /**
     * Reuses the last open type. In package mode loadContent returns right after storing it, so
     * only file mode actually reloads the document.
     */
    private fun reloadContent() {
        val openType = this.openType
        if (openType != null) {
            loadContent(openType)
        }
    }

    /**
     * The same text fills both fields of Error. The error is reported to the startup manager and
     * stored in error; the error view itself is not changed here.
     */
    private fun reportError(error: String) {
        val e = Error(error, error)
        finAppletStateManager.reportPageError(this, e)
        this.error = e
    }

    /**
     * Besides clearing error, this empties the error view's title and hides it; the successful
     * package load is the caller.
     */
    private fun hideError() {
        this.error = null
        errorView.setTitle("")
        errorView.visibility = View.GONE
    }

    /**
     * Stores the open type first, then works only in file mode. Uri.parse drops any query string,
     * so pages/index.html?id=3 reads the file pages/index.html. The file's source-directory URI
     * plus a separator is used as the base URL for its relative references. A missing file reports
     * the page-not-found string instead of loading anything.
     */
    fun loadContent(openType: String) {
        this.openType = openType
        if (FinAppDataSource.packageManager.hasPackages) {
            return
        }
        val uri = Uri.parse(path)
        var localPath = uri.path
        if (localPath == null) {
            localPath = path
        }
        // 读取项目相的 HTML
        val sourcePath = appConfig.getMiniAppSourcePath(context)
        val baseUrl = FileUtil2.getUriString(sourcePath) + File.separator
        val file = File(sourcePath, localPath)
        if (file.exists()) {
            val content = FileUtil2.readFileAsString(file)
            FinAppTrace.d(
                TAG,
                "loadContent $pageWebView" + ", BaseURL: " + baseUrl + ", " + content?.length
            )
            // For reLaunch and redirectTo, the history-clear flag is raised before the load so
            // that onHistoryUpdated for the new document clears the back stack; the embedded HTML
            // layout is flagged as well.
            if (openType == "reLaunch" || openType == "redirectTo") {
                clearHistoryPending = true
            }
            pageWebView.loadDataWithBaseURL(baseUrl, content, "text/html", "UTF-8", null)
            if (openType == "reLaunch" || openType == "redirectTo") {
                htmlWebLayout.needClearWebViewHistory = true
            }
        } else {
            val errorMsg = activity.getString(R.string.fin_applet_page_not_found)
            reportError(errorMsg)
        }
    }

    /**
     * The flag is set before publishing, so a second call, from onDomContentLoaded or from
     * dispatchPendingRouteEvent, sends nothing.
     */
    private fun sendAppLaunchEvent(event: String?, params: String?) {
        if (appLaunched) {
            return
        }
        appLaunched = true
        publishPageEvent(event, params)
    }

    private fun sendReLaunchEvent(event: String?, params: String?) {
        if (reLaunched) {
            return
        }
        reLaunched = true
        publishPageEvent(event, params)
    }

    /**
     * Every service-bound event from this view passes through here with this page web view's
     * viewId.
     */
    private fun publishPageEvent(event: String?, params: String?) {
        pageEventHandler.notifySubscribeHandler(event, params, pageWebView.viewId)
    }

    /**
     * String.format puts event in single quotes and params in unquoted, so params must already be
     * script text. For example, event "a" with params {"x":1} produces
     * javascript:FinChatJSBridge.subscribeHandler('a',{"x":1}), and null params become the literal
     * null.
     */
    fun subscribeHandler(event: String?, params: String?) {
        val script = String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s)", event, params)
        pageWebView.loadJavaScript(script)
    }

    /**
     * Builds the same script as subscribeHandler but runs it in the embedded HTML layout's web
     * view.
     */
    fun publishHtmlWebEvent(event: String, params: String) {
        val script = String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s)", event, params)
        htmlWebLayout.webView.loadJavaScript(script)
    }

    /**
     * Expects JSON with string fields path and data. The key is the MD5 of appId + "render-cache:"
     * + path; for app id A1 and path pages/a, it hashes A1render-cache:pages/a. Null params become
     * an empty string, which fails to parse and sends the fail callback.
     */
    private fun saveInitialRenderingCache(params: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "saveInitialRenderingCache params : $params")

        val param = params ?: ""
        try {
            val json = JSONObject(param)
            val pagePath = json.getString("path")
            val data = json.getString("data")
            val key = Md5Util.md5OfString("${appConfig.appId}render-cache:$pagePath")
            val cache = RenderingCache(key, data)
            storeManager.renderingCacheStore.save(cache)
            invokeCallbackHandler(callbackId, JSONObject().put("errMsg", "saveInitialRenderingCache:ok").toString())
        } catch (e: JSONException) {
            e.printStackTrace()
            try {
                invokeCallbackHandler(callbackId, JSONObject().put("errMsg", "saveInitialRenderingCache:fail").toString())
            } catch (e: JSONException) {
                e.printStackTrace()
                // Last-resort reply built as a literal string, used only if building the JSON
                // reply fails as well.
                invokeCallbackHandler(callbackId, "{\"errMsg\":\"saveInitialRenderingCache:fail\"}")
            }
        }
    }

    /**
     * Uses the same key as saveInitialRenderingCache. The cached data is inserted raw into the
     * script, so a missing entry reaches the page as null. The data event is sent before the ok
     * callback.
     */
    private fun getInitialRenderingCache(params: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "getInitialRenderingCache params : $params")

        val param = params ?: ""
        try {
            val json = JSONObject(param)
            val pagePath = json.getString("path")
            val key = Md5Util.md5OfString("${appConfig.appId}render-cache:$pagePath")
            val cache = storeManager.renderingCacheStore.load(key)
            val data = cache?.data
            subscribeHandler("onInitialRenderingCacheReady", data)
            invokeCallbackHandler(callbackId, JSONObject().put("errMsg", "getInitialRenderingCache:ok").toString())
        } catch (e: JSONException) {
            e.printStackTrace()
            try {
                invokeCallbackHandler(callbackId, JSONObject().put("errMsg", "getInitialRenderingCache:fail").toString())
            } catch (e: JSONException) {
                e.printStackTrace()
                invokeCallbackHandler(callbackId, "{\"errMsg\":\"getInitialRenderingCache:fail\"}")
            }
        }
    }

    /**
     * Both web views are destroyed, so a detached PageView cannot be shown again. pageonunload is
     * delivered to the embedded HTML web view before it is destroyed; the keyboard provider, toast
     * timer, scroll sync and accessory manager are stopped as well.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()

        pageWebView.tag = null
        pageWebView.destroy()

        htmlWebLayout.webView.also {
            publishHtmlWebEvent("pageonunload", "{}")
            it.tag = null
            it.destroy()
        }

        toastView.cancelHide()
        keyboardHeightProvider.hide()
        cancelScrollSync()
        keyboardAccessoryManager.onDestroy()
    }

    /**
     * Both getters return null while the embedded HTML layout is hidden, even if it has loaded a
     * page.
     */
    fun getHtmlWebViewUrl(): String? {
        return if (isHtmlWebVisible()) {
            return htmlWebLayout.getUrl()
        } else {
            null
        }
    }

    fun getHtmlWebViewUserAgent(): String? {
        return if (isHtmlWebVisible()) {
            htmlWebLayout.getUserAgent()
        } else {
            null
        }
    }

    fun showToast(showMask: Boolean, title: String?) {
        toastView.show(showMask, title)
    }

    fun hideToast() {
        toastView.hide()
    }

    /**
     * Does nothing while the embedded HTML layout is visible, and re-enables refresh only for
     * routes whose config allows it. disablePullDownRefresh, below, is unconditional.
     */
    fun enablePullDownRefresh() {
        if (isHtmlWebVisible()) {
            return
        }

        if (appConfig.isEnablePullDownRefresh(path)) {
            finRefreshLayout.isEnabled = true
        }
    }

    fun disablePullDownRefresh() {
        finRefreshLayout.isEnabled = false
    }

    fun isHtmlWebVisible(): Boolean {
        return htmlWebLayout.visibility == View.VISIBLE
    }

    /**
     * Events from page scripts. custom_event_PAGE_SHARE is renamed to onShareAppMessage; a null
     * event, PAGE_EVENT and unknown events are forwarded unchanged. Log, image, viewReady and
     * canvas events are handled locally or dropped. Every event, including the swallowed ones,
     * still reaches callback.onPublishCallback at the end.
     */
    override fun onPublish(webView: PageWebView, event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d(
            TAG, String.format("view@%s publish(), event=%s, params=%s, viewIds=%s",
                webView.viewId, event, params, viewIds)
        )
        when (event) {
            null -> {
                publishPageEvent(event, params)
            }
            "custom_event_H5_LOG_MSG" -> {
                FinAppTrace.d(TAG, params)
            }
            "custom_event_DOMContentLoaded" -> {
                FinAppTrace.d(TAG, "custom_event_DOMContentLoaded")
                // The route event is built only when a load was requested and the page is not
                // preloading. DOMContentLoaded is still forwarded to the service, scrollbars are
                // switched off for the page and on for the embedded web view, and a scroll-range
                // sync starts.
                if (openType != null && !isPreload) onDomContentLoaded()
                publishPageEvent("DOMContentLoaded", params)
                webView.setScrollBarEnabled(false, true)
                htmlWebLayout.webView.setScrollBarEnabled(true, true)
                syncWebViewScrollRange()
            }
            "custom_event_PAGE_EVENT" -> {
                publishPageEvent(event, params)
            }
            "custom_event_PAGE_SHARE" -> {
                publishPageEvent("onShareAppMessage", params)
            }
            "custom_event_getImageBase64" -> {
                pageEventHandler.loadImage(event, params)
            }
            "custom_event_viewReady" -> {
                checkViewReady()
            }
            "custom_event_CANVAS_EVENT" -> {
                // canvas events are not forwarded
            }
            else -> {
                publishPageEvent(event, params)
            }
        }
        callback.onPublishCallback(this, event, params, viewIds)
    }

    /**
     * Native-component calls from page scripts, routed by event name to the helper that owns each
     * component. Names with no branch do nothing here. Every call, matched or not, is then passed
     * to callback.onInvokeCallback.
     */
    override fun onInvoke(webView: PageWebView, event: String?, params: String?, callbackId: String?) {
        FinAppTrace.d(TAG, String.format("view@%s invoke(), event=%s, params=%s, callbackIds=%s",
            webView.viewId, event, params, callbackId))
        when (event) {
            "insertKeyboardAccessory" -> {
                // The accessory manager receives the current keyboard height with the insert
                // request.
                keyboardAccessoryManager.onInput(keyboardHeightProvider.getKeyboardHeight(), params, callbackId)
            }
            "removeKeyboardAccessory" -> {
                keyboardAccessoryManager.onAccessoryUpdate(params, callbackId)
            }
            "updateKeyboardAccessory" -> {
                keyboardAccessoryManager.onAccessoryEvent(params, callbackId)
            }
            "buttonOpenTypeEvent" -> {
                // do nothing
            }
            "updateInput" -> {
                inputLayout.updateInput(params, callbackId)
            }
            "showKeyboard" -> {
                inputLayout.showKeyboard(params, callbackId)
            }
            "hideKeyboard" -> {
                hideKeyboard(activity)
            }
            "textarea_updateInput" -> {
                textAreaLayout.updateTextArea(params, callbackId)
            }
            "textarea_showKeyboard" -> {
                textAreaLayout.showTextArea(params, callbackId)
            }
            "removeHTMLWebView" -> {
                // Only hides the embedded layout; pull-down refresh stays disabled until
                // enablePullDownRefresh is called.
                htmlWebLayout.visibility = View.GONE
            }
            "insertHTMLWebView" -> {
                // The header field is read as a JSON object string and copied key by key into a
                // map; for example, {"X-Id":"7"} becomes X-Id=7, and an empty header leaves the
                // map null. Any throwable, such as malformed header JSON, sends an errMsg
                // callback. On success no callback is sent from here; the load continues, refresh
                // is disabled and insertHTMLWebView is published.
                try {
                val pageParams = Event(event, params, callbackId).param
                val src = pageParams.optString("src")
                val requestHeader = pageParams.optString("header", "")
                var headerMap: MutableMap<String, String>? = null
                if (requestHeader.isNotEmpty()) {
                    headerMap = HashMap()
                    val headerJsonObject = JSONObject(requestHeader)
                    val iteratorKeys = headerJsonObject.keys()
                    while (iteratorKeys.hasNext()) {
                        val key = iteratorKeys.next()
                        val value = headerJsonObject.optString(key)
                        headerMap[key] = value
                    }
                }
                KeyboardAdjuster.register(activity)
                    htmlWebLayout.loadHtml(src, headerMap)
                    disablePullDownRefresh()
                    publishPageEvent("insertHTMLWebView", params)
                } catch (tr: Throwable) {
                    tr.printStackTrace()
                    invokeCallbackHandler(
                        callbackId,
                        JSONObject().apply { put("errMsg", "insertHTMLWebView: faile ${tr.message}") }
                            .toString()
                    )
                }
            }
            "updateHTMLWebView" -> {
                // Same parsing and loading as the insert branch, but pull-down refresh and the
                // service are left untouched.
                try {
                val pageParams = Event(event, params, callbackId).param
                val src = pageParams.optString("src")
                val requestHeader = pageParams.optString("header", "")
                var headerMap: MutableMap<String, String>? = null
                if (requestHeader.isNotEmpty()) {
                    headerMap = HashMap()
                    val headerJsonObject = JSONObject(requestHeader)
                    val iteratorKeys = headerJsonObject.keys()
                    while (iteratorKeys.hasNext()) {
                        val key = iteratorKeys.next()
                        val value = headerJsonObject.optString(key)
                        headerMap[key] = value
                    }
                }
                KeyboardAdjuster.register(activity)
                    htmlWebLayout.loadHtml(src, headerMap)
                } catch (tr: Throwable) {
                    tr.printStackTrace()
                    invokeCallbackHandler(
                        callbackId,
                        JSONObject().apply {
                            put(
                                "errMsg",
                                "insertHTMLWebView: faile ${tr.message}"
                            )
                        }.toString()
                    )
                }
            }
            "pageContainerState" -> {
                // optBoolean returns false when show is missing, so an incomplete message marks
                // the container closed.
                pageContainerShown = Event(event, params, callbackId).param.optBoolean("show")
            }
            "saveInitialRenderingCache" -> {
                saveInitialRenderingCache(params, callbackId)
            }
            "getInitialRenderingCache" -> {
                getInitialRenderingCache(params, callbackId)
            }
            "insertTextView" -> {
                coversManager.insertTextView(params, callbackId)
            }
            "updateTextView" -> {
                coversManager.updateTextView(params, callbackId)
            }
            "removeTextView" -> {
                coversManager.removeTextView(params, callbackId)
            }
            "insertImageView" -> {
                coversManager.insertImageView(params, callbackId)
            }
            "updateImageView" -> {
                coversManager.updateImageView(params, callbackId)
            }
            "removeImageView" -> {
                coversManager.removeImageView(params, callbackId)
            }
            "insertScrollView" -> {
                coversManager.insertScrollView(params, callbackId)
            }
            "updateScrollView" -> {
                coversManager.updateScrollView(params, callbackId)
            }
            "removeScrollView" -> {
                coversManager.removeScrollView(params, callbackId)
            }
            "insertNativeMap", "removeNativeMap", "updateNativeMap" -> {
                // All three map events go to one handler, which receives the event name to tell
                // them apart.
                mapLayout.handleEvent(event, params, callbackId)
            }
            "insertCamera" -> {
                cameraLayout.requestCameraAndInsert(params, callbackId)
            }
            "updateCamera" -> {
                cameraLayout.updateCamera(params, callbackId)
            }
            "insertVideoPlayer" -> {
                videoPlayerContainer.insertVideoPlayer(params, callbackId)
            }
            "updateVideoPlayer" -> {
                videoPlayerContainer.updateVideoPlayer(params, callbackId)
            }
            "removeVideoPlayer" -> {
                videoPlayerContainer.removeVideoPlayer(params, callbackId)
            }
            "operateVideoPlayer" -> {
                videoPlayerContainer.operateVideoPlayer(params, callbackId)
            }
            "setPageOrientation" -> {
                handleSetPageOrientation(params, callbackId)
            }
            "animateCoverView" -> {
                coversManager.animateCoverView(params, callbackId)
            }
            "insertCanvas" -> {
                canvasLayout.insertCanvas(params, callbackId)
            }
            "updateCanvas" -> {
                canvasLayout.updateCanvas(params, callbackId)
            }
            "removeCanvas" -> {
                canvasLayout.removeCanvas(params, callbackId)
            }
            "insertWebRTCAudio", "updateWebRTCAudio", "removeWebRTCAudio", "insertWebRTCVideo", "updateWebRTCVideo", "removeWebRTCVideo" -> {
                // All six WebRTC audio and video events go to one handler with the event name.
                webRTCLayout.sendEvent(event, params, callbackId)
            }
            "invokeNativeViewTask" -> {
                nativeViewLayout.invokeNativeViewTask(params, callbackId)
            }
            "showNativeView" -> {
                nativeViewLayout.showNativeView(params, callbackId)
            }
            "hideNativeView" -> {
                nativeViewLayout.hideNativeView(params, callbackId)
            }
            "updateNativeView" -> {
                nativeViewLayout.updateNativeView(params, callbackId)
            }
        }
        callback.onInvokeCallback(this, event, params, callbackId)
    }

    /**
     * Returns unless the web view reports DOMContentLoaded. Otherwise it builds {webviewId,
     * openType, path, query, referrerInfo} for the onAppRoute event and sends it or stores it
     * according to service readiness and open type.
     */
    fun onDomContentLoaded() {
        val domContentLoaded = pageWebView.isDomContentLoaded()
        FinAppTrace.d(TAG, "onDomContentLoaded path: $path" + ", isDomContentLoaded : " + domContentLoaded)
        if (!domContentLoaded) {
            return
        }
        val pageOpenType = openType
        val event = "onAppRoute"
        var params = "{}"
        val webviewId = pageWebView.viewId
        try {
            val jsonObject = JSONObject()
            jsonObject.put("webviewId", webviewId)
            jsonObject.put("openType", openType)
            if (!TextUtils.isEmpty(path)) {
                val uri = Uri.parse(path)
                jsonObject.put("path", uri.path)
                val queryObject = JSONObject()

                var launchParams: String? = null
                var referrerInfo: JsonElement? = null
                val startParams = FinAppDataSource.getStartParamsCopy()
                if (startParams != null) {
                    launchParams = startParams.launchParams
                    referrerInfo = startParams.referrerInfo
                }
                // Non-empty launchParams from the start params take priority over the route's own
                // query. Each pair is kept only if '=' is neither its first nor its last
                // character: a=1&b=&=c&d gives {"a":"1"}. Values are stored as they appear,
                // without URL decoding.
                if (launchParams.isNullOrEmpty()) {
                    val encodedQuery = uri.encodedQuery
                    if (!encodedQuery.isNullOrEmpty()) {
                        val queries = encodedQuery.split("&")
                        for (queryParam in queries) {
                            val index = queryParam.indexOf("=")
                            if (index > 0 && index < queryParam.length - 1) {
                                val paramKey = queryParam.substring(0, index)
                                val paramValue = queryParam.substring(index + 1)
                                queryObject.put(paramKey, paramValue)
                            }
                        }
                    }
                } else {
                    val queries = launchParams.split("&")
                    for (queryParam in queries) {
                        val index = queryParam.indexOf("=")
                        if (index > 0 && index < queryParam.length - 1) {
                            val paramKey = queryParam.substring(0, index)
                            val paramValue = queryParam.substring(index + 1)
                            queryObject.put(paramKey, paramValue)
                        }
                    }
                    // After use, launchParams and later referrerInfo are set to null on the object
                    // returned by getStartParamsCopy.
                    startParams!!.launchParams = null
                }
                jsonObject.put("query", queryObject)
                if (referrerInfo != null) {
                    jsonObject.put("referrerInfo", referrerInfo)
                    startParams!!.referrerInfo = null
                }
            }
            params = jsonObject.toString()
        } catch (e: JSONException) {
            // On a JSON error params keeps its initial "{}", so the route event is still sent or
            // stored with an empty object.
            FinAppTrace.e("Page", "onDomContentLoaded assembly params exception!")
        }

        // With the service ready, appLaunch and reLaunch go through their one-shot guards and
        // other types are published directly. Otherwise the event is stored in mOnAppRouteEvent,
        // unless its appLaunch or reLaunch form has already been sent.
        if (appService.isServiceReady()) {
            when (pageOpenType) {
                "appLaunch" -> sendAppLaunchEvent(event, params)
                "reLaunch" -> sendReLaunchEvent(event, params)
                else -> publishPageEvent(event, params)
            }
        } else if (pageOpenType == "appLaunch") {
            if (!appLaunched) {
                mOnAppRouteEvent = WebViewEvent(event, params, webviewId)
            }
        } else if (pageOpenType == "reLaunch") {
            if (!reLaunched) {
                mOnAppRouteEvent = WebViewEvent(event, params, webviewId)
            }
        } else {
            mOnAppRouteEvent = WebViewEvent(event, params, webviewId)
        }
    }

    /**
     * An unrecognized value still applies portrait and then reports failure. For example, "auto"
     * applies SCREEN_ORIENTATION_USER with an ok reply, while "sideways" applies portrait with a
     * fail reply; the open activity's orientation changes in both cases.
     */
    private fun handleSetPageOrientation(params: String?, callbackId: String?) {
        val orientation = ParamUtils.optString(params, "orientation", "")
        var requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        when (orientation) {
            "landscape" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE
            "portrait" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            "auto" -> requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_USER
        }

        activity.requestedOrientation = requestedOrientation

        if (orientation == "landscape"
                || orientation == "portrait"
                || orientation == "auto"
                ) {
            invokeCallbackHandler(callbackId, apiOkString("setPageOrientation"))
        } else {
            invokeCallbackHandler(callbackId, apiFailString("setPageOrientation"))
        }
    }

    /**
     * callbackId is inserted without quotes, so it must be a script literal. For example, id 12
     * with {"errMsg":"x:ok"} gives
     * javascript:FinChatJSBridge.invokeCallbackHandler(12,{"errMsg":"x:ok"}).
     */
    fun invokeCallbackHandler(callbackId: String?, result: String?) {
        val script = String.format("javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)", callbackId, result)
        pageWebView.loadJavaScript(script)
    }

    fun getSelectedTextRange(): Pair<Int, Int>? {
        // The input helper's selection wins; the textarea range is used only when the input helper
        // returns null.
        return inputLayout.getSelection() ?: textAreaLayout.getSelectionRange()
    }

    fun invokeNativeView(viewId: String?, callback: ICallback?) {
        nativeViewLayout.invokeNativeViewTask(viewId!!, callback!!)
    }

    /**
     * Same update path as the updateInput invoke, but with no callback id.
     */
    fun sendInputParams(params: String) {
        inputLayout.updateInput(params)
    }

    fun showWebRTCLayout() {
        webRTCLayout.visibility = View.VISIBLE
    }

    fun hideWebRTCLayout() {
        webRTCLayout.visibility = View.GONE
    }

    /**
     * Re-sends the stored route event using the current open type; appLaunch and reLaunch still
     * pass their one-shot guards, and with no open type the event is published directly.
     */
    fun dispatchPendingRouteEvent() {
        val event = mOnAppRouteEvent ?: return
        val openType = openType
        if (openType != null) {
            when (openType) {
                "appLaunch" -> sendAppLaunchEvent(event.getName(), event.getParams())
                "reLaunch" -> sendReLaunchEvent(event.getName(), event.getParams())
                else -> publishPageEvent(event.getName(), event.getParams())
            }
        } else {
            publishPageEvent(event.getName(), event.getParams())
        }
    }

    /**
     * These four methods let components reach KeyboardAccessoryManager by input id or key without
     * holding the manager.
     */
    fun updateKeyboardAccessory(id: Long, duration: Int) {
        keyboardAccessoryManager.showAtInput(id, duration)
    }

    fun removeKeyboardAccessory(id: Long) {
        keyboardAccessoryManager.hideAtInput(id)
    }

    fun findKeyboardAccessory(key: String): FrameLayout? {
        return keyboardAccessoryManager.getAccessoryView(key)
    }

    fun getKeyboardAccessory(inputId: Long): AccessoryPopup? {
        return keyboardAccessoryManager.getAccessory(inputId)
    }

    /**
     * Holding makes the page web view non-focusable in both modes so it cannot take focus from a
     * native input; false restores focus. The delayed block only logs whichever view has focus 500
     * ms later.
     */
    fun setHoldKeyboard(hold: Boolean) {
        FinAppTrace.d(TAG, "setHoldKeyboard hold=$hold")
        pageWebView.isFocusable = !hold
        pageWebView.isFocusableInTouchMode = !hold
        this.postDelayed({
            if (activity.currentFocus != null)
                FinAppTrace.d(TAG, "setHoldKeyboard currentFocus=${activity.currentFocus!!.javaClass.name}")
        }, 500)
    }

    fun resetHoldKeyboard() {
        setHoldKeyboard(false)
    }

    /**
     * Called after PageView has done its own handling, once for every publish and once for every
     * invoke, whether or not a branch matched.
     */
    interface PageCallback {
        fun onPublishCallback(page: PageView, event: String?, params: String?, viewIds: String?)
        fun onInvokeCallback(page: PageView, event: String?, params: String?, callbackId: String?)
    }

    /**
     * Function object used as the initializer of the lazy storeManager.
     */
    private inner class FileStoreProvider : () -> FileStoreManager {
        override fun invoke(): FileStoreManager {
            return FileStoreManager(activity.application)
        }
    }

    /**
     * An intercepted DOWN arms keyboardPending. The next intercepted UP, MOVE or CANCEL hides the
     * keyboard if an EditText has focus, then disarms it. A DOWN seen by onTouch disarms it, so no
     * hide follows from that gesture.
     */
    private inner class TouchHandler : PageWebView.PassivityTouchListener {
        private var keyboardPending: Boolean = false

        override fun onInterceptTouch(event: MotionEvent?) {
            event?.also {
                when (it.action) {
                    MotionEvent.ACTION_DOWN -> {
                        keyboardPending = true
                    }
                    MotionEvent.ACTION_UP -> {
                        if (keyboardPending) {
                            val focus = activity.currentFocus
                            if (focus is EditText) {
                                hideKeyboard(focus.context)
                            }
                            keyboardPending = false
                        }
                    }
                    MotionEvent.ACTION_MOVE,
                    MotionEvent.ACTION_CANCEL -> {
                        if (keyboardPending) {
                            val focus = activity.currentFocus
                            if (focus is EditText) {
                                hideKeyboard(focus.context)
                            }
                            keyboardPending = false
                        }
                    }
                }
            }
        }

        override fun onTouch(event: MotionEvent?) {
            event?.also {
                when (it.action) {
                    MotionEvent.ACTION_DOWN -> {
                        keyboardPending = false
                    }
                }
            }
        }

        override fun onDispatchTouch(event: MotionEvent?) {}
    }

    /**
     * Fetches the packages for this page's HTML path and applies the result on the UI thread.
     * Success hides the toast, notifies the service bridge, injects the HTML when the web view is
     * visible or preloading, and clears the error. Failure hides the toast and reports an error.
     */
    private inner class PackageLoader : (WeakRefHolder<PageView>) -> Unit {
        override fun invoke(refHolder: WeakRefHolder<PageView>) {
            loadPackages(refHolder)
        }

        private fun loadPackages(refHolder: WeakRefHolder<PageView>) {
            var firstProgress = true
            FinAppDataSource.packageManager.getPackagesForPage(path.ensureHtmlPath,
                object : FinCallback<List<Package>> {
                    override fun onSuccess(packages: List<Package>) {
                        activity.runOnUiThread {
                            toastView.hide()
                            pageEventHandler.notifyLoadPackages(packages)
                            if (pageWebView.visibility == View.VISIBLE || isPreload) {
                                injectPageHtml()
                            }
                            hideError()
                        }
                    }

                    override fun onError(code: Int, error: String?) {
                        activity.runOnUiThread {
                            toastView.hide()
                            // A message containing "Download failed" (case-sensitive) becomes the
                            // localized network error; any other message is reported as it is, and
                            // a null message becomes an empty string.
                            val errMsg = when {
                                error?.contains("Download failed", false) == true ->
                                    activity.getString(R.string.fin_applet_network_cannot_connect)
                                error == activity.getString(R.string.fin_applet_page_not_found) ->
                                    activity.getString(R.string.fin_applet_page_not_found)
                                else ->
                                    error ?: ""
                            }
                            reportError(errMsg)
                        }
                    }

                    // The flag limits the loading toast to the first progress report; the title is
                    // sent to the toast wrapped as JSON, {"title":"..."}.
                    override fun onProgress(status: Int, info: String?) {
                        // Show the loading toast only on the first progress report
                        if (firstProgress) {
                            firstProgress = false
                            activity.runOnUiThread {
                                val title = activity.getString(R.string.fin_applet_loading)
                                val paramsStr = "{\"title\":\"$title\"}"
                                toastView.show(true, paramsStr)
                            }
                        }
                    }
                }
            )
        }
    }

    /**
     * An ERROR-level console message that arrives before the page web view reports
     * DOMContentLoaded triggers reloadContent. Messages of other levels and null messages are only
     * logged or passed to the default handler.
     */
    private inner class ConsoleChromeClient : WebChromeClient() {

        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
        }

        override fun onConsoleMessage(consoleMessage: ConsoleMessage?): Boolean {
            if (consoleMessage == null) {
                FinAppTrace.d(TAG, "onConsoleMessage $consoleMessage")
                return super.onConsoleMessage(consoleMessage)
            }
            val line = consoleMessage.lineNumber()
            val message = consoleMessage.message()
            val level = consoleMessage.messageLevel()
            val source = consoleMessage.sourceId()
            if (level == ConsoleMessage.MessageLevel.ERROR) {
                FinAppTrace.d(
                    TAG,
                    "onConsoleMessage $line, $message, $level, $source, ${pageWebView.isDomContentLoaded()}, ${pageWebView.isViewReady()}"
                )
                if (!pageWebView.isDomContentLoaded()) {
                    reloadContent()
                }
            }
            return super.onConsoleMessage(consoleMessage)
        }

    }

    /**
     * onPageFinished starts a scroll-range sync, and onHistoryUpdated clears history once after a
     * reLaunch or redirectTo load. Page start and load errors are only logged.
     */
    private inner class WebViewListener : UIWebViewClient.PageListener {
        override fun onPageStarted(
            view: WebView,
            url: String
        ) {
        }

        override fun onPageFinished(
            view: WebView,
            url: String
        ) {
            syncWebViewScrollRange()
        }

        override fun onHistoryUpdated(view: WebView, url: String, isReload: Boolean) {
            FinAppTrace.d(TAG, "doUpdateVisitedHistory url : $url")
            if (clearHistoryPending) {
                pageWebView.clearHistory()
                clearHistoryPending = false
            }
        }

        override fun onReceivedError(
            view: WebView?, description: String?, isMainFrame: Boolean, failingUrl: String?
        ) {
            FinAppTrace.d(
                TAG,
                "pageWebView webViewClient onReceivedError : $description, $isMainFrame, $failingUrl"
            )
        }

    }

    /**
     * Sends onPullDownRefresh with this web view's id. For example, a manual pull on web view 5
     * sends {"webViewId":5,"refreshType":"manual"}, and a non-manual refresh sends an empty
     * refreshType.
     */
    private inner class PullRefreshHandler : RefreshLayout.PullRefreshListener {

        override fun onPullDownRefresh(manually: Boolean) {
            FinAppTrace.d(TAG, "start onPullDownRefresh")

            val data = JSONObject()
                .put("webViewId", pageWebView.viewId)
                .put("refreshType", if (manually) "manual" else "")

            publishPageEvent("onPullDownRefresh", data.toString())
        }
    }

    private inner class ReloadClickListener : ErrorView.NextClickListener {
        override fun onNextClick() {
            // Retry from the error view repeats the last load through reloadContent.
            reloadContent()
        }
    }

    private inner class ScrollListener(private val pullDownEnabled: Boolean) :
        FinWebView.OnScrollListener {
        override fun onScrollChanged(l: Int, t: Int, oldL: Int, oldT: Int) {
            // Refresh is enabled only at the very top and only when the route allows it: t = 0
            // enables it, while t = 120 disables it. Each scroll change overwrites any state set
            // by enablePullDownRefresh or disablePullDownRefresh.
            finRefreshLayout.setEnabled(t == 0 && pullDownEnabled)
        }
    }
}
