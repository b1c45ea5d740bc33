package com.syvonix.lib.applet.main

import android.app.Application
import android.content.Context
import android.graphics.drawable.Drawable
import android.os.Build
import android.util.Log
import android.webkit.URLUtil
import android.webkit.WebView
import android.widget.ImageView
import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.api.ApiUrlChecker
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.domain.DomainCertStore
import com.syvonix.lib.applet.domain.DomainChecker
import com.syvonix.lib.applet.packages.AppletPackageManager
import com.syvonix.lib.applet.ext.screen.runOnUiThread
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.modules.imageloader.DrawableCallback
import com.syvonix.lib.applet.modules.imageloader.FileCallback
import com.syvonix.lib.applet.modules.imageloader.ImageLoader
import com.syvonix.lib.applet.page.view.webview.FinPageWebViewManager
import com.syvonix.lib.applet.rest.model.MenuInfo
import com.syvonix.lib.applet.filestore.FileStoreManager
import com.syvonix.lib.applet.utils.ProcessUtils
import java.io.File

/**
 * Process-wide holder for the running applet's state. Most getters reach through
 * finAppletContainer, so initWithActivity must run first, or those reads throw
 * UninitializedPropertyAccessException.
 */
object FinAppDataSource {
    /**
     * Assigned only in initWithActivity; getFinAppConfig, getFinAppInfo and getAppConfig all read
     * through it.
     */
    private lateinit var finAppletContainer: FinAppletContainer
    lateinit var packageManager: AppletPackageManager
    /**
     * Assigned by initStoreManager and used there only to read the domain certificate store.
     */
    private lateinit var storeManager: FileStoreManager
    internal lateinit var webViewManager: FinPageWebViewManager

    /**
     * initWithActivity clears this and the three fields below to null, so values set before a new
     * activity initializes are dropped.
     */
    private var domainChecker: DomainChecker? = null

    private var apiHandler: ApiUrlChecker? = null

    private var menuInfo: MenuInfo? = null

    private var domainCertStore: DomainCertStore? = null

    /**
     * Reset to the current time on every initWithActivity.
     */
    private var launchTime: Long = 0

    private var pageStartTime: Long = 0

    private var launchEndTime: Long = 0

    /**
     * True only between markLaunchEnd and the next recordPageOpen or initWithActivity.
     */
    private var launchInProgress: Boolean = false

    /**
     * recordLaunchTime always overwrites this, while recordPageTime writes it only when it is
     * still zero.
     */
    private var appOpenTime: Long = 0

    private var startParams: FinAppInfo.StartParams? = null

    private var startParamsCopy: FinAppInfo.StartParams? = null

    /**
     * Volatile and set at most once per process, so later activities skip
     * WebView.setDataDirectorySuffix.
     */
    @Volatile
    private var webViewDataSuffix: String? = null

    fun getFinAppConfig(): FinAppConfig {
        return finAppletContainer.mFinAppConfig
    }

    fun getFinAppInfo(): FinAppInfo {
        return finAppletContainer.mFinAppInfo
    }

    fun getAppConfig(): AppConfig {
        return finAppletContainer.mAppConfig
    }

    // The same three values for the callers that read them as properties.
    val finAppConfig: FinAppConfig
        @JvmName("finAppConfig") get() = getFinAppConfig()

    val finAppInfo: FinAppInfo
        @JvmName("finAppInfo") get() = getFinAppInfo()

    val appConfig: AppConfig
        @JvmName("appConfig") get() = getAppConfig()

    fun getDomainChecker(): DomainChecker? {
        return domainChecker
    }

    fun setDomainChecker(domainChecker: DomainChecker?) {
        this.domainChecker = domainChecker
    }

    fun getApiHandler(): ApiUrlChecker? {
        return apiHandler
    }

    fun setApiHandler(apiHandler: ApiUrlChecker?) {
        this.apiHandler = apiHandler
    }

    fun getMenuInfo(): MenuInfo? {
        return menuInfo
    }

    fun setMenuInfo(menuInfo: MenuInfo?) {
        this.menuInfo = menuInfo
    }

    fun getDomainCertStore(): DomainCertStore? {
        return domainCertStore
    }

    /**
     * Order matters: the container must be stored before any getter runs, and the data directory
     * suffix must be set before FinPageWebViewManager creates WebViews, because the platform
     * rejects the suffix once WebView is initialized in the process.
     */
    fun initWithActivity(activity: FinAppHomeActivity) {
        finAppletContainer = activity.finAppletContainer

        resetLaunchTime()

        val startParams = getFinAppInfo().startParams
        setStartParams(startParams?.deepCopy())

        setWebViewDataDirectorySuffix(activity)

        webViewManager = FinPageWebViewManager(activity)
        packageManager = AppletPackageManager(activity)

        // Remote debugging of web contents follows the applet config's debug flag.
        WebView.setWebContentsDebuggingEnabled(getFinAppConfig().isDebugMode)

        // Per-applet state is cleared so values from a previous applet cannot leak into this one.
        domainChecker = null
        apiHandler = null
        menuInfo = null
        domainCertStore = null
    }

    fun isLaunchInProgress(): Boolean {
        return launchInProgress
    }

    private fun recordLaunchTime(time: Long) {
        setAppOpenTime(time)
        launchTime = time
    }

    private fun recordPageTime(time: Long) {
        // On the init path appOpenTime is already nonzero, so this branch only applies after
        // setAppOpenTime(0) has been called.
        if (appOpenTime == 0L) {
            setAppOpenTime(time)
        }
        pageStartTime = time
    }

    fun getAppOpenTime(): Long {
        return appOpenTime
    }

    private fun setWebViewDataDirectorySuffix(context: Context) {
        // setDataDirectorySuffix exists only from API 28 (P), so older devices share the default
        // WebView data directory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) {
            return
        }

        // Only the first call in a process picks the suffix; later calls leave it unchanged.
        if (webViewDataSuffix == null) {
            webViewDataSuffix = ProcessUtils.getProcessName(context)
            if (webViewDataSuffix.isNullOrBlank()) {
                // Falls back to the activity's simple class name when the process name is null or
                // blank.
                webViewDataSuffix = context::class.java.simpleName
            }
            FinAppTrace.d("FinAppDataSource", "webViewDataDirectorySuffix : $webViewDataSuffix")
            // A failure is logged and initialization continues with the default data directory.
            try {
                WebView.setDataDirectorySuffix(webViewDataSuffix)
            } catch (e: Exception) {
                e.printStackTrace()
                FinAppTrace.e("FinAppDataSource", "setDataDirectorySuffix : ${e.localizedMessage}")
            }
        }
    }

    private fun resetLaunchTime() {
        recordLaunchTime(System.currentTimeMillis())
        launchInProgress = false
    }

    fun setAppOpenTime(time: Long) {
        Log.d("FinAppDataSource", "appOpenTime set $time")
        appOpenTime = time
    }

    fun getStartParams(): FinAppInfo.StartParams? {
        return startParams
    }

    /**
     * Keeps the given object plus a separate deep copy, so changes made through getStartParams do
     * not reach getStartParamsCopy.
     */
    fun setStartParams(startParams: FinAppInfo.StartParams?) {
        // The copy is taken before storing, and a null argument leaves both fields null.
        this.startParamsCopy = startParams?.deepCopy()
        this.startParams = startParams
    }

    fun getStartParamsCopy(): FinAppInfo.StartParams? {
        return startParamsCopy
    }

    fun isDebugMode(): Boolean {
        return getFinAppConfig().isDebugMode
    }

    fun isDisableRequestPermissions(): Boolean {
        return getFinAppConfig().isDisableRequestPermissions
    }

    fun getAppId(): String? {
        return getFinAppInfo().appId
    }

    fun getWebViewUserAgent(context: Context): String {
        // Inside the applet process the container's config is used; elsewhere FinAppClient's
        // config, which may be null, and a missing value becomes "".
        return if (FinAppProcess.isFinAppProcess(context)) {
            getFinAppConfig().customWebViewUserAgent
        } else {
            FinAppClient.finAppConfig?.customWebViewUserAgent
        } ?: ""
    }

    fun getWebViewMixedContentMode(context: Context): Int {
        return if (FinAppProcess.isFinAppProcess(context)) {
            getFinAppConfig().webViewMixedContentMode
        } else {
            // -1 is returned when no config or value is available.
            FinAppClient.finAppConfig?.webViewMixedContentMode
        } ?: -1
    }

    fun recordPageOpen() {
        recordPageTime(System.currentTimeMillis())
        launchInProgress = false
    }

    fun markLaunchEnd() {
        launchEndTime = System.currentTimeMillis()
        launchInProgress = true
    }

    fun getAppLaunchDuration(): Long {
        // Measures from whichever is later, launch or page start. For example, launchTime 1000,
        // pageStartTime 1500 and launchEndTime 2300 give 2300 - 1500 = 800. If markLaunchEnd has
        // never run, launchEndTime is 0 and the result is negative.
        val timeToRecord = maxOf(launchTime, pageStartTime)
        FinAppTrace.d("FinAppDataSource", "getAppLaunchDuration  : $launchTime, $pageStartTime, $timeToRecord")
        return launchEndTime - timeToRecord
    }

    fun getFrameworkVersion(): String? {
        return getFinAppInfo().frameworkVersion
    }

    fun loadAppAvatar(context: Context, imageView: ImageView) {
        // The callback may arrive off the main thread, so the drawable is posted to the UI thread;
        // on failure the view is left as it was.
        ImageLoader.get(context)
                .load(getFinAppInfo().appAvatar, object : DrawableCallback {
                    override fun onLoadSuccess(drawable: Drawable) {
                        context.runOnUiThread {
                            imageView.setImageDrawable(drawable)
                        }
                    }

                    override fun onLoadFailure() {
                    }

                })
    }

    fun loadMenuImages(context: Context, info: MenuInfo?) {
        // A null info, null list, or null or blank image entry is skipped.
        info?.list?.forEach {
            var image = it?.image
            if (image.isNullOrBlank()) {
                return@forEach
            }
            // A non-network path is joined to apiServer by plain concatenation, so the separating
            // slash must come from one of the two strings.
            if (!URLUtil.isNetworkUrl(image)) {
                image = getFinAppInfo().finStoreConfig.apiServer + image
            }
            loadMenuImage(context, image)
        }
    }

    // Retries a failed download up to three times.
    private fun loadMenuImage(context: Context, image: String) {
        // Captured by the local function, so the count is shared by every attempt for this image:
        // one first try plus at most three more.
        var retry = 0

        fun retryLoad() {
            ImageLoader.get(context)
                    .load(image, object : FileCallback {
                        override fun onLoadSuccess(file: File) {
                            FinAppTrace.d("FinAppDataSource", "loadMenuImage onLoadSuccess")
                        }

                        override fun onLoadFailure() {
                            FinAppTrace.d("FinAppDataSource", "loadMenuImage onLoadFailure : $retry")
                            if (retry < 3) {
                                retry++

                                retryLoad()
                            }
                        }

                    })
        }

        retryLoad()
    }

    fun initStoreManager(application: Application) {
        // Fetched once and reused to decode every certificate.
        val licenseService = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        storeManager = FileStoreManager(application)
        // A null groupId maps to an empty store key; if getAll returns null, null is passed on to
        // setDomainCerts.
        val crts = storeManager.getDomainStore(getFinAppInfo().groupId ?: "").getAll()
                ?.map { crt ->
                    val ret = crt.deepCopy()
                    val crtBytes = ret.crt ?: ""
                    val len = crtBytes.length
                    // SMx decoding is tried first; a null or blank result falls back to decodeKey,
                    // and a null from that becomes an empty string.
                    var decoded = licenseService.decodeKeyBySMx(crtBytes, len)
                    if (decoded.isNullOrBlank()) {
                        decoded = licenseService.decodeKey(crtBytes, len)
                    }
                    ret.crt = decoded ?: ""
                    ret
                }
        setDomainCerts(crts)
    }

    fun setDomainCerts(crts: List<DomainCrt>?) {
        // Created lazily on first use; later calls only replace its certificate list.
        if (domainCertStore == null) {
            domainCertStore = DomainCertStore()
        }
        domainCertStore?.setDomainCrts(crts)
    }

    fun isDomainAllowed(url: String?): Boolean {
        if (url.isNullOrBlank()) {
            return false
        }

        // Requires an exact string match against the configured domains, and a null domain list
        // yields false.
        return getAppConfig().domains?.find { it == url } != null
    }

    fun runIfRelease(action: () -> Unit) {
        val appType = getFinAppInfo().appType
        FinAppTrace.d("FinAppDataSource", "recordEvent $appType")
        // The action runs only when appType is exactly "release"; other values or null skip it.
        if (appType != "release") return
        action()
    }

    fun isCurrentLocalAssetsApplet(): Boolean {
        return isLocalAssetsApplet(getFinAppInfo())
    }

    fun isCurrentLocalApplet(): Boolean {
        return isLocalApplet(getFinAppInfo())
    }

    fun isLocalAssetsApplet(appInfo: FinAppInfo): Boolean {
        // Needs both a blank appPath and the local-assets store name, whereas isLocalApplet checks
        // the store name only.
        return appInfo.appPath.isNullOrBlank() && appInfo.finStoreConfig.storeName == FinStoreConfig.LOCAL_ASSETS_FIN_STORE_NAME_MD5
    }

    fun isLocalApplet(appInfo: FinAppInfo): Boolean {
        return appInfo.finStoreConfig.storeName == FinStoreConfig.LOCAL_FIN_STORE_NAME_MD5
    }
}
