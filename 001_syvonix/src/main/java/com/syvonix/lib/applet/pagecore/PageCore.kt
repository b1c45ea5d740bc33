/*
 * Hosts one page of an applet: a pooled page web view wrapped in a pull-to-refresh layout, with
 * native layers (editor, keyboard, camera, video, canvas, map, WebRTC, covers, an HTML web layout,
 * error and toast views) stacked over or inside it. Page JavaScript reaches native code through
 * publish2 and invoke2, which route events to the matching component or forward them to the
 * service side through ServiceBridge. Native code answers back by loading FinChatJSBridge
 * JavaScript into the web view. Page content arrives in one of two ways, chosen by the page-info
 * store's debug flag: HTML injected once the view is ready, or a file loaded with a base URL. The
 * onAppRoute event is either sent at once or held in mOnAppRouteEvent until the service is ready,
 * and appLaunch and reLaunch are sent at most once each.
 */
package com.syvonix.lib.applet.pagecore

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ActivityInfo
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.text.TextUtils
import android.util.AttributeSet
import android.view.View
import android.webkit.WebSettings
import android.widget.FrameLayout
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.db.entity.RenderingCache
import com.syvonix.lib.applet.remotedebug2.RemoteDebugManager
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.state.FinAppletStateManagerApi as AppletLauncher
import com.syvonix.lib.applet.media.video.VideoPlayerContainer
import com.syvonix.lib.applet.model.Error
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.model.WebViewEvent
import com.syvonix.lib.applet.ui.ParamUtils
import com.syvonix.lib.applet.ui.StringUtils
import com.syvonix.lib.applet.ui.ViewUtils
import com.syvonix.lib.applet.d.screen.doAsync
import com.syvonix.lib.applet.page.view.ErrorView
import com.syvonix.lib.applet.page.view.refresh.DefaultRefreshHeader
import com.syvonix.lib.applet.page.view.refresh.RefreshLayout
import com.syvonix.lib.applet.page.view.webview.FinHTMLWebLayout
import com.syvonix.lib.applet.page.view.webview.FinPageWebView
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.page.view.webview.PageWebViewClient
import com.syvonix.lib.applet.keyboard.accessory.KeyboardAccessoryLayout
import com.syvonix.lib.applet.keyboard.accessory.KeyboardAccessoryHandler
import com.syvonix.lib.applet.keyboard.accessory.KeyboardAccessoryManager
import com.syvonix.lib.applet.keyboard.accessory.KeyboardAccessoryView
import com.syvonix.lib.applet.camera.CameraLayout
import com.syvonix.lib.applet.pagecore.component.canvas.CanvasLayout
import com.syvonix.lib.applet.cover.CoverContainer
import com.syvonix.lib.applet.cover.CoversManager
import com.syvonix.lib.applet.input.ConfirmBarPresenter
import com.syvonix.lib.applet.input.EditorPage
import com.syvonix.lib.applet.input.KeyboardController
import com.syvonix.lib.applet.input.TextAreaConfirmBar
import com.syvonix.lib.applet.input.TextEditorManager
import com.syvonix.lib.applet.pagecore.components.keyboard.KeyboardView
import com.syvonix.lib.applet.map.nativeview.NativeMapView
import com.syvonix.lib.applet.pagecore.component.nativeview.NativeViewLayout
import com.syvonix.lib.applet.pagecore.component.webrtc.WebRTCLayout
import com.syvonix.lib.applet.service.ServiceView
import com.syvonix.lib.applet.utils.FileUtil2 as FileUtils
import com.syvonix.lib.applet.utils.Md5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ThemeUtil
import com.syvonix.lib.applet.widget.ToastView
import com.google.gson.JsonElement
import java.io.File
import org.json.JSONException
import org.json.JSONObject

/**
 * Listens to the page web view's bridge as a PageJsBridge.PageViewListener, so every publish and
 * invoke from page JavaScript arrives here before it reaches the PageCallback.
 */
internal class PageCore @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null, defStyleAttr: Int = 0) :
        FrameLayout(context, attrs, defStyleAttr), PageJsBridge.PageViewListener {

    /**
     * Gets every event after PageCore has handled it, including events that matched no branch, so
     * the owner always sees the full event stream.
     */
    interface PageCallback {
        fun onPublish(core: PageCore, event: String?, params: String?, viewIds: String?)
        fun onInvoke(core: PageCore, event: String?, params: String?, callbackId: String?)
    }

    companion object Defaults {

    }

    private lateinit var activity: FinAppHomeActivity
    lateinit var appConfig: AppConfig
        private set
    private lateinit var appService: ServiceView
    private lateinit var webApisManager: WebApisManager
    private lateinit var page: PageView
    private lateinit var callback: PageCallback
    lateinit var path: String

    private lateinit var htmlWebLayoutCallback: FinHTMLWebLayout.WebLayoutCallback
    private lateinit var pageEventHandler: ServiceBridge
    lateinit var finRefreshLayout: RefreshLayout
    lateinit var pageWebView: FinPageWebView
    lateinit var htmlWebLayout: FinHTMLWebLayout

    /**
     * Looked up through the getter on each access rather than stored; it needs activity, so it
     * must not be read before the constructor has assigned it.
     */
    private val storeManager: StoreManager
        get() = StoreManager.getInstance(activity.application)

    private val finAppletContainer: FinAppletContainer
        get() = activity.finAppletContainer

    /**
     * Reads the container's provider each time; insertKeyboardAccessory takes its lastHeight so a
     * new accessory bar can be placed without waiting for the next keyboard change.
     */
    val keyboardHeightProvider: KeyboardHeightProvider
        get() = finAppletContainer.keyboardHeightProvider2

    private val finAppletStateManager: AppletLauncher
        get() = finAppletContainer.finAppletLoader.stateManager

    /**
     * These three fields make up the scroll-to-top debounce in scheduleScrollTop; all three are
     * cleared together once the delayed report has run.
     */
    private var scrollHandler: Handler? = null
    private var scrollTopRunnable: Runnable? = null
    private var scrollId: String? = null

    /**
     * Reads the editor's inputTime, so it follows whatever input is current at the moment of the
     * read.
     */
    val currentInputId: Long
        get() = textEditorManager.inputTime

    lateinit var idKeyboard: KeyboardView
    lateinit var textEditorManager: EditorPage
    private lateinit var nativeView: NativeViewLayout
    private lateinit var cameraLayout: CameraLayout
    private lateinit var videoPlayerContainer: VideoPlayerContainer
    private lateinit var canvasLayout: CanvasLayout
    private lateinit var webRTCLayout: WebRTCLayout
    private lateinit var mapLayout: NativeMapView
    private lateinit var coversManager: CoversManager
    private lateinit var scrollCoversLayout: CoverContainer
    private lateinit var fixedCoversLayout: CoverContainer
    lateinit var keyboardAccessoryManager: KeyboardAccessoryHandler
    lateinit var textAreaConfirmBarManager: KeyboardController

    lateinit var toastView: ToastView
    lateinit var errorView: ErrorView
    /**
     * Set for reLaunch and redirectTo loads in loadPage; no read of it appears in this class.
     */
    private var reLaunchPending = false

    fun setLoadNetUrl(loadNetUrl: Boolean) {
    }

    /**
     * Lets the owner mark the launch route as already delivered, which stops fireAppLaunch and
     * sendAppRouteEvent from sending or storing another appLaunch onAppRoute.
     */
    fun setAppLaunched(appLaunched: Boolean) {
        this.appLaunched = appLaunched
    }

    /**
     * Holds an onAppRoute event built while the service was not ready; dispatchPendingAppRoute
     * sends it later, and the fire guards keep appLaunch and reLaunch from going out twice.
     */
    var mOnAppRouteEvent: WebViewEvent? = null

    private var appLaunched = false

    private var reLaunched = false

    var openType: String? = null

    /**
     * Set once the web view reports ready, so handleViewReady runs at most once per page.
     */
    private var viewReady: Boolean = false

    /**
     * Makes injectPageHtml one-shot: it is set only after the HTML has actually been handed to the
     * web view.
     */
    private var pageHtmlInjected = false

    /**
     * Marks a page built ahead of time; while true, a DOMContentLoaded from the page does not send
     * the route event, because the page is not yet being shown.
     */
    var preload: Boolean = false
        set(value) {
            field = value
        }

    /**
     * Delegates to the primary constructor with the activity as the view context, then fills every
     * lateinit that initViews reads (appConfig, path, activity, page, callbacks); initViews must
     * stay last or it would touch fields that are not yet set.
     */
    constructor(
        activity: FinAppHomeActivity,
        appConfig: AppConfig,
        appService: ServiceView,
        webApisManager: WebApisManager,
        page: PageView,
        path: String,
        openType: String,
        eventListener: OnEventListener,
        callback: PageCallback,
        htmlWebLayoutCallback: FinHTMLWebLayout.WebLayoutCallback
    ) : this(activity) {

        this.activity = activity
        this.appConfig = appConfig
        this.appService = appService
        this.webApisManager = webApisManager
        this.page = page
        this.path = path
        this.openType = openType

        this.pageEventHandler = ServiceBridge(appConfig, this, eventListener)
        this.callback = callback
        this.htmlWebLayoutCallback = htmlWebLayoutCallback

        initViews()
    }

    /**
     * Builds the whole view tree once per page; children of content added later are drawn above
     * earlier ones, so the order below is web view, editor, keyboard, confirm bar, accessory, HTML
     * layout, error view and toast, with the toast on top.
     */
    fun initViews() {
        finRefreshLayout = RefreshLayout(context)
        addView(finRefreshLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // Pull-to-refresh is switched on or off per page path from the config; enablePullRefresh
        // and disablePullRefresh change it later.
        val enablePullDownRefresh = appConfig.isEnablePullDownRefresh(path)
        finRefreshLayout.isEnabled = enablePullDownRefresh
        finRefreshLayout.setOnRefreshListener(PullRefreshListener(this))

        val content = FrameLayout(activity)

        // Takes a web view from the shared pool rather than creating one, so it may already be
        // loaded and ready; that is why checkViewReady runs straight after it is added.
        pageWebView = AppletHolder.AppRuntime.getWebViewPool().obtain()
        // Writes the numeric view id into document.title, so the page can read it.
        pageWebView.evaluateJavascript("document.title = ${pageWebView.viewId}", null)
        pageWebView.pageWebViewBridge.addViewListener(this)
        // The path tag is cleared again in onDetachedFromWindow before the web view is destroyed.
        pageWebView.tag = path

        pageWebView.webViewClient =
                PageWebViewClient(
                    appConfig,
                    WebViewClientListener(
                        this
                    )
                )
        pageWebView.setWebChromeClient(WebChromeListener(this))
        pageWebView.setOnScrollListener(
                ScrollListener(
                    this,
                    enablePullDownRefresh
                )
        )
        // The page receives swipe gestures straight from the web view.
        pageWebView.setSwipeListener(page)
        pageWebView.setOnPassivityTouchListener(TouchListener(this))

        // Force-dark is only touched from Android 10 on; it is turned on only when the system
        // theme is dark and the config asks for dark mode, and turned off in every other case so a
        // pooled web view does not keep an older setting.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val isDark = ThemeUtil.getSystemThemeMode(activity) == "dark"
            val needDark = appConfig.getDarkMode()
            if (isDark && needDark) {
                pageWebView.isForceDarkAllowed = true
                val settings = pageWebView.settings
                settings.forceDark = WebSettings.FORCE_DARK_ON
            } else {
                pageWebView.isForceDarkAllowed = false
                val settings = pageWebView.settings
                settings.forceDark = WebSettings.FORCE_DARK_OFF
            }
        }

        content.addView(pageWebView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        // If the pooled web view is not ready yet, the later custom_event_viewReady publish calls
        // checkViewReady again.
        checkViewReady()

        val editor = FrameLayout(activity)
        content.addView(editor, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        idKeyboard = KeyboardView(activity)
        idKeyboard.visibility = GONE
        idKeyboard.keyboardHeightObserver = KeyboardListener(this)
        content.addView(idKeyboard, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        textEditorManager = TextEditorManager(activity, this, editor)

        // Views added to pageWebView (native views, camera, video, canvas, WebRTC, map, scroll
        // covers) sit inside the scrolling web view and move with its content, while those added
        // to content stay fixed over it.
        val nativeViewContainer = FrameLayout(activity)
        pageWebView.addView(nativeViewContainer)
        nativeView = NativeViewLayout(activity, this, nativeViewContainer)
        cameraLayout = CameraLayout(activity)
        cameraLayout.id = R.id.fin_applet_camera_layout
        cameraLayout.attach(this, appConfig)
        pageWebView.addView(cameraLayout)
        videoPlayerContainer = VideoPlayerContainer(context)
        videoPlayerContainer.attach(this, appConfig)
        pageWebView.addView(videoPlayerContainer, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        canvasLayout = CanvasLayout(activity)
        canvasLayout.attach(this)
        pageWebView.addView(canvasLayout, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT))

        webRTCLayout = WebRTCLayout(activity, this)
        pageWebView.addView(webRTCLayout)

        mapLayout = NativeMapView(activity, this)
        mapLayout.visibility = GONE
        // Height Int.MAX_VALUE gives the hidden map layer an unbounded height inside the web view.
        pageWebView.addView(mapLayout, LayoutParams.MATCH_PARENT, Int.MAX_VALUE)

        val confirmBarContainer = FrameLayout(activity)
        confirmBarContainer.visibility = GONE
        content.addView(confirmBarContainer, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        textAreaConfirmBarManager = ConfirmBarPresenter(this, confirmBarContainer)

        val keyboardAccessoryView = KeyboardAccessoryLayout(activity)
        keyboardAccessoryView.visibility = GONE
        content.addView(keyboardAccessoryView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
        keyboardAccessoryManager = KeyboardAccessoryManager(this, keyboardAccessoryView)

        // Two cover containers are kept: the scroll one lives inside the web view and scrolls with
        // the page, the fixed one is added to PageCore itself, above the refresh layout, so it
        // stays in place.
        scrollCoversLayout = CoverContainer(activity)
        scrollCoversLayout.visibility = GONE
        pageWebView.addView(scrollCoversLayout)
        fixedCoversLayout = CoverContainer(activity)
        fixedCoversLayout.visibility = GONE
        addView(fixedCoversLayout, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        // CoversManager receives these views, alongside the two cover containers, as the page's
        // native layers.
        val nativeViews = ArrayList<View>()
        with(nativeViews) {
            add(cameraLayout)
            add(nativeViewContainer)
            add(videoPlayerContainer)
            add(keyboardAccessoryView)
            add(mapLayout)
        }
        coversManager = CoversManager(
            this,
            scrollCoversLayout,
            fixedCoversLayout,
            nativeViews
        )

        htmlWebLayout =
                FinHTMLWebLayout(
                    context,
                    appConfig,
                    webApisManager,
                    pageWebView,
                    htmlWebLayoutCallback
                )
        htmlWebLayout.visibility = GONE
        content.addView(htmlWebLayout, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)

        errorView = ErrorView(activity)
        errorView.visibility = GONE
        // The error view's callback is a ReadyListener bound to this page.
        errorView.setCallback(ReadyListener(this))
        content.addView(errorView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        toastView = ToastView(context)
        content.addView(toastView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)

        finRefreshLayout.setHeader(DefaultRefreshHeader(context))
        finRefreshLayout.setContent(content)

        // Records this page's path in the runtime's page-info store as the current one each time a
        // page is built.
        val pageInfoStore = AppletHolder.AppRuntime.getPageInfoStore()
        pageInfoStore.setCurrentPath(path)
    }

    /**
     * getPageId comes from the PageView, getPageCoreId from the pooled web view; route events and
     * service messages use the web view's id.
     */
    fun getPageId() = page.getWebViewId()

    fun getPageCoreId() = pageWebView.viewId

    /**
     * Updated only by the pageContainerState invoke from page JavaScript; native code clears it
     * after asking the page to close the container.
     */
    private var pageContainerShow = false

    var error: Error? = null
        private set

    val isPageContainerShow: Boolean
        get() = pageContainerShow

    fun closePageContainerNow() {
        closePageContainer()
    }

    /**
     * Returns true only when a close message was actually sent, so a caller can tell whether this
     * call used up the close.
     */
    fun closePageContainerIfShown() = if (pageContainerShow) {
        closePageContainer()
        true
    } else {
        false
    }

    fun tryClosePageContainer() = closePageContainerIfShown()

    fun pauseVideoPlayers() {
        videoPlayerContainer.pauseAll()
    }

    fun resumeVideoPlayers() {
        videoPlayerContainer.resumeAll()
    }

    /**
     * Sends closePageContainer with null params, which the format turns into the JavaScript
     * literal null, then clears the flag so a second call sends nothing.
     */
    private fun closePageContainer() {
        if (!pageContainerShow) {
            return
        }
        subscribeWebViewHandler("closePageContainer", null)
        pageContainerShow = false
    }

    /**
     * Safe to call often: once viewReady is set it returns at once, and before that it does
     * nothing until the web view itself reports ready.
     */
    private fun checkViewReady() {
        if (viewReady) {
            return
        }
        if (pageWebView.isViewReady()) {
            viewReady = true
            handleViewReady()
        }
    }

    /**
     * Only runs the package load when the page-info store reports debug enabled; otherwise the
     * page is loaded through loadPage instead.
     */
    private fun handleViewReady() {
        val pageInfoStore = AppletHolder.AppRuntime.getPageInfoStore()
        if (!pageInfoStore.isDebugEnabled()) {
            return
        }
        FinAppTrace.d("PageCore", "onViewReady $path")
        getPackages()
    }

    private fun getPackages() {
        doAsync(this, task = PageLoadLambda(this))
    }

    /**
     * Resolves the applet's source directory from the store name, framework version and app id of
     * the current app info; injectPageHtml reads page HTML from here.
     */
    private fun getSourceDir(): File {
        val info = AppletHolder.AppRuntime.getAppInfo()
        return StorageUtil.getMiniAppSourceDir(
            activity,
            info.getFinStoreConfig().storeName,
            info.frameworkVersion,
            info.getAppId()
        )
    }

    /**
     * Holds the current retry runnable; cancelScrollSync nulls it, and the running task compares
     * itself to this field to decide whether to keep going.
     */
    private var syncScrollRunnable: Runnable? = null

    // Repeats the check a few times so that the cover layouts grow with the page content.
    private fun syncScrollRange() {
        // Copies the web view's scroll range to the scroll covers and the WebRTC layer once the
        // content is taller than the view, e.g. range 3200 over height 1800 sets both to 3200 and
        // stops; a range of 1800 or less changes nothing and leaves the retries going.
        val syncScrollRange = fun() {
            val range = (pageWebView as FinWebView).computeVerticalScrollRange()
            val height = pageWebView.height
            FinAppTrace.d(
                "PageCore",
                "syncWebViewScrollRangeToCoverViews : $range, ${pageWebView.contentHeight}, $height"
            )
            if (range > height) {
                scrollCoversLayout.minimumHeight = range
                scrollCoversLayout.layoutParams.height = range
                webRTCLayout.minimumHeight = range
                webRTCLayout.layoutParams.height = range
                cancelScrollSync()
            }
        }

        // Clears any earlier sync, so the null check below always builds a new runnable with its
        // own count.
        cancelScrollSync()

        var count = 0
        if (syncScrollRunnable == null) {
            syncScrollRunnable = object : Runnable {
                override fun run() {
                    count++
                    syncScrollRange()
                    // Runs at most six times, the first at once and then every 500 ms, about 2.5
                    // seconds in all; the identity check ends the loop as soon as the check
                    // succeeded or a newer sync took over, because both null the field.
                    if (count < 6 && syncScrollRunnable === this) {
                        this@PageCore.postDelayed(this, 500)
                    }
                }
            }
        }
        post(syncScrollRunnable!!)
    }

    private fun cancelScrollSync() {
        syncScrollRunnable?.let { removeCallbacks(it) }
        syncScrollRunnable = null
    }

    /**
     * Uses the message as both title and text; isPageNotFound later matches on that title, and the
     * state manager is told about the error.
     */
    private fun showError(message: String) {
        val error = Error(message, message)
        this.error = error
        finAppletStateManager.onPageError(this, error)
    }

    /**
     * Clears the stored error, so isPageNotFound goes false and later route events carry no
     * notFound flag.
     */
    private fun resetErrorView() {
        error = null
        errorView.setTitle("")
        errorView.visibility = GONE
    }

    private fun isPageNotFound(): Boolean {
        return error?.title == activity.getString(R.string.fin_applet_page_not_found)
    }

    /**
     * Builds the onAppRoute payload: webviewId, openType, the path without its query, a query
     * object, an optional referrerInfo and notFound; if JSON building throws, params stays "{}".
     */
    private fun sendAppRouteEvent() {
        val event = "onAppRoute"
        var params = "{}"
        val webviewId = pageWebView.viewId
        try {
            val json = JSONObject().apply {
                put("webviewId", webviewId)
                put("openType", openType)
            }
            if (!TextUtils.isEmpty(path)) {
                val uri = Uri.parse(path)
                json.put("path", uri.path)
                val query = JSONObject()

                // Launch parameters and referrer info come from the runtime's start params and are
                // used once: each is set to null after being copied, so only the first page to
                // route gets them.
                var launchParams: String?
                var referrerInfo: JsonElement?
                val startParams = AppletHolder.AppRuntime.getStartParams()
                if (startParams != null) {
                    launchParams = startParams.launchParams
                    referrerInfo = startParams.referrerInfo
                } else {
                    launchParams = null
                    referrerInfo = null
                }

                // Launch params take the place of the path's own query; pairs split on "&" and the
                // first "=", and are kept only when key and value are both non-empty: "id=7" keeps
                // id, "id=" and "=7" are dropped; "a=b=c" keeps a as "b=c".
                if (launchParams != null && launchParams.isNotEmpty()) {
                    val pairs = launchParams.split("&").toTypedArray()
                    for (pair in pairs) {
                        val position = pair.indexOf("=")
                        if (position in 1 until (pair.length - 1)) {
                            val key = pair.substring(0, position)
                            val value = pair.substring(position + 1)
                            query.put(key, value)
                        }
                    }
                    startParams!!.launchParams = null
                } else {
                    // encodedQuery is used, so values are put into the query object still
                    // percent-encoded.
                    val queryParams = uri.encodedQuery
                    if (queryParams != null && queryParams.isNotEmpty()) {
                        val pairs = queryParams.split("&").toTypedArray()
                        for (pair in pairs) {
                            val position = pair.indexOf("=")
                            if (position in 1 until (pair.length - 1)) {
                                val key = pair.substring(0, position)
                                val value = pair.substring(position + 1)
                                query.put(key, value)
                            }
                        }
                    }
                }
                json.put("query", query)

                if (referrerInfo != null) {
                    json.put("referrerInfo", referrerInfo)
                    startParams!!.referrerInfo = null
                }
            }

            // A page whose load failed with the not-found message still routes, but flags notFound
            // for the service.
            if (isPageNotFound()) {
                json.put("notFound", true)
            }

            params = json.toString()
        } catch (error: JSONException) {
            FinAppTrace.e("PageCore", "onDomContentLoaded assembly params exception!")
        }

        // With the service ready, appLaunch and reLaunch go through one-shot guards and other
        // types go straight out; otherwise the event is stored for dispatchPendingAppRoute, except
        // appLaunch or reLaunch routes that were already sent.
        if (appService.isServiceReady()) {
            when (openType) {
                "appLaunch" -> fireAppLaunch(event, params)
                "reLaunch" -> fireReLaunch(event, params)
                else -> dispatchToPageHandler(event, params)
            }
        } else {
            if (openType == "appLaunch") {
                if (!appLaunched) {
                    mOnAppRouteEvent = WebViewEvent(event, params, webviewId)
                }
            } else if (openType == "reLaunch") {
                if (!reLaunched) {
                    mOnAppRouteEvent = WebViewEvent(event, params, webviewId)
                }
            } else {
                mOnAppRouteEvent = WebViewEvent(event, params, webviewId)
            }
        }
    }

    /**
     * The flag is set before sending, so a second route for the same launch, from here or from
     * dispatchPendingAppRoute, is dropped.
     */
    private fun fireAppLaunch(event: String?, params: String?) {
        if (!appLaunched) {
            appLaunched = true
            dispatchToPageHandler(event, params)
        }
    }

    private fun fireReLaunch(event: String?, params: String?) {
        if (!reLaunched) {
            reLaunched = true
            dispatchToPageHandler(event, params)
        }
    }

    /**
     * Every service message from this page carries the pooled web view's id, so the service can
     * tell which page sent it.
     */
    private fun dispatchToPageHandler(event: String?, params: String?) {
        pageEventHandler.notifyServiceSubscribe(event, params, webViewId = pageWebView.viewId)
    }

    /**
     * Stores the page's rendering data under an MD5 of app id plus "render-cache:" plus path, the
     * same key getInitialRenderingCache builds; null params, or a missing path or data key, throws
     * JSONException and the page gets a fail result instead.
     */
    private fun saveInitialRenderingCache(params: String?, callbackId: String?) {
        FinAppTrace.d("PageCore", "saveInitialRenderingCache params : $params")
        try {
            val jsonObject = JSONObject(params ?: "")
            val path = jsonObject.getString("path")
            val data = jsonObject.getString("data")
            val cacheStore = storeManager.renderingCacheStore
            cacheStore.save(
                RenderingCache(
                    Md5Utils.md5("${appConfig.getAppId()}render-cache:$path"),
                    data
                )
            )
            val result = JSONObject().put("errMsg", "saveInitialRenderingCache:ok").toString()
            invokeCallbackHandler(callbackId, result)
        } catch (e: JSONException) {
            e.printStackTrace()
            try {
                val result = JSONObject().put("errMsg", "saveInitialRenderingCache:fail").toString()
                invokeCallbackHandler(callbackId, result)
            } catch (e1: JSONException) {
                e1.printStackTrace()
                // Hand-written fallback so the callback still fires if even the fail JSON cannot
                // be built.
                invokeCallbackHandler(callbackId, "{\"errMsg\":\"saveInitialRenderingCache:fail\"}")
            }
        }
    }

    /**
     * Sends any cached data to the page as onInitialRenderingCacheReady before the ok callback;
     * with no cache entry data is null, the event carries the literal null, and the call still
     * reports ok.
     */
    private fun getInitialRenderingCache(params: String?, callbackId: String?) {
        FinAppTrace.d("PageCore", "getInitialRenderingCache params : $params")
        try {
            val jsonObject = JSONObject(params ?: "")
            val path = jsonObject.getString("path")
            val cacheStore = storeManager.renderingCacheStore
            val data = (cacheStore.load(
                    Md5Utils.md5("${appConfig.getAppId()}render-cache:$path")
            ) as RenderingCache?)?.data
            subscribeWebViewHandler("onInitialRenderingCacheReady", data)
            val result = JSONObject().put("errMsg", "getInitialRenderingCache:ok").toString()
            invokeCallbackHandler(callbackId, result)
        } catch (e: JSONException) {
            e.printStackTrace()
            try {
                val result = JSONObject().put("errMsg", "getInitialRenderingCache:fail").toString()
                invokeCallbackHandler(callbackId, result)
            } catch (e1: JSONException) {
                e1.printStackTrace()
                invokeCallbackHandler(callbackId, "{\"errMsg\":\"getInitialRenderingCache:fail\"}")
            }
        }
    }

    @SuppressLint("SourceLockedOrientationActivity")
    private fun handleSetPageOrientation(params: String?, callbackId: String?) {
        // Any value other than landscape, portrait or auto still sets portrait, then reports fail,
        // e.g. "reverse" locks the screen to portrait and fails.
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
     * Becoming visible is one of the triggers for HTML injection, alongside the view-ready path.
     */
    override fun setVisibility(visibility: Int) {
        super.setVisibility(visibility)
        if (visibility == View.VISIBLE) {
            injectPageHtml()
        }
    }

    /**
     * Injection needs three things: debug enabled, not yet injected and the web view ready; it
     * silently returns if the page's HTML file is missing from the source directory.
     */
    override fun injectPageHtml() {
        val pageInfoStore = AppletHolder.AppRuntime.getPageInfoStore()
        if (!pageInfoStore.isDebugEnabled()) {
            FinAppTrace.d(
                "PageCore",
                "injectPageHtml $path ${pageInfoStore.isDebugEnabled()}"
            )
            return
        }
        if (pageHtmlInjected) {
            FinAppTrace.d(
                "PageCore",
                "injectPageHtml $path isPageHtmlInjected=$pageHtmlInjected"
            )
            return
        }
        if (!pageWebView.isViewReady()) {
            FinAppTrace.d(
                "PageCore",
                "injectPageHtml $path isViewReady=${pageWebView.isViewReady()}"
            )
            return
        }
        val dir = getSourceDir()
        val htmlFilePath = StringUtils.toHtmlFilePath(path)
        val file = File(dir, htmlFilePath)
        if (!file.exists()) {
            return
        }
        // Wrapping the file text in a JSONObject escapes it, so the content is passed to
        // window.injectHtml as a valid string value.
        val obj = JSONObject().put("content", file.readText()).toString()
        val js = "javascript:window.injectHtml(document.head, ${obj})"
        FinAppTrace.d("PageCore", "injectPageHtml $htmlFilePath $js")
        pageWebView.loadJavaScript(js)
        pageHtmlInjected = true
    }

    /**
     * Only used when debug is off; it reads the page file from the applet's source path and loads
     * it with a base URL, so the page's relative links resolve under that directory.
     */
    fun loadPage(openType: String) {
        this.openType = openType
        val pageInfoStore = AppletHolder.AppRuntime.getPageInfoStore()
        if (pageInfoStore.isDebugEnabled()) return
        val uri = Uri.parse(path)
        // Drops any query from the path before finding the file, e.g. "pages/home/index?id=3"
        // reads "pages/home/index"; if parsing yields no path the raw path is used.
        val uriPath = uri.path ?: path
        val miniAppSourcePath = appConfig.getMiniAppSourcePath(context)
        val baseUrl = FileUtils.getUriString(miniAppSourcePath) + File.separator
        val main = File(miniAppSourcePath, uriPath)
        if (main.exists()) {
            val content = FileUtils.readFileAsString(main)
            FinAppTrace.d(
                "PageCore",
                "loadContent $pageWebView, BaseURL: $baseUrl, ${content.length}"
            )
            // reLaunch and redirectTo replace the page stack, so the HTML layout is also told to
            // clear its web view history after the load is started.
            if (openType == "reLaunch" || openType == "redirectTo") {
                reLaunchPending = true
            }
            pageWebView.loadDataWithBaseURL(baseUrl, content, "text/html", "UTF-8", null)
            if (openType == "reLaunch" || openType == "redirectTo") {
                htmlWebLayout.setNeedClearWebViewHistory(true)
            }
        } else {
            // A missing file leaves the web view as it was and records the not-found error, which
            // later route events report as notFound.
            val error = activity.getString(R.string.fin_applet_page_not_found)
            showError(error)
        }
    }

    /**
     * Repeats the last load with the stored open type; with no open type set yet nothing happens.
     */
    fun reloadPage() {
        openType?.let {
            loadPage(it)
        }
    }

    /**
     * The event name is quoted, but params are dropped in raw, so callers must pass a JavaScript
     * expression such as a JSON object; null becomes the literal null.
     */
    fun subscribeWebViewHandler(event: String?, params: String?) {
        val js = String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s)", event, params)
        pageWebView.loadJavaScript(js)
    }

    /**
     * Same call as subscribeWebViewHandler, but aimed at the HTML layout's web view instead of the
     * page web view.
     */
    fun subscribeHtmlHandler(event: String, params: String) {
        val webView = htmlWebLayout.getWebView()
        val js = String.format("javascript:FinChatJSBridge.subscribeHandler('%s',%s)", event, params)
        webView.loadJavaScript(js)
    }

    fun isHtmlWebLayoutVisible() = htmlWebLayout.visibility == View.VISIBLE

    /**
     * Tears down both web views and the helpers that hold posted tasks; the pageonunload message
     * must be sent before the HTML web view is destroyed, because afterwards it could not run it.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        pageWebView.tag = null
        pageWebView.destroy()
        val webView = htmlWebLayout.getWebView()
        subscribeHtmlHandler("pageonunload", "{}")
        webView.tag = null
        webView.destroy()
        toastView.cancelHideTask()
        cancelScrollSync()
        keyboardAccessoryManager.onDestroy()
        textEditorManager.onDestroy()
    }

    /**
     * Both getters return null unless the HTML layout is visible, so callers see only the URL and
     * user agent of a page that is being shown.
     */
    fun getHtmlWebViewUrl() = if (isHtmlWebLayoutVisible()) htmlWebLayout.getUrl() else null

    fun getHtmlWebViewUserAgent() = if (isHtmlWebLayoutVisible()) htmlWebLayout.getUserAgent() else null

    /**
     * Only launch-style opens route from here; other open types route from the DOMContentLoaded
     * publish through onDomContentLoaded.
     */
    fun notifyPageReady() {
        if (openType == "appLaunch" || openType == "reLaunch") {
            sendAppRouteEvent()
            finAppletContainer.onAppRoute(path)
        }
    }

    fun showToast(show: Boolean, text: String?) {
        toastView.showToast(show, text)
    }

    override fun hideToast() {
        toastView.hide()
    }

    /**
     * Has no effect while the HTML layout is visible, and never enables refresh for a path whose
     * config disables it.
     */
    override fun enablePullRefresh() {
        if (isHtmlWebLayoutVisible()) {
            return
        }
        if (appConfig.isEnablePullDownRefresh(path)) {
            finRefreshLayout.isEnabled = true
        }
    }

    fun disablePullRefresh() {
        finRefreshLayout.isEnabled = false
    }

    /**
     * Handles a message the page publishes; a few named events are handled here, every other event
     * is forwarded to the service unchanged, and all of them reach callback.onPublish at the end.
     */
    override fun publish2(webView: FinPageWebView, event: String?, params: String?, viewIds: String?) {
        FinAppTrace.d("PageCore", "view@${webView.viewId} publish(), event=$event, params=$params, viewIds=$viewIds")
        when (event) {
            "custom_event_DOMContentLoaded" -> {
                FinAppTrace.d("PageCore", "custom_event_DOMContentLoaded")
                // The route is sent from here only for a visible page that was not preloaded; a
                // preloaded page routes later via notifyPageReady or onDomContentLoaded.
                if (ViewUtils.isViewVisible(this) && !preload) {
                    onDomContentLoaded()
                }
                dispatchToPageHandler("DOMContentLoaded", params)
                webView.setScrollBarEnabled(false, true)
                htmlWebLayout.getWebView().setScrollBarEnabled(true, true)
                // Starts the retry loop that sizes the scroll covers to the newly loaded content.
                syncScrollRange()

                val appType = AppletHolder.AppRuntime.getAppInfo().getAppType()
                // In remote debug mode the DOM is only attached if this page is the page manager's
                // current page, compared as id strings.
                if (appType == "remoteDebug") {
                    val viewIdStr = pageWebView.viewId.toString()
                    val pageManger = finAppletContainer.pageManager
                    val viewId = pageManger?.getViewId()?.toString()
                    if (viewId == viewIdStr) {
                        RemoteDebugManager.attachDomToPage(viewIdStr)
                    }
                }
            }
            "custom_event_viewReady" -> {
                checkViewReady()
            }
            "custom_event_PAGE_EVENT" -> {
                event.let {
                    dispatchToPageHandler(it, params)
                }
            }
            "custom_event_H5_LOG_MSG" -> {
                // H5 log messages are only written to the trace log and go nowhere else apart from
                // callback.onPublish.
                FinAppTrace.d("PageCore", params)
            }
            "custom_event_PAGE_SHARE" -> {
                dispatchToPageHandler("onShareAppMessage", params)
            }
            "custom_event_getImageBase64" -> {
                event.let {
                    pageEventHandler.loadImage(it, params)
                }
            }
            else -> {
                dispatchToPageHandler(event, params)
            }
        }
        callback.onPublish(this, event, params, viewIds)
    }

    /**
     * Both callback id and params are inserted raw into the script, so params must already be a
     * JavaScript expression.
     */
    fun invokeCallbackHandler(callbackId: String?, params: String?) {
        val js = String.format("javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)", callbackId, params)
        pageWebView.loadJavaScript(js)
    }

    /**
     * Routes commands from page JavaScript to the native component that owns them by event name;
     * names that match no branch are handled only by callback.onInvoke below.
     */
    override fun invoke2(webView: FinPageWebView, event: String?, params: String?, callbackIds: String?) {
        val viewId = webView.viewId
        FinAppTrace.d(
            "PageCore",
            "view@$viewId invoke(), event=$event, params=$params, callbackIds=$callbackIds"
        )
        when (event) {
            "updateInput" -> {
                textEditorManager.updateInput(params, callbackIds)
            }
            "insertKeyboardAccessory" -> {
                // The last known keyboard height is passed so the accessory can be placed at once.
                keyboardAccessoryManager.insertKeyboardAccessory(
                    keyboardHeightProvider.lastHeight,
                    params,
                    callbackIds
                )
            }
            "updateKeyboardAccessory" -> {
                keyboardAccessoryManager.updateKeyboardAccessory(params, callbackIds)
            }
            "removeKeyboardAccessory" -> {
                keyboardAccessoryManager.removeKeyboardAccessory(params, callbackIds)
            }
            "updateScrollView" -> {
                coversManager.updateScrollView(params, callbackIds)
            }
            "insertScrollView" -> {
                coversManager.insertScrollView(params, callbackIds)
            }
            "removeScrollView" -> {
                coversManager.removeScrollView(params, callbackIds)
            }
            "updateImageView" -> {
                coversManager.updateImageView(params, callbackIds)
            }
            "insertImageView" -> {
                coversManager.insertImageView(params, callbackIds)
            }
            "removeImageView" -> {
                coversManager.removeImageView(params, callbackIds)
            }
            "updateTextView" -> {
                coversManager.updateTextView(params, callbackIds)
            }
            "insertTextView" -> {
                coversManager.insertTextView(params, callbackIds)
            }
            "removeTextView" -> {
                coversManager.removeTextView(params, callbackIds)
            }
            "animateCoverView" -> {
                coversManager.animateCoverView(params, callbackIds)
            }
            "showNativeView" -> {
                nativeView.showNativeView(params, callbackIds)
            }
            "updateNativeView" -> {
                nativeView.updateNativeView(params, callbackIds)
            }
            "hideNativeView" -> {
                nativeView.hideNativeView(params, callbackIds)
            }
            "invokeNativeViewTask" -> {
                nativeView.invokeNativeViewTask(params, callbackIds)
            }
            "insertVideoPlayer" -> {
                videoPlayerContainer.insertPlayer(params, callbackIds)
            }
            "updateVideoPlayer" -> {
                videoPlayerContainer.updatePlayer(params, callbackIds)
            }
            "removeVideoPlayer" -> {
                videoPlayerContainer.removePlayer(params, callbackIds)
            }
            "operateVideoPlayer" -> {
                videoPlayerContainer.operatePlayer(params, callbackIds)
            }
            "setPageOrientation" -> {
                handleSetPageOrientation(params, callbackIds)
            }
            "updateCamera" -> {
                cameraLayout.updateCamera(params, callbackIds)
            }
            "insertCamera" -> {
                // Inserting a camera first asks for camera permission, with the insert params
                // handed along.
                cameraLayout.requestCameraPermission(params, callbackIds)
            }
            "insertCanvas" -> {
                canvasLayout.insertCanvas(params, callbackIds)
            }
            "updateCanvas" -> {
                canvasLayout.updateCanvas(params, callbackIds)
            }
            "removeCanvas" -> {
                canvasLayout.removeCanvas(params, callbackIds)
            }
            "pageContainerState" -> {
                val event1 = Event(event, params, callbackIds)
                val param = event1.getParam()
                // Records whether the page's container is open; closePageContainerIfShown uses it
                // to decide whether a close message is needed.
                pageContainerShow = param.optBoolean("show")
            }
            "getInitialRenderingCache" -> {
                getInitialRenderingCache(params, callbackIds)
            }
            "saveInitialRenderingCache" -> {
                saveInitialRenderingCache(params, callbackIds)
            }
            "removeHTMLWebView" -> {
                // Loads about:blank before hiding, so the removed page stops running.
                htmlWebLayout.loadUrlWithCookies("about:blank")
                htmlWebLayout.visibility = View.GONE
            }
            "showKeyboard" -> {
                textEditorManager.notifyKeyboardEvent(params, callbackIds)
            }
            "hideKeyboard" -> {
                textEditorManager.clearInput()
            }
            "updateHTMLWebView" -> {
                try {
                val jsonObject = Event(event, params, callbackIds).getParam()
                val src = jsonObject.optString("src")
                // The optional header is a JSON string of name to value, e.g. "{\"X-A\":\"1\"}"
                // becomes one extra header X-A: 1; an empty header means none are sent, and bad
                // JSON falls into the catch and reports errMsg to the page.
                val headerString = jsonObject.optString("header","")
                val header = if (StringUtils.isNotEmpty(headerString)) {
                    val extraHeader = HashMap<String, String>()
                    val headerJsonObject = JSONObject(headerString)
                    for (key in headerJsonObject.keys()) {
                        extraHeader[key] = headerJsonObject.optString(key)
                    }
                    extraHeader
                } else { null}
                // The activity's keyboard handling is set up for the HTML page before its URL
                // loads; onPause and onResume later switch it through adjustActivityForNative and
                // adjustActivityForHtml.
                KeyboardAdjuster.register(activity)
                    htmlWebLayout.loadUrlWithCookies(src, header)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    val failedResult = JSONObject().apply {
                        put("errMsg", "insertHTMLWebView: faile ${e.message}")
                    }.toString()
                    invokeCallbackHandler(callbackIds, failedResult)
                }
            }
            "insertHTMLWebView" -> {
                try {
                val jsonObject = Event(event, params, callbackIds).getParam()
                val src = jsonObject.optString("src")
                val headerString = jsonObject.optString("header","")
                val header = if (StringUtils.isNotEmpty(headerString)) {
                    val extraHeader = HashMap<String, String>()
                    val headerJsonObject = JSONObject(headerString)
                    for (key in headerJsonObject.keys()) {
                        extraHeader[key] = headerJsonObject.optString(key)
                    }
                    extraHeader
                } else { null}
                KeyboardAdjuster.register(activity)
                    htmlWebLayout.loadUrlWithCookies(src, header)
                    // Unlike an update, an insert also turns off pull-to-refresh and tells the
                    // service that an HTML web view was inserted.
                    disablePullRefresh()
                    dispatchToPageHandler("insertHTMLWebView", params)
                } catch (e: Throwable) {
                    e.printStackTrace()
                    val failedResult = JSONObject().apply {
                        put("errMsg", "insertHTMLWebView: faile ${e.message}")
                    }.toString()
                    invokeCallbackHandler(callbackIds, failedResult)
                }
            }
            "textarea_updateInput" -> {
                textEditorManager.sendKeyboardEvent(params, callbackIds)
            }
            "textarea_showKeyboard" -> {
                textEditorManager.sendEvent(params, callbackIds)
            }
            "buttonOpenTypeEvent" -> {
            }
            "insertNativeMap",
            "removeNativeMap",
            "updateNativeMap",
            "updateNativeMapMarkers" -> {
                // All four map commands go to the map view, which tells them apart by the event
                // name.
                mapLayout.dispatchEvent(
                        event,
                        params,
                        callbackIds
                )
            }
            "insertWebRTCAudio",
            "removeWebRTCAudio",
            "updateWebRTCAudio",
            "insertWebRTCVideo",
            "updateWebRTCVideo",
            "removeWebRTCVideo" -> {
                // The six WebRTC commands are likewise passed on whole to the WebRTC layer.
                webRTCLayout.handleEvent(
                    event,
                    params,
                    callbackIds
                )
            }
        }
        callback.onInvoke(this, event, params, callbackIds)
    }

    /**
     * The route is sent only after the web view confirms DOMContentLoaded, so a call before the
     * page has loaded does nothing.
     */
    fun onDomContentLoaded() {
        val isDomContentLoaded = pageWebView.isDomContentLoaded()
        FinAppTrace.d(
            "PageCore",
            "onDomContentLoaded path: $path, isDomContentLoaded : $isDomContentLoaded"
        )
        if (!isDomContentLoaded) {
            return
        }
        sendAppRouteEvent()
    }

    fun getSelectedTextRange(): Pair<Int, Int>? {
        return textEditorManager.selectionRange
    }

    /**
     * Both arguments must be non-null; the !! operators throw on null.
     */
    fun setNativeViewCallback(viewId: String?, callback: ICallback?) {
        nativeView.setCallback(viewId!!, callback!!)
    }

    fun showTextEditor(params: String) {
        textEditorManager.showKeyboard(params)
    }

    /**
     * WebRTC views are shown only while the page is resumed, and the HTML keyboard handling is
     * re-registered only if the HTML layout is visible.
     */
    fun onResume() {
        webRTCLayout.visibility = View.VISIBLE
        val appType = AppletHolder.AppRuntime.getAppInfo().getAppType()
        if (appType == "remoteDebug") {
            RemoteDebugManager.attachDomToPage(pageWebView.viewId.toString())
        }
        adjustActivityForHtml()
        textEditorManager.onResume()
    }

    fun onPause() {
        webRTCLayout.visibility = View.GONE
        adjustActivityForNative()
        textEditorManager.onPause()
    }

    /**
     * Sends the route stored while the service was not ready; appLaunch and reLaunch pass through
     * the one-shot guards, so a route already sent by sendAppRouteEvent is not sent again.
     */
    fun dispatchPendingAppRoute() {
        val appRouteEvent = mOnAppRouteEvent ?: return
        when (openType) {
            "appLaunch" -> fireAppLaunch(appRouteEvent.name, appRouteEvent.params)
            "reLaunch" -> fireReLaunch(appRouteEvent.name, appRouteEvent.params)
            else -> dispatchToPageHandler(appRouteEvent.name, appRouteEvent.params)
        }
    }

    /**
     * A keyboard accessory bar for this input id wins over the confirm bar: if it is shown, the
     * confirm bar is dismissed whatever show says.
     */
    fun updateTextAreaConfirmBar(id: Long, height: Int, show: Boolean) {
        if (keyboardAccessoryManager.showKeyboardAccessory(id, height)) {
            textAreaConfirmBarManager.dismiss()
            return
        }
        if (show) {
            textAreaConfirmBarManager.setKeyboardHeight(height)
        } else {
            textAreaConfirmBarManager.dismiss()
        }
    }

    fun dismissKeyboardAccessory(id: Long) {
        textAreaConfirmBarManager.dismiss()
        keyboardAccessoryManager.hideKeyboardAccessory(id)
        // Restores any vertical offset on the page web view, so the page returns to its normal
        // place.
        pageWebView.translationY = 0f
    }

    fun getKeyboardAccessoryBar(id: Long): KeyboardAccessoryView? {
        return keyboardAccessoryManager.getKeyboardAccessory(id)
    }

    fun getTextAreaConfirmBar(): TextAreaConfirmBar {
        return textAreaConfirmBarManager.confirmBar
    }

    fun resetTextEditor() {
        textEditorManager.hideKeyboard()
    }

    @SuppressLint("ClickableViewAccessibility")
    fun setHoldKeyboard(holdKeyboard: Boolean?) {
        pageWebView.setHoldKeyboard(holdKeyboard)
    }

    /**
     * Passes null, which is the value setHoldKeyboard forwards to the web view to clear the hold.
     */
    fun clearHoldKeyboard() {
        setHoldKeyboard(null)
    }

    /**
     * Both adjust methods act only while the HTML layout is visible, since the keyboard handling
     * is needed only for the HTML page.
     */
    fun adjustActivityForHtml() {
        if (isHtmlWebLayoutVisible()) {
            KeyboardAdjuster.register(activity)
        }
    }

    fun adjustActivityForNative() {
        if (isHtmlWebLayoutVisible()) {
            KeyboardAdjuster.onPause(activity)
        }
    }

    // Reports onScrollDone one second after the last scroll request.
    fun scheduleScrollTop(scrollId: String?) {
        // The handler is made lazily on the main looper and thrown away after each report, so one
        // exists only while a report is pending.
        if (scrollHandler == null) {
            scrollHandler = Handler(Looper.getMainLooper())
        }
        // Each call cancels the pending report and posts a new one, so a burst of calls gives one
        // onScrollDone, one second after the last call.
        scrollTopRunnable?.let { task ->
            scrollHandler?.let { handler ->
                handler.removeCallbacks(task)
            }
        }
        // The first non-null id is kept until the report fires, e.g. "a" at 0 ms then "b" at 400
        // ms reports "a" at 1400 ms.
        if (this.scrollId == null && scrollId != null) {
            this.scrollId = scrollId
        }
        val newTask = object : Runnable {
            override fun run() {
                // The ok result for scrollTop carries the kept scroll id and goes to the service
                // under this page's web view id; the three fields are then cleared for the next
                // burst.
                val result = apiOk("scrollTop")
                result.put("scrollId", this@PageCore.scrollId)
                pageEventHandler.notifyServiceSubscribe(
                    "onScrollDone",
                    result.toString(),
                    pageWebView.viewId
                )
                scrollHandler = null
                scrollTopRunnable = null
                this@PageCore.scrollId = null
            }
        }
        scrollHandler?.postDelayed(newTask, 1000)
        scrollTopRunnable = newTask
    }

}
