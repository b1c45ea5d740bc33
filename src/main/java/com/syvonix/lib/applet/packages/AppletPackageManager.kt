/*
 * Finds, fetches and unpacks the code packages an applet page needs, and records which of them
 * have been loaded. initPackages picks the start page, and getPackagesForPage maps it to its
 * package, adding the main package first when the target is an ordinary subpackage. ensurePackage
 * then takes the package from bundled assets, from a local applet (with an optional offline
 * factory), or from a download whose MD5 is checked, and each of these routes extracts through
 * unzipPackage into the shared storage directory. Progress codes 101–104 travel back through the
 * callbacks and are turned into loader events. With no package list, a page only has to exist as a
 * file in that directory.
 */
package com.syvonix.lib.applet.packages

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.ext.screen.doAsync
import com.syvonix.lib.applet.ext.screen.orDefault
import com.syvonix.lib.applet.ext.screen.toPath
import com.syvonix.lib.applet.download.FinAppDownloader
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.FinAppletContainer
import com.syvonix.lib.applet.main.loader.AppletComponents
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.CommonUtils
import com.syvonix.lib.applet.modules.offline_package.AbsOfflinePackageFactory
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.FinAppFileUtil
import com.syvonix.lib.applet.utils.Md5Util
import com.syvonix.lib.applet.utils.ZipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import com.syvonix.uniplugins_mopsdk.R
import org.json.JSONObject
import java.io.File

/**
 * # 分包加载步骤
 * 1. 首次查找页面所在分包
 * - hasPackages 根据是否有分包配置判断
 * - findPackageByPage 尝试找到所要加载的 package，未找到 page 404
 *   - `pack.independent` 根据是否为 true 判断是否独立分包
 *   - 独立分包 不需要加载主包
 * - getPackage package loader
 *   - 通过文件 md5 判断是否需要重新下载分包文件
 *   - 解压分包文件
 */
class AppletPackageManager(private val activity: FinAppHomeActivity) {

    /**
     * 已经加载的分包和主包
     */
    private val loadedPackageJss by lazy { hashSetOf<String>() }

    /**
     * The properties from here down read through the activity on each access, so they reflect the
     * activity's current container, app info and config rather than values captured at
     * construction.
     */
    private val container: FinAppletContainer
        get() = activity.finAppletContainer
    private val appInfo: FinAppInfo
        get() = activity.mFinAppInfo
    private val appConfig: AppConfig
        get() = activity.mAppConfig
    /**
     * The downloader belongs to the container's applet loader, so it is reached through container
     * on each use.
     */
    private val downloader: FinAppDownloader
        get() = container.finAppletLoader.downloader
    private val packageList: List<Package>?
        get() = appInfo.packages

    /**
     * 是否有可用分包信息
     */
    val hasPackages: Boolean
        get() = packageList.isNullOrEmpty().not()

    /**
     * Set once the packages of the first page are at hand; web view preloading waits for it.
     */
    var isSubpackagesLoad = false
        private set

    /**
     * Resolves the start page and its package on the calling thread, then loads the packages in
     * the background and triggers web view preloading once they are ready.
     */
    fun initPackages() {
        // 1. currentPath(默认主页) packages
        var path = appConfig.getRootPath()
        // startParams(优先打开页面)
        val startParams = FinAppDataSource.getStartParams()
        FinAppTrace.d(TAG, "initPackages startParams : $startParams")
        // A non-blank page URL in the start params overrides the config's root path; a blank one
        // keeps the root path.
        startParams?.pageURL?.also {
            if (it.isNotBlank()) {
                path = it
            }
        }
        // Package page entries are compared without a leading slash, so "/pages/index" becomes
        // "pages/index" here.
        path = path.removePrefix("/")
        // app页面
        if (path.isNullOrBlank()) {
            // With no page known yet, the main package's first listed page becomes the start page.
            getAppPackage()?.also { pack ->
                if (pack.pages.isNullOrEmpty().not()) {
                    path = pack.pages?.get(0) ?: ""
                }
            }
        }

        FinAppTrace.d(TAG, "initPackages path : $path")

        // 主包
        val app = getAppPackage()
        // A blank path, or a path that matches no package, falls back to the main package; pack is
        // null only when there is no main package either, and then nothing is loaded.
        val pack: Package? = (if (path.isNullOrBlank()) null else findPackageByPage(path)) ?: app
        FinAppTrace.d(TAG, "initPackages pack : $pack")
        if (pack == null) {
            return
        }
        // If the path matches no package, it is replaced by the fallback package's first page so
        // getPackagesForPage does not fail with -2; e.g. an unknown "pages/x" with main pages
        // ["pages/index"] becomes "pages/index".
        if (findPackageByPage(path) == null) {
            path = pack.pages?.firstOrNull() ?: path
        }
        // Packages are fetched off the UI thread. preLoadAllViewHtml is posted back to the UI thread.
        doAsync(this) {
            // 预加载 app 和 目标 page 所在分包
            getPackagesForPage(path, object : FinCallback<List<Package>> {
                override fun onSuccess(result: List<Package>) {
                    FinAppTrace.d(TAG, "initPackages getPackages onSuccess")
                    // Set before the UI post, so it is already true by the time preLoadAllViewHtml
                    // runs.
                    isSubpackagesLoad = true
                    activity.runOnUiThread {
                        FinAppDataSource.webViewManager.preLoadAllViewHtml()
                    }
                }

                override fun onError(code: Int, error: String?) {
                    FinAppTrace.e(TAG, "initPackages getPackages onError $code, $error")
                }

                override fun onProgress(status: Int, info: String?) {
                    FinAppTrace.d(TAG, "initPackages getPackages onProgress $status, $info")
                    // Only statuses 101–104 produce events; other progress values such as the
                    // unzip start status 1 are only logged.
                    reportSubPackageEvent(status, info)
                }
            })
        }
    }

    /**
     * 是否是主包
     */
    fun isAppPackage(pack: Package): Boolean {
        // The main package is recognised only by the reserved name in APP_PACKAGE_NAME, never by
        // root or position in the list.
        return pack.name == APP_PACKAGE_NAME
    }

    fun getAppPackage(): Package? {
        return packageList?.find { isAppPackage(it) }
    }

    /**
     * 判断是否已经预处理好local包了。
     */
    fun isLocalPackage(packName: String): Boolean {
        // True when the package's required files are already in place for this app, which lets
        // callers skip extraction.
        return FinAppFileUtil.hasRequiredFiles(activity, appInfo, packName)
    }

    /**
     * 找到 page 所在 Package
     *
     * 步骤
     * 1. 移除 page 中 ".html"
     * 2. 查找 pack.pages 包含 page url
     */
    fun findPackageByPage(page: String?): Package? {
        // The page is compared after toPath. A blank result matches no package.
        val name = page.toPath
        // Returning early keeps a blank name from being compared with page entries.
        if (name.isBlank()) {
            return null
        }
        return packageList?.find { pack ->
            pack.pages?.any {
                // Each listed page goes through replacePluginUrl and loses any ".html" suffix
                // before comparison, so the entry "pages/a.html" matches the name "pages/a".
                val targetName = activity.mAppConfig.replacePluginUrl(it)
                targetName.removeSuffix(".html") == name
            } == true
        }
    }

    /**
     * Holds the instance lock while this call runs, so two page requests do not start checking and
     * downloading at the same time from this manager.
     */
    @Synchronized
    fun getPackagesForPage(page: String?, callback: FinCallback<List<Package>>) {
        FinAppTrace.d(TAG, "getPackages path : $page")

        if (page.isNullOrBlank()) {
            // Error codes separate the failure points: -1 blank page, -2 no package holds the
            // page, -3 main or independent package failed, -4 no main package, -5 main package
            // failed, -6 target subpackage failed, -7 page file missing.
            callback.onError(-1, activity.getString(R.string.fin_applet_page_not_found))
            return
        }

        val dir = getStorageDir()

        if (hasPackages) {
            // # Packages 模式 先查找包含 page 的分包
            val pack = findPackageByPage(page)
            if (pack == null) {
                callback.onError(-2, activity.getString(R.string.fin_applet_page_not_found))
                return
            }
            FinAppTrace.d(TAG, "getPackages pack : $pack")
            val isMainPackage = isAppPackage(pack)
            // A null independent flag counts as false, so the main package is loaded first.
            val independent = pack.independent ?: false
            // 如果是主包或独立分包，直接获取
            if (isMainPackage || independent) {
                // 目标分包[pack]
                ensurePackage(pack, object : FinCallback<Package> {
                    override fun onSuccess(t: Package?) {
                        // Main and independent packages succeed with just themselves in the list.
                        val result = ArrayList<Package>().apply {
                            add(pack)
                        }
                        callback.onSuccess(result)
                    }

                    override fun onError(code: Int, error: String?) {
                        callback.onError(-3, error)
                    }

                    override fun onProgress(status: Int, info: String?) {
                        callback.onProgress(status, info)
                    }
                })
            } else { // 是普通分包，分别获取 app 和目标分包
                // An ordinary subpackage depends on the main package, so the main package is
                // required before the subpackage is attempted.
                val app = getAppPackage()
                if (app == null) {
                    callback.onError(-4, "App package does not exist")
                    return
                }

                // 获取主包
                ensurePackage(app, object : FinCallback<Package> {
                    override fun onSuccess(t: Package?) {
                        // 获取目标分包
                        ensurePackage(pack, object : FinCallback<Package> {
                            override fun onSuccess(t: Package?) {
                                // 目标分包[app, pack]
                                val result = ArrayList<Package>().apply {
                                    add(app)
                                    add(pack)
                                }
                                callback.onSuccess(result)
                            }

                            override fun onError(code: Int, error: String?) {
                                callback.onError(-6, error)
                            }

                            override fun onProgress(status: Int, info: String?) {
                                callback.onProgress(status, info)
                            }

                        })
                    }

                    override fun onError(code: Int, error: String?) {
                        callback.onError(-5, error)
                    }

                    override fun onProgress(status: Int, info: String?) {
                        callback.onProgress(status, info)
                    }
                })
            }
        } else {
            // In file-system mode the page is resolved directly under the storage directory and
            // success carries an empty list, as there are no packages to load.
            val file = File(dir, page)
            // 文件系统模式 判断文件是否存在
            if (file.exists()) {
                callback.onSuccess(emptyList())
                return
            }
            callback.onError(-7, "Page file does not exist")
        }
    }

    /**
     * 1. 判断包文件是否需要下载，需要则下载
     * 2. 解压文件
     */
    private fun ensurePackage(pack: Package, callback: FinCallback<Package>) {
        // Asset-bundled applets are checked first, so they never reach the MD5 or download logic
        // below.
        if (FinAppDataSource.isCurrentLocalAssetsApplet()) {
            loadFromAssets(pack, callback)
            return
        }

        // 从本地加载小程序时，直接解压
        if (FinAppDataSource.isCurrentLocalApplet()) {
            loadLocalPackage(pack, callback)
            return
        }

        // 检测 md5
        val fileMd5 = pack.fileMd5
        val packageFile = getPackageFile(pack)
        val packageFileMd5 = FileUtil2.getMd5(packageFile)
        // Download is skipped only when the file exists, its MD5 is non-blank and equals
        // pack.fileMd5; a missing file, or a package with no fileMd5, always downloads.
        val needDownloadPackage = !(packageFile.exists() && !packageFileMd5.isNullOrBlank() && fileMd5 == packageFileMd5)

        FinAppTrace.d(TAG, "getPackage pack : $pack, needDownloadPackage : $needDownloadPackage")

        if (needDownloadPackage.not()) {
            val packName = pack.name ?: ""
            // Even with a verified archive, extraction is skipped when the extracted files are
            // already present.
            if (isLocalPackage(packName)) {
                callback.onSuccess(pack)
            } else {
                // 解压包文件
                unzipPackage(pack, packageFile, callback)
            }
            return
        }

        // 下载包文件
        val nameOrRoot = pack.name.orDefault(pack.root ?: "")
        // Status 101 marks download start and 102 download done; both carry the package name, or
        // its root when the name is null.
        callback.onProgress(101, nameOrRoot)
        downloader.downloadPackageFromInfo(appInfo, pack, object : FinSimpleCallback<File>() {
            override fun onSuccess(result: File) {
                callback.onProgress(102, nameOrRoot)
                // The file is looked up again at the expected path instead of using the downloaded
                // result, so success depends on the download landing at getPackageFile's location.
                val file = getPackageFile(pack)
                if (file.exists()) {
                    val packName = pack.name ?: ""
                    if (isLocalPackage(packName)) {
                        callback.onSuccess(pack)
                    } else {
                        // 解压包文件
                        unzipPackage(pack, file, callback)
                    }
                } else {
                    callback.onError(-1, "Download subpackage file does not exist")
                }
            }

            override fun onError(code: Int, error: String?) {
                // The downloader's own code and message are replaced by a fixed -2 error.
                callback.onError(-2, "Download subpackage failed")
            }

        })
    }

    private fun loadFromAssets(pack: Package, callback: FinCallback<Package>) {
        val packName = pack.name ?: ""
        // Already extracted packages return at once, without touching the assets.
        if (isLocalPackage(packName)) {
            callback.onSuccess(pack)
            return
        }

        val file = getPackageFile(pack)
        if (!file.exists()) {
            try {
                // The asset is expected as "<package name>.zip" and is copied to the package file
                // path once; later calls reuse the copy.
                val inputStream = activity.assets.open("${pack.name}.zip")
                FileUtil2.writeStreamToFile(inputStream, file.absolutePath)
            } catch (e: Exception) {
                e.printStackTrace()
                callback.onError(-1, e.localizedMessage)
                return
            }
        }

        unzipPackage(pack, file, callback)
    }

    private fun loadLocalPackage(pack: Package, callback: FinCallback<Package>) {
        val packName = pack.name ?: ""
        // As with assets, already extracted packages succeed without any file access.
        if (isLocalPackage(packName)) {
            callback.onSuccess(pack)
            return
        }

        val file = getPackageFile(pack)
        if (!file.exists()) {
            // A package the local applet lacks comes from the host's offline package factory.
            val factory = FinAppDataSource.getFinAppConfig().offlinePackageFactoryClass
                ?.let { AbsOfflinePackageFactory.generateInstance(it) }
            // The factory is consulted only when the archive is missing; its file is unzipped, and
            // its error code and message pass through unchanged.
            if (factory != null) {
                factory.getPackageFile(activity, appInfo, pack, object : FinCallback<File> {
                    override fun onSuccess(result: File) = unzipPackage(pack, result, callback)

                    override fun onError(code: Int, error: String?) = callback.onError(code, error)
                })
                return
            }
        }

        unzipPackage(pack, file, callback)
    }

    private fun unzipPackage(pack: Package, file: File, callback: FinCallback<Package>) {
        // 解压
        callback.onProgress(1, "unzipPackageArchiveFile start")
        // The map pairs the archive's generic config file name with a per-package name, e.g.
        // package "sub1" gives "sub1_subPackageConfig.json", so packages extracted into the same
        // storage directory do not share one config file name.
        unzipPackageArchive(pack, file, getStorageDir(), mapOf(
                Pair("__subPackageConfig.json", pack.getSubPackageConfigJsonFileName())
        ), object : FinCallback<Any> {
            override fun onSuccess(result: Any?) {
                // The generic null result of the archive step is turned into the package itself
                // for callers.
                callback.onSuccess(pack)
            }

            override fun onError(code: Int, error: String?) {
                callback.onError(code, error)
            }

            override fun onProgress(status: Int, info: String?) {
                callback.onProgress(status, info)
            }
        })
    }

    private fun unzipPackageArchive(pack: Package, file: File, outputDir: File, filterNames: Map<String, String>, callback: FinCallback<Any>) {
        val name = pack.name.orDefault(pack.root ?: "")
        // Status 103 marks unzip start and 104, sent just before success, marks unzip done.
        callback.onProgress(103, name)
        val inputPath = file.absolutePath
        val filename = file.name
        val outputPath = outputDir.absolutePath
        val passwd = Md5Util.md5OfString("miniprogram${appInfo.appId}")
        ZipUtils.unzip(
                inputPath,
                outputPath,
                passwd,
                filterNames,
                object : ZipCallback {

                    override fun onStarted() {
                        FinAppTrace.d(TAG, "unzipFile onStarted $filename")
                    }

                    override fun onSuccess() {
                        FinAppTrace.d(TAG, "unzipFile onSuccess $filename")
                        callback.onProgress(104, name)
                        // Failure reasons from the unzip step pass through as message with a fixed
                        // code -1.
                        callback.onSuccess(null) // null 不表示错误，没有合适的值
                    }

                    override fun onFailure(message: String?) {
                        FinAppTrace.d(TAG, "unzipFile onFailure $filename : $message")
                        callback.onError(-1, message)
                    }

                })
    }

    private fun getPackageFile(pack: Package): File {
        val appInfoDir = FinAppFileUtil.getAppInfoDir(activity, appInfo)
        // A blank or null filename falls back to the package name, so name "sub1" gives "sub1.zip"
        // in the app-info directory.
        val filename = pack.filename.takeUnless { it.isNullOrBlank() } ?: "${pack.name}.zip"
        return File(appInfoDir, filename)
    }

    private fun getStorageDir(): File {
        // The storage directory depends on store name, framework version and app id, so each
        // combination extracts into its own directory.
        return FinAppFileUtil.getSourceDir(activity, appInfo.finStoreConfig.storeName, appInfo.frameworkVersion, appInfo.appId)
    }

    /**
     * 记录已加载的分包
     */
    fun onPackageLoaded(packName: String?) {
        if (packName.isNullOrBlank()) {
            return
        }
        // Names are held in a set, so recording the same package twice has no further effect.
        loadedPackageJss.add(packName)
        FinAppTrace.d(TAG, "onPackageLoad $loadedPackageJss")
    }

    /**
     * 记录多个已加载的分包
     */
    fun onPackagesLoaded(packNames: List<String>?) {
        if (packNames.isNullOrEmpty()) {
            return
        }
        loadedPackageJss.addAll(packNames)
        FinAppTrace.d(TAG, "onPackageLoad $loadedPackageJss")
    }

    /**
     * 分包是否已经加载完成
     */
    fun isPackageLoaded(page: String?): Boolean {
        if (page.isNullOrBlank()) {
            return false
        }
        // This is an exact match against recorded names; the argument is not mapped through
        // findPackageByPage first.
        return loadedPackageJss.contains(page)
    }

    /**
     * 预加载其他分包
     */
    fun preDownloadSubpackages(page: String?) {
        FinAppTrace.d(TAG, "checkPreDownloadSubpackages $page")
        if (!hasPackages) {
            return
        }

        // Nothing is preloaded unless the app config has a preload rule for this page that lists
        // at least one package.
        val preloadRuleItem = appConfig.getPreloadRuleItem(page)
        FinAppTrace.d(TAG, "checkPreDownloadSubpackages preloadRuleItem : $preloadRuleItem")
        if (preloadRuleItem == null) {
            return
        }
        val preDownloadPathList = preloadRuleItem.packages
        if (preDownloadPathList.isNullOrEmpty()) {
            return
        }

        // PackageName to Package
        val preDownloadPackages = ArrayList<Package>()
        // Each listed entry may be a package name or root; entries that match neither are dropped
        // silently.
        for (pkgName in preDownloadPathList) {
            val packByName = findPackageByName(pkgName)
            if (packByName != null) {
                preDownloadPackages.add(packByName)
            }
        }
        FinAppTrace.d(TAG, "checkPreDownloadSubpackages preDownloadPackages : $preDownloadPackages")

        val size = preDownloadPackages.size
        // empty
        if (size < 1) {
            return
        }

        fun notifyMessage(msg: String) {
            activity.runOnUiThread {
                activity.subscribeHandler("onPreloadSubpackages", JSONObject()
                        .put("msg", msg).toString(), 0, null
                )
            }
        }

        // The page is first told which packages are about to be preloaded, before the network
        // check can cancel it.
        notifyMessage(preDownloadPackages.joinToString { it.name ?: (it.root ?: "") })

        // 只能在 WiFi 下加载
        if (preloadRuleItem.network == "wifi") {
            val connected = CommonUtils.isWifiConnected(activity)
            if (!connected) {
                FinAppTrace.d(TAG, "checkPreDownloadSubpackages current network is not WiFi")
                notifyMessage("fail: network type does not match, '4g' !== 'wifi'")
                return
            }
        }

        val successes = mutableListOf<String>()
        val fails = mutableListOf<String>()

        // Collects one result per package and sends a single summary once all size packages have
        // reported; e.g. three packages with two successes give "a, b success; c fail".
        fun onItemResult(packName: String, isSuccess: Boolean) {
            if (isSuccess) {
                successes.add(packName)
            } else {
                fails.add(packName)
            }

            if (successes.size + fails.size < size) {
                return
            }

            if (successes.isEmpty()) {
                notifyMessage("${fails.joinToString()} fail")
            } else if (fails.isEmpty()) {
                notifyMessage("${successes.joinToString()} success")
            } else {
                notifyMessage("${successes.joinToString()} success; ${fails.joinToString()} fail")
            }
        }

        // ensure preDownloadPackages
        for (pack in preDownloadPackages) {
            val packName = pack.name ?: (pack.root ?: "")
            ensurePackage(pack, object : FinCallback<Package> {
                override fun onSuccess(result: Package?) {
                    onItemResult(packName, true)
                }

                override fun onError(code: Int, error: String?) {
                    onItemResult(packName, false)
                }

                // Progress from preloading is ignored, so it produces no loader events.
                override fun onProgress(status: Int, info: String?) {
                }
            })
        }
    }

    private fun reportSubPackageEvent(status: Int, info: String?) {
        // Maps the package progress statuses to loader events; any other status is ignored.
        when (status) {
            101 -> {
                AppletComponents.FinAppletLoaderHelper.reportEvent(container.finAppletLoader, "download_sub_package_start", info ?: "", needFilter = true)
            }
            102 -> {
                AppletComponents.FinAppletLoaderHelper.reportEvent(container.finAppletLoader, "download_sub_package_done", info ?: "", needFilter = true)
            }
            103 -> {
                AppletComponents.FinAppletLoaderHelper.reportEvent(container.finAppletLoader, "unzip_sub_package_start", info ?: "", needFilter = true)
            }
            104 -> {
                AppletComponents.FinAppletLoaderHelper.reportEvent(container.finAppletLoader, "unzip_sub_package_done", info ?: "", needFilter = true)
            }
        }
    }

    private fun findPackageByName(name: String?): Package? {
        if (name.isNullOrBlank()) {
            return null
        }
        // A package matches when either its name or its root equals the given string.
        return packageList?.find { it.name == name || it.root == name }
    }

    /**
     * Ensures each package is extracted from the bundled assets and calls onResult once all have
     * finished; an empty list reports at once.
     */
    fun checkLocalAssets(pkgList: List<Package>, onResult: (Boolean) -> Unit) {
        val size = pkgList.size
        var count = 0
        if (size == 0) {
            onResult(true)
            return
        }

        // Errors also count as done, so onResult receives true even when some packages failed.
        fun onOneDone() {
            count++
            if (count == size) {
                onResult(true)
            }
        }

        for (pack in pkgList) {
            loadFromAssets(pack, object : FinCallback<Package> {
                override fun onSuccess(result: Package?) {
                    FinAppTrace.d(TAG, "getLocalAssetsPackage onSuccess $result")
                    onOneDone()
                }

                override fun onError(code: Int, error: String?) {
                    FinAppTrace.e(TAG, "getLocalAssetsPackage onError $code, $error")
                    onOneDone()
                }

                override fun onProgress(status: Int, info: String?) {
                    FinAppTrace.d(TAG, "getLocalAssetsPackage onProgress $status, $info")
                }
            })
        }
    }

    companion object {
        private const val TAG = "PackageManager"
        /**
         * Reserved name that marks the main package in the package list.
         */
        private const val APP_PACKAGE_NAME = "__APP__"

        /**
         * Builds the per-package config file name used as the target in unzipPackage's filter map.
         */
        fun Package.getSubPackageConfigJsonFileName(): String {
            return "${this.name}_subPackageConfig.json"
        }
    }

}
