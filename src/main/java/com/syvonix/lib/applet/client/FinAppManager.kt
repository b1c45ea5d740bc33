/*
 * Each startApp, startApplet and QR-code overload resolves to startRemote. startRemote matches a
 * store config, builds a FinAppInfo and hands it to launch, which picks an activity slot and sends
 * the config, the info and this session's id as intent extras. Local and asset starts skip
 * startRemote and use a placeholder store config with only a store name. The path, usage and info
 * queries read the file-backed applet stores, and the applet's store name and framework version
 * decide its folders. Search and WeChat QR parsing go to the store API, with storeCallback turning
 * HTTP responses into FinCallback results.
 */
package com.syvonix.lib.applet.client

import android.app.Activity
import android.app.Application
import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.appstore.api.StoreApiHolder
import com.syvonix.lib.applet.filestore.FileStoreManager
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.db.entity.UsedApplet
import com.syvonix.lib.applet.gray.GrayVersionManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.FinAppProcessPool
import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.main.QrCodeInfoDecryptor
import com.syvonix.lib.applet.model.StartAppletDecryptInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.store.FinStore
import com.syvonix.lib.applet.report.CommonReporter
import com.syvonix.lib.applet.report.PrivateReporter
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.api.request.IAppStarter
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.syvonix.lib.applet.utils.FinAppFileUtil
import com.syvonix.lib.applet.utils.Md5Util
import com.syvonix.lib.applet.utils.Md5Utils
import com.syvonix.lib.applet.utils.ZipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.io.File
import java.util.UUID

/**
 * Starts applets in their own activity slot (FinAppHomeActivity$AppHomeN) from the host process,
 * and answers the host's questions about stored and used applets. Created by FinAppClient.init.
 */
internal class FinAppManager(
    private val application: Application,
    private val finAppConfig: FinAppConfig
) : IAppStarter {

    /**
     * Opened on the first path, usage or info query, not when the manager is built.
     */
    private val storeManager by lazy { FileStoreManager(application) }

    /**
     * This host process's session: an applet whose process outlives it sees another id from
     * getSessionId than the one it was started with.
     */
    val sessionId: String = UUID.randomUUID().toString()

    /**
     * Built only the first time a decryption request or QR code is handled.
     */
    private val qrCodeInfoDecryptor by lazy { QrCodeInfoDecryptor(finAppConfig) }

    /**
     * Does nothing per store when finStoreConfigs is null. For each config, one FinStore is built
     * and shared by the licence refresh and both reporters.
     */
    fun init() {
        FinAppProcessPool.syncFinAppProcesses(application)
        // Each store fetches its licence config and reports to its own server: the applet events
        // the recorder takes, and the device's common info.
        finAppConfig.finStoreConfigs?.forEach {
            val finStore = FinStore(application, it)
            finStore.getLicenseProvider().refreshLicenseConfig()
            PrivateReporter(application, finAppConfig, finStore).register()
            CommonReporter(application, finAppConfig, finStore).reportIfChanged()
        }
    }

    /**
     * A null or blank server picks the first config. Otherwise one trailing slash is removed and
     * the result must equal a config's apiServer exactly, so a config whose own apiServer ends in
     * "/" can never match.
     */
    private fun storeConfigOf(apiServer: String?): FinStoreConfig? {
        val configs = finAppConfig.finStoreConfigs ?: return null
        if (apiServer.isNullOrBlank()) {
            return configs.firstOrNull()
        }
        val server = apiServer.removeSuffix("/")
        return configs.firstOrNull { it.apiServer == server }
    }

    /**
     * Only the store name changes between local and asset starts; every other field is fixed.
     */
    private fun localStoreConfig(storeName: String): FinStoreConfig =
        FinStoreConfig("", "", storeName, "", "", "", "MD5")

    /**
     * Builds the launch intent for the applet's activity slot and starts it: the slot already
     * running this applet (the class of its recorded "class@hash" name), else the next free one.
     */
    private fun launch(
        context: Context,
        appInfo: FinAppInfo,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>?,
        extras: (Intent) -> Unit = {}
    ) {
        val appId = appInfo.appId
        // A start time already set by the caller is kept; only 0 counts as unset.
        if (appInfo.startTime == 0L) {
            appInfo.startTime = System.currentTimeMillis()
        }
        // A running applet keeps its slot. For example, a recorded name "…AppHome2@5f3c" gives the
        // class "…AppHome2". Otherwise the pool picks the next slot, given maxRunningApplet.
        val activityName = FinAppProcessPool.getFinAppProcess(appId)?.activityName?.substringBefore('@')
            ?: FinAppProcessPool.getNextAppHomeActivityName(finAppConfig.maxRunningApplet)
        // The config is turned into a JSON tree, so customScheme is added to the extra only and
        // finAppConfig is left unchanged.
        val configJson = gSon.toJsonTree(finAppConfig).asJsonObject
        if (customScheme != null) {
            configJson.add("customScheme", JsonArray().apply { customScheme.forEach { add(it) } })
        }
        val intent = Intent().setClassName(context, activityName)
            .putExtra(FinAppBaseActivity.EXTRA_FIN_APP_CONFIG, configJson.toString())
            .putExtra(FinAppBaseActivity.EXTRA_FIN_APP_INFO, gSon.toJson(appInfo))
            .putExtra("isSingleTask", isSingleTask)
            .putExtra(FinAppBaseActivity.EXTRA_SESSION_ID, sessionId)
        // Runs after the standard extras, so a caller's block can add keys and would overwrite any
        // key it repeats.
        extras(intent)
        // startActivity from a non-Activity context, such as the Application used by
        // restartApplet, needs FLAG_ACTIVITY_NEW_TASK.
        if (context !is Activity) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
            context.startActivity(intent)
            // The current app id is recorded only once startActivity returns without an exception.
            // onSuccess means the intent was handed over, not that the applet has loaded.
            FinAppProcessPool.setCurrentAppId(appId)
            callback?.onSuccess(null)
        } catch (e: Exception) {
            // Any exception from startActivity, such as a missing activity class, is logged and
            // reported with code -1 and its message.
            FinAppTrace.e(TAG, e)
            callback?.onError(-1, e.message)
        }
    }

    /** Starts the applet's slot again with the info its process sends, and this session's id. */
    fun restartApplet(appInfo: FinAppInfo) = launch(application, appInfo, false, null, null)

    /**
     * The shared end point of every remote start; isFromManager and codeId are set only by
     * startDecrypted.
     */
    private fun startRemote(
        context: Context,
        apiServer: String?,
        appId: String,
        sequence: Int?,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        mopQrCodeSign: String?,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>?,
        isFromManager: Boolean = false,
        codeId: String? = null
    ) {
        val storeConfig = storeConfigOf(apiServer)
        // Reported before any FinAppInfo is built, so no activity starts for an unknown server.
        if (storeConfig == null) {
            callback?.onError(-1, "No store configured for $apiServer")
            return
        }
        val appInfo = FinAppInfo().apply {
            this.appId = appId
            this.codeId = codeId
            this.appType = appType
            // A null sequence leaves FinAppInfo's own default in place.
            if (sequence != null) this.sequence = sequence
            this.startParams = startParams
            this.fromAppId = fromAppId
            this.finStoreConfig = storeConfig
            this.isFromManager = isFromManager
            // Gray-release version configs are looked up per appId on every start.
            this.grayAppletVersionConfigs = GrayVersionManager.getGrayVersionConfigs(appId)
        }
        launch(context, appInfo, isSingleTask, customScheme, callback) { intent ->
            if (mopQrCodeSign != null) intent.putExtra("mopQrCodeSign", mopQrCodeSign)
        }
    }

    /**
     * Each overload fills what it lacks with null, type "release" and isSingleTask false, and then
     * calls startRemote.
     */
    fun startApp(context: Context, appId: String) {
        startRemote(context, null, appId, null, "release", null, null, null, false, null, null)
    }

    fun startApp(context: Context, appId: String, sequence: Int?, startParams: FinAppInfo.StartParams?) {
        startRemote(context, null, appId, sequence, "release", startParams, null, null, false, null, null)
    }

    fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int?,
        startParams: FinAppInfo.StartParams?
    ) {
        startRemote(context, apiServer, appId, sequence, "release", startParams, null, null, false, null, null)
    }

    override fun startApp(context: Context, appId: String, sequence: Int?, callback: FinCallback<*>?) {
        startRemote(context, null, appId, sequence, "release", null, null, null, false, null, callback)
    }

    override fun startApp(
        context: Context,
        appId: String,
        sequence: Int?,
        startParams: Map<String, String>?,
        callback: FinCallback<*>?
    ) {
        // Only the keys "path", "query" and "scene" are read. A missing key gives a null field,
        // and a null map gives null start params.
        val params = startParams?.let {
            FinAppInfo.StartParams(it["path"], it["query"], it["scene"])
        }
        startRemote(context, null, appId, sequence, "release", params, null, null, false, null, callback)
    }

    override fun startApp(
        context: Context,
        appId: String,
        sequence: Int?,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    ) {
        startRemote(context, null, appId, sequence, "release", startParams, fromAppId, null, isSingleTask, null, callback)
    }

    override fun startApp(
        context: Context,
        appId: String,
        sequence: Int?,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>?
    ) {
        startRemote(context, null, appId, sequence, "release", startParams, fromAppId, null, isSingleTask, customScheme, callback)
    }

    override fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int?,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    ) {
        startRemote(context, apiServer, appId, sequence, "release", startParams, fromAppId, null, isSingleTask, null, callback)
    }

    override fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int?,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>?
    ) {
        startRemote(context, apiServer, appId, sequence, "release", startParams, fromAppId, null, isSingleTask, customScheme, callback)
    }

    override fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int?,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        mopQrCodeSign: String?,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    ) {
        startRemote(context, apiServer, appId, sequence, appType, startParams, fromAppId, mopQrCodeSign, isSingleTask, null, callback)
    }

    override fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int?,
        appType: String,
        startParams: FinAppInfo.StartParams?,
        fromAppId: String?,
        mopQrCodeSign: String?,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>?
    ) {
        startRemote(context, apiServer, appId, sequence, appType, startParams, fromAppId, mopQrCodeSign, isSingleTask, customScheme, callback)
    }

    /**
     * A blank appId fails before any store lookup. A missing type becomes "release", and the start
     * counts as from the manager when either the caller or the decrypted info says so.
     */
    private fun startDecrypted(
        context: Context,
        info: StartAppletDecryptInfo,
        isFromManager: Boolean,
        fromAppId: String?,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>?
    ) {
        val appId = info.appId
        if (appId.isNullOrBlank()) {
            callback?.onError(-1, "appId is empty")
            return
        }
        startRemote(
            context, info.apiServer, appId, info.sequence, info.type ?: "release", info.getStartParams(),
            fromAppId, info.mopQrCodeSign, isSingleTask, customScheme, callback,
            isFromManager || info.isFromManager, info.codeId
        )
    }

    override fun startApplet(
        context: Context,
        startAppletDecryptRequest: StartAppletDecryptRequest,
        isFromManager: Boolean,
        fromAppId: String?,
        targetAppId: String,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    ) {
        startApplet(context, startAppletDecryptRequest, isFromManager, fromAppId, targetAppId, isSingleTask, null, callback)
    }

    override fun startApplet(
        context: Context,
        startAppletDecryptRequest: StartAppletDecryptRequest,
        isFromManager: Boolean,
        fromAppId: String?,
        targetAppId: String,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>?
    ) {
        // A null info is reported with the string resource named by errorRes, or a null message
        // when there is no resource id.
        val (errorRes, info) = qrCodeInfoDecryptor.decryptInfo(startAppletDecryptRequest)
        if (info == null) {
            callback?.onError(-1, errorRes?.let { context.getString(it) })
            return
        }
        startDecrypted(context, info, isFromManager, fromAppId, isSingleTask, customScheme, callback)
    }

    fun startAppletByQrcode(context: Context, qrCode: String, callback: FinCallback<String>?) {
        startAppletByQrcode(context, qrCode, false, null, callback)
    }

    override fun startAppletByQrcode(
        context: Context,
        qrCode: String,
        isSingleTask: Boolean,
        callback: FinCallback<String>?
    ) {
        startAppletByQrcode(context, qrCode, isSingleTask, null, callback)
    }

    override fun startAppletByQrcode(
        context: Context,
        qrCode: String,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<String>?
    ) {
        // Decryption is asynchronous. Its error code and message are passed on unchanged, and a
        // decrypted QR code starts as not from the manager and with no fromAppId.
        qrCodeInfoDecryptor.decryptQrCode(context, finAppConfig, qrCode, object : FinSimpleCallback<StartAppletDecryptInfo>() {
            override fun onSuccess(result: StartAppletDecryptInfo) {
                startDecrypted(context, result, false, null, isSingleTask, customScheme, callback)
            }

            override fun onError(code: Int, error: String?) {
                callback?.onError(code, error)
            }
        })
    }

    override fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        startParams: FinAppInfo.StartParams?,
        offlineLibraryPath: String,
        offlineAppletPath: String,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    ) {
        startApp(context, apiServer, appId, startParams, offlineLibraryPath, offlineAppletPath, isSingleTask, null, callback)
    }

    override fun startApp(
        context: Context,
        apiServer: String,
        appId: String,
        startParams: FinAppInfo.StartParams?,
        offlineLibraryPath: String,
        offlineAppletPath: String,
        isSingleTask: Boolean,
        customScheme: Array<String>?,
        callback: FinCallback<*>?
    ) {
        // Whether or not the offline framework and applet unzip, the applet starts; the store
        // server gives what is missing.
        val start = {
            startRemote(context, apiServer, appId, null, "release", startParams, null, null, isSingleTask, customScheme, callback)
        }
        // The framework version that preloadFramework returns picks the folder that preloadApplet
        // unzips into. start is called from whichever callback ends the chain, so a framework
        // failure skips the applet unzip altogether.
        preloadFramework(context, apiServer, offlineLibraryPath, object : FinSimpleCallback<String>() {
            override fun onSuccess(result: String) {
                preloadApplet(context, apiServer, appId, result, offlineAppletPath, object : FinSimpleCallback<String>() {
                    override fun onSuccess(result: String) = start()
                    override fun onError(code: Int, error: String?) = start()
                })
            }

            override fun onError(code: Int, error: String?) = start()
        })
    }

    /**
     * Unzips an offline framework archive named "framework-<version>.zip" into the store's
     * framework folder for that version; the version is handed to the callback.
     */
    fun preloadFramework(context: Context, apiServer: String, frameworkPath: String, callback: FinCallback<String>) {
        // Fails with -1 when the server matches no store or the path is not an existing regular
        // file.
        val storeConfig = storeConfigOf(apiServer)
        val file = File(frameworkPath)
        if (storeConfig == null || !file.isFile) {
            callback.onError(-1, "framework not found: $frameworkPath")
            return
        }
        // Only the exact prefix and suffix are removed. For example, "framework-abc.zip" gives
        // "abc", while "fw.zip" gives "fw".
        val version = file.name.removeSuffix(".zip").removePrefix("framework-")
        val dir = FinAppFileUtil.getFrameworkDir(context, storeConfig.storeName, version)
        // The archive password is derived from the version, so an archive renamed to another
        // version will not open.
        ZipUtils.unzip(file.absolutePath, dir.absolutePath, Md5Util.md5OfString("miniprogram$version"), null,
            unzipCallback(callback, version))
    }

    /**
     * Unzips an offline applet archive into the applet's source folder for the framework version.
     */
    fun preloadApplet(
        context: Context,
        apiServer: String,
        appId: String,
        frameworkVersion: String,
        appletPath: String,
        callback: FinCallback<String>
    ) {
        val storeConfig = storeConfigOf(apiServer)
        val file = File(appletPath)
        if (storeConfig == null || !file.isFile) {
            callback.onError(-1, "applet not found: $appletPath")
            return
        }
        // The folder depends on the framework version as well as the appId, so the same applet
        // unzips to a different place for each framework.
        val dir = FinAppFileUtil.getSourceDir(context, storeConfig.storeName, frameworkVersion, appId)
        // The password is derived from the appId, and on success the callback gets the folder
        // path, not the version.
        ZipUtils.unzip(file.absolutePath, dir.absolutePath, Md5Util.md5OfString("miniprogram$appId"), null,
            unzipCallback(callback, dir.absolutePath))
    }

    /**
     * Start events are ignored, and any unzip failure is reported with code -1 and the unzip error
     * text.
     */
    private fun unzipCallback(callback: FinCallback<String>, result: String) = object : ZipCallback {
        override fun onStarted() {
        }

        override fun onSuccess() {
            callback.onSuccess(result)
        }

        override fun onFailure(error: String?) {
            callback.onError(-1, error)
        }
    }

    override fun startLocalApplet(
        context: Context,
        appInfo: FinAppInfo,
        appRuntimeDomain: AppRuntimeDomain?,
        packages: List<Package>?,
        frameworkPath: String,
        frameworkUseCache: Boolean,
        appApiWhiteList: List<String>?,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    ) {
        // Starts without an applet archive path, password or cache flag.
        startLocalApplet(context, appInfo, appRuntimeDomain, packages, frameworkPath, frameworkUseCache,
            null, null, null, appApiWhiteList, isSingleTask, callback)
    }

    fun startLocalApplet(
        context: Context,
        appInfo: FinAppInfo,
        appRuntimeDomain: AppRuntimeDomain?,
        packages: List<Package>?,
        frameworkPath: String,
        frameworkUseCache: Boolean,
        appletPath: String?,
        appletPassword: String?,
        appletUseCache: Boolean?
    ) {
        // Starts with no API whitelist, not as a single task and with no callback.
        startLocalApplet(context, appInfo, appRuntimeDomain, packages, frameworkPath, frameworkUseCache,
            appletPath, appletPassword, appletUseCache, null, false, null)
    }

    override fun startLocalApplet(
        context: Context,
        appInfo: FinAppInfo,
        appRuntimeDomain: AppRuntimeDomain?,
        packages: List<Package>?,
        frameworkPath: String,
        frameworkUseCache: Boolean,
        appletPath: String?,
        appletPassword: String?,
        appletUseCache: Boolean?,
        appApiWhiteList: List<String>?,
        isSingleTask: Boolean,
        callback: FinCallback<*>?
    ) {
        // Whatever store config appInfo carried is replaced by the local placeholder. packages is
        // replaced only when a list is given.
        appInfo.finStoreConfig = localStoreConfig(FinStoreConfig.LOCAL_FIN_STORE_NAME)
        if (packages != null) appInfo.packages = packages
        // customScheme comes from appInfo, not from a parameter.
        launch(context, appInfo, isSingleTask, appInfo.customScheme, callback) { intent ->
            intent.putExtra("frameworkPath", frameworkPath)
            intent.putExtra("frameworkUseCache", frameworkUseCache)
            // Optional extras are added only when non-null, so the receiving activity sees a
            // missing key rather than a null value.
            appletPath?.let { intent.putExtra("appletPath", it) }
            appletPassword?.let { intent.putExtra("appletPassword", it) }
            appletUseCache?.let { intent.putExtra("appletUseCache", it) }
            appRuntimeDomain?.let { intent.putExtra("appRuntimeDomain", gSon.toJson(it)) }
            appApiWhiteList?.let {
                // putStringArrayListExtra needs an ArrayList, so the list is copied.
                intent.putStringArrayListExtra("finAppExtensionWhiteList", ArrayList(it))
            }
        }
    }

    fun startAppletInAssets(context: Context, appInfo: FinAppInfo) {
        // The same as a local start, but with the assets store name and no extras, callback or
        // single-task mode.
        appInfo.finStoreConfig = localStoreConfig(FinStoreConfig.LOCAL_ASSETS_FIN_STORE_NAME)
        launch(context, appInfo, false, null, null)
    }

    /**
     * The store name and framework version of an applet: from its running process, else from
     * the applet stored for it.
     */
    private fun locate(appId: String): Pair<String, String>? {
        // A running process wins over the stored applet, since it reports the store and framework
        // it actually uses.
        FinAppProcessPool.getFinAppProcess(appId)?.let {
            return it.finStoreName to it.frameworkVersion
        }
        val applet = storeManager.appletStore.getApplet(appId) ?: return null
        val apiUrl = applet.apiUrl ?: return null
        val version = applet.frameworkVersion ?: return null
        // The store name is the MD5 of the applet's API URL without one trailing slash. A missing
        // applet, URL or framework version gives null, so every path getter below returns null.
        return Md5Utils.md5(apiUrl.removeSuffix("/")) to version
    }

    fun getAppletSourcePath(context: Context, appId: String): String? {
        val (storeName, version) = locate(appId) ?: return null
        return FinAppFileUtil.getSourceDir(context, storeName, version, appId).absolutePath
    }

    fun getAppletTempPath(context: Context, appId: String): String? {
        val (storeName, version) = locate(appId) ?: return null
        return FinAppFileUtil.getTempDir(context, storeName, version, appId).absolutePath
    }

    fun getAppletUserDataPath(context: Context, appId: String): String? {
        val (storeName, version) = locate(appId) ?: return null
        return FinAppFileUtil.getUserDataDir(context, storeName, version, appId).absolutePath
    }

    /**
     * Maps a "finfile://" path to the applet's temp folder ("finfile://usr/..." to its user-data
     * folder); any other path is taken as relative to its source folder.
     */
    fun getFinFileAbsolutePath(context: Context, appId: String, filePath: String): String? {
        return when {
            filePath.startsWith("finfile://usr/") ->
                getAppletUserDataPath(context, appId)?.let { File(it, filePath.removePrefix("finfile://usr/")).absolutePath }
            filePath.startsWith("finfile://") ->
                getAppletTempPath(context, appId)?.let { File(it, filePath.removePrefix("finfile://")).absolutePath }
            else -> getAppletSourcePath(context, appId)?.let { File(it, filePath).absolutePath }
        }
    }

    /**
     * Empties the applet store, then calls deleteDefault on the used-applet store.
     */
    fun clearApplets() {
        storeManager.appletStore.clear()
        storeManager.usedAppletStore.deleteDefault()
    }

    /**
     * Null when the applet is not stored. A blank apiUrl maps to the first store config, and an
     * unmatched one leaves finStoreConfig null.
     */
    fun getAppInfo(appId: String): FinAppInfo? {
        val applet = storeManager.appletStore.getApplet(appId) ?: return null
        return FinAppInfo().apply {
            this.appId = applet.id
            codeId = applet.codeId
            appTitle = applet.name
            appType = applet.appletType
            appAvatar = applet.icon
            appDescription = applet.description
            appThumbnail = applet.thumbnail
            appVersion = applet.version
            appVersionDescription = applet.versionDescription
            sequence = applet.sequence
            isGrayVersion = applet.inGrayRelease
            groupId = applet.groupId
            groupName = applet.groupName
            userId = applet.developer
            developerStatus = applet.developerStatus
            frameworkVersion = applet.frameworkVersion
            url = applet.url
            md5 = applet.fileMd5
            packages = applet.packages
            createdBy = applet.createdBy
            createdTime = applet.createdTime
            finStoreConfig = storeConfigOf(applet.apiUrl)
        }
    }

    /**
     * Re-read on every access. Newest use comes first, and usage records whose applet is no longer
     * stored are dropped.
     */
    val usedApplets: List<FinApplet>
        get() = storeManager.usedAppletStore.loadAll().orEmpty()
            .sortedByDescending { it.timeLastUsed }
            .mapNotNull { storeManager.appletStore.getApplet(it.id) }

    fun getUsedApplet(appId: String): FinApplet? =
        if (isUsedApplet(appId)) storeManager.appletStore.getApplet(appId) else null

    /**
     * Loads all usage records and scans them for the id.
     */
    fun isUsedApplet(appId: String): Boolean =
        storeManager.usedAppletStore.loadAll().orEmpty().any { it.id == appId }

    /**
     * Marks a stored applet used now, as its process reports on each start; getUsedApplets lists
     * the most recent first.
     */
    fun recordUsage(appId: String) {
        // An applet that is not stored records no usage at all.
        val applet = storeManager.appletStore.getApplet(appId) ?: return
        applet.timeLastUsed = System.currentTimeMillis()
        // The applet is saved first, and the usage record then copies the same time and count,
        // tagged with the config's userId.
        applet.numberUsed++
        storeManager.appletStore.saveApplet(applet)
        storeManager.usedAppletStore.upsert(
            UsedApplet(appId, applet.timeLastUsed, applet.numberUsed, finAppConfig.userId))
    }

    fun removeUsedApplet(appId: String) {
        // Removes only the usage record; the stored applet and its files remain.
        storeManager.usedAppletStore.removeById(appId)
    }

    fun searchApplets(searchAppletRequest: SearchAppletRequest, callback: FinCallback<SearchAppletResponse>) {
        // A null or blank apiServer uses the first store config, following storeConfigOf.
        val storeConfig = storeConfigOf(searchAppletRequest.apiServer)
        if (storeConfig == null) {
            callback.onError(-1, "No store configured for ${searchAppletRequest.apiServer}")
            return
        }
        // The store config goes to the API as a JSON string. The call is asynchronous and answers
        // through storeCallback.
        StoreApiHolder.storeApi.searchApplets(gSon.toJson(storeConfig), searchAppletRequest.text)
            .enqueue(storeCallback(callback))
    }

    fun parseAppletInfoFromWXQrCode(qrCode: String, apiServer: String, callback: FinCallback<ParsedAppletInfo>) {
        val storeConfig = storeConfigOf(apiServer)
        if (storeConfig == null) {
            callback.onError(-1, "No store configured for $apiServer")
            return
        }
        StoreApiHolder.storeApi.parseAppletInfoFromWXQrCode(gSon.toJson(storeConfig), qrCode)
            .enqueue(storeCallback(callback))
    }

    /**
     * Success needs both a 2xx status and non-null data, so a 200 response with null data goes to
     * onError with code 200 and the HTTP message. Otherwise the error body's non-blank error text
     * wins over the HTTP message, and a transport failure uses code -1.
     */
    private fun <T> storeCallback(callback: FinCallback<T>) = object : Callback<ApiResponse<T>> {
        override fun onResponse(call: Call<ApiResponse<T>>, response: Response<ApiResponse<T>>) {
            val data = response.body()?.data
            if (response.isSuccessful && data != null) {
                callback.onSuccess(data)
            } else {
                val error = com.syvonix.lib.applet.rest.model.getResponseError(response.errorBody()?.string())
                callback.onError(response.code(), error?.error?.takeIf { it.isNotBlank() } ?: response.message())
            }
        }

        override fun onFailure(call: Call<ApiResponse<T>>, t: Throwable) {
            callback.onError(-1, t.message)
        }
    }

    companion object {
        /**
         * The log tag used by launch when startActivity throws.
         */
        private const val TAG = "FinAppManager"
    }
}
