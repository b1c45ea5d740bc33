/*
 * Base launch state for an applet host activity that bundles lazily built loaders, framework
 * managers and file stores with the helpers a launch needs. The restart and exit helpers go
 * through runWithAppInfo, which stores the app info on the container, posts a header, task and
 * navigation refresh to the main thread and then runs the caller's action. For domain
 * certificates, fetchDomainCrts sends digests of the stored certificates to the store API, decodes
 * the encrypted reply and upserts or removes entries in the per-organ store. It then calls
 * syncDomainCrts, which decodes every stored certificate and pushes the list to the container;
 * clearDomainCrts empties the store and pushes again. loadSubPackage chooses which packages to
 * download for the start page.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.finochat.sdkcore.client.FinoChatSDKCoreClient
import com.syvonix.lib.applet.appstore.api.StoreApiHolder
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.filestore.FileStoreManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.main.state.AbsFinAppletState
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.framework.FrameworkManager
import com.syvonix.lib.applet.framework.FrameworkManagerSync
import com.syvonix.lib.applet.ext.screen.toPath
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.DomainCrtListResp
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.ValidateDomainCrtValue
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.download.AppletInfoLoader
import com.syvonix.lib.applet.download.FinAppDownloader
import com.syvonix.lib.applet.utils.Md5Util

import java.io.File

abstract class AppletLauncher(
    activity: FinAppHomeActivity,
    val appInfo: FinAppInfo,
    val finAppletEventCallback: FinAppletEventCallback
) : AbsFinAppletState(activity) {

    companion object {
    }

    /**
     * Lazy, so activity.application is first read when a member below needs it.
     */
    private val application by lazy {
        activity.application
    }

    /**
     * Built once per launcher on first access, from the same application and config objects as the
     * two framework managers below.
     */
    internal val finAppInfoManager by lazy {
        AppletInfoLoader(application, finAppConfig, finStoreConfig)
    }

    internal val frameworkManager by lazy {
        FrameworkManager(application, finAppConfig, finStoreConfig, finAppletEventCallback)
    }

    internal val frameworkManagerSync by lazy {
        FrameworkManagerSync(application, finAppConfig, finStoreConfig, finAppletEventCallback)
    }

    internal val storeManager: FileStoreManager by lazy {
        FileStoreManager(activity.application)
    }

    internal val appletStore by lazy {
        storeManager.appletStore
    }

    /**
     * A getter, not a cached value: each access reads the container's current loader, so it
     * reflects whatever loader the container holds at that moment.
     */
    internal val downloader: FinAppDownloader
        get() = activity.finAppletContainer.finAppletLoader.downloader

    /**
     * 缓存小程序信息
     */
    internal fun cacheApplet(applet: FinApplet) {
        // Only applets whose appletType is exactly "release" are cached; any other value returns
        // before the store is touched.
        if (applet.appletType != "release") {
            return
        }
        appletStore.saveApplet(applet)
        storeManager.appletStore.saveApplet(applet)
    }

    /**
     * 裁剪版本信息
     */
    internal fun loadApplet(applet: FinApplet?) {
        // Forwards the possibly null applet straight to the downloader, which does the archive
        // pruning.
        downloader.removeOldArchives(applet)
    }

    /**
     * 重启小程序
     */
    internal fun restartApplet(finAppInfo: FinAppInfo) {
        // Like exitApplet but without setActive(false), so the components stay active after the
        // info result is delivered.
        runWithAppInfo(finAppInfo) {
            components.onAppletInfoResult(false, false)
        }
    }

    /**
     * 展示小程序错误
     */
    open fun showError(title: String, message: String) {
        components.showError(false, title, message)
    }

    /**
     * 展示小程序启动错误的弹窗
     */
    internal fun showErrorDialog(title: String, message: String) {
        components.showErrorDialog(false, title, message)
    }

    /**
     * 退出小程序
     */
    internal fun exitApplet(finAppInfo: FinAppInfo) {
        // The info result is delivered before the components are deactivated, inside the action
        // that runWithAppInfo runs after posting the UI refresh.
        runWithAppInfo(finAppInfo) {
            components.onAppletInfoResult(false, false)
            components.setActive(false)
        }
    }

    /**
     * Updates the container's app info without the header and navigation refresh that
     * runWithAppInfo posts.
     */
    open fun finishLaunch(finAppInfo: FinAppInfo) {
        finAppletContainer.updateFinAppInfo(finAppInfo)
        components.setActive(false)
    }

    /**
     * 将 ui 操作放到主线程中处理, 然后执行 action
     */
    fun runWithAppInfo(finAppInfo: FinAppInfo, action: () -> Unit) {
        // Updates app info on the caller's thread before the UI work. The action runs right after
        // posting, so off the UI thread it may run before the UI refresh has happened.
        finAppletContainer.updateFinAppInfo(finAppInfo)

        activity.runOnUiThread {
            finAppletContainer.showCurrentPageHeader()
            finAppletContainer.updateTaskDescription()
            navigationBar.updateButtonVisibility(
                false,
                !finAppletContainer.isHideTransitionCloseButton()
            )
        }
        action.invoke()
    }

    /**
     * 更新小程序id
     */
    internal fun updateAppletId(codeId: String, appId: String) {
        // Failures in the remote call are printed and swallowed, so the caller never sees them;
        // the lambda returns null as its result.
        activity.invokeAidlServerApi("updateAppletId") {
            try {
                it.updateAppletId(codeId, appId)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    /**
     * 记录异常
     */
    fun recordAccessException(
        appletId: String,
        appletVersion: String,
        eventType: Int,
        appType: String,
        isCache: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String
    ) {
        // Events are sent only for release applets, matching the filter in cacheApplet.
        if (appType != "release") {
            return
        }

        activity.invokeAidlServerApi("recordAccessExceptionEvent") {
            try {
                // The timestamp is taken when the remote call runs, not when recordAccessException
                // was called.
                it.recordAppletStartFailEvent(
                    appletId, appletVersion, eventType, isCache,
                    frameworkVersion, organId, apiUrl, desc, System.currentTimeMillis()
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            null
        }
    }

    /**
     * 同步证书信息
     */
    private fun syncDomainCrts(organId: String) {
        //decode cert
        val service = FinoChatSDKCoreClient.getInstance().finoLicenseService()
        // Each stored entry is copied with deepCopy before its domain and crt are rewritten for
        // the container.
        val domainCrts = storeManager.getDomainStore(organId).getAll()?.map {
            val domainCrt = it.deepCopy()
            domainCrt.domain =
                (domainCrt.domain ?: "").removePrefix("http://")
                    .removePrefix("https://")
                    .substringBefore("/")
                    .substringBefore(":")
                    .substringBefore("：")
            val crt = domainCrt.crt ?: ""
            // decodeKey is tried first and decodeKeyBySMx only when that result is null or blank;
            // the second result is stored even if it is also blank.
            var result = service.decodeKey(crt, crt.length)
            if (result.isNullOrBlank()) {
                result = service.decodeKeyBySMx(crt, crt.length)
            }
            domainCrt.crt = result
            domainCrt
        } ?: emptyList()
        FinAppTrace.d("DownloadState", "syncDomainCrts \r\n $domainCrts")
        finAppletContainer.syncDomainCrts(organId, domainCrts)
    }

    /**
     * 请求证书
     */
    fun fetchDomainCrts(organId: String) {
        val store = storeManager.getDomainStore(organId)
        // Maps each domain to the MD5 of its certificate and its expired flag; a null domain
        // becomes the key "", and if two entries share a key, associate keeps the last.
        val validates = store.getAll()?.associate {
            (it.domain ?: "") to ValidateDomainCrtValue(
                Md5Util.md5OfString(it.crt) ?: "",
                it.expired
            )
        }
        FinAppTrace.d("DownloadState", "getDomainCrts \r\n $validates")
        StoreApiHolder.getStoreApi().getDomainCertificate(
            gSon.toJson(finStoreConfig),
            DomainCrtReq(
                organId,
                validates
            ).apply {
                // The request is signed with the SDK secret and crypt type before it is enqueued.
                generateSign(
                    finStoreConfig.sdkSecret,
                    finStoreConfig.cryptType
                )
            }
        ).enqueue(object : retrofit2.Callback<ApiResponse<String>> {
            override fun onResponse(
                call: retrofit2.Call<ApiResponse<String>>,
                response: retrofit2.Response<ApiResponse<String>>
            ) {
                if (response.isSuccessful()) {
                    val body = response.body() as ApiResponse<String>
                    FinAppTrace.d("DownloadState", "getDomainCrts \r\n $body")
                    val result = body.data
                    // An empty or null payload leaves the store unchanged and skips the sync.
                    if (!result.isNullOrBlank()) {
                        val bytes = result.length
                        val service = FinoChatSDKCoreClient.getInstance().finoLicenseService()
                        // The decoding order here is the reverse of syncDomainCrts: decodeKeyBySMx
                        // first, then decodeKey as the fallback.
                        var originData = service.decodeKeyBySMx(result, bytes)
                        if (originData.isNullOrBlank()) {
                            originData = service.decodeKey(result, bytes)
                        }
                        if (!originData.isNullOrBlank()) {
                            val resp =
                                try {
                                    // Unparseable JSON is printed and treated as no response, so
                                    // nothing is stored or synced.
                                    gSon.fromJson(
                                        originData,
                                        DomainCrtListResp::class.java
                                    )
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }
                            if (resp != null) {
                                val domainCrts =
                                    resp.domains?.map {
                                        // Missing fields default to empty strings and expired to
                                        // false, so an entry without a certificate ends up removed
                                        // below.
                                        DomainCrt(
                                            organId,
                                            it.domain ?: "",
                                            it.crt ?: "",
                                            it.expired
                                                ?: false
                                        )
                                    }
                                domainCrts?.forEach { domainCrt ->
                                    val crtStr = domainCrt.crt
                                    // A blank certificate from the server means the domain is
                                    // deleted by id; otherwise the entry is inserted or replaced.
                                    if (crtStr == null || crtStr.isBlank()) {
                                        store.removeById(domainCrt.domain)
                                    } else {
                                        store.upsert(domainCrt)
                                    }
                                }
                                // Only after a parsed reply is the container re-synced, reading
                                // the whole store again.
                                syncDomainCrts(organId)
                            }
                        }
                    }
                } else {
                    // On an HTTP error the message is the error field of the parsed error body, or
                    // the raw body when that field is blank or the body does not parse; it is only
                    // logged.
                    FinAppTrace.d("RestUtil", "response is not successful:$response")
                    val msg = response.errorBody()?.string()
                    val respError = getResponseError(msg)
                    val error = if (respError != null) {
                        if (respError.error.isNullOrBlank()) {
                            msg
                        } else {
                            respError.error
                        }
                    } else {
                        msg
                    }
                    val e = Throwable(error)
                    FinAppTrace.e("DownloadState", "getDomainCrts ${e.localizedMessage}")
                }
            }

            // Network failures are only logged; the store and container keep their previous
            // certificates.
            override fun onFailure(call: retrofit2.Call<ApiResponse<String>>, t: Throwable) {
                FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                FinAppTrace.e("DownloadState", "getDomainCrts ${t.localizedMessage}")
            }
        })
    }

    fun clearDomainCrts(organId: String) {
        val store = storeManager.getDomainStore(organId)
        val domainCrts = store.getAll()
        FinAppTrace.d("DownloadState", "clearDomainCrts $domainCrts")
        // With nothing stored, no clear and no sync happen.
        if (domainCrts.isNullOrEmpty()) {
            return
        }
        store.clear()
        syncDomainCrts(organId)
    }

    fun loadSubPackage(
        finApplet: FinApplet,
        startParams: FinAppInfo.StartParams?,
        callback: FinCallback<File>
    ) {
        //查找app与独立分包asset列表
        val packages = finApplet.packages
        // Local helper so every branch below downloads through the same downloader call with its
        // own callback.
        fun download(finApplet: FinApplet, pack: Package, callback: FinCallback<File>) {
            downloader.downloadAppletPackage(finApplet, pack, callback)
        }

        // 找到小程序的主包
        val appPackage = packages?.find {
            // The main package is the one named "__APP__"; null entries in the list are skipped by
            // the safe call.
            it?.name == "__APP__"
        }

        // The leading slash is removed and both sides go through toPath so the page list
        // and the start URL compare in the same form.
        val pagePath: String? = startParams?.pageURL?.removePrefix("/")?.let { it.toPath }

        // With no start page, page stays null and only the main package is downloaded.
        val page = if (!pagePath.isNullOrBlank()) {
            packages?.find { pack ->
                pack?.pages?.find {
                    // Picks the first package that lists the start page, comparing both sides
                    // after toPath.
                    it.toPath == pagePath
                } != null
            }
        } else {
            null
        }
        //没有找到页面所在的分包
        if (page == null) {
            // Neither a matching package nor a main package exists, so the caller gets error code
            // -1.
            if (appPackage == null) {
                callback.onError(-1, "No subpackage found")
                return
            }
            download(finApplet, appPackage, callback)
            return
        }
        //是否独立包
        if (page.independent == true) {
            download(finApplet, page, callback)
        } else if (appPackage != null) {
            // The main package is downloaded first, and the page's package follows whether that
            // succeeds or fails; only the second download's outcome reaches the caller.
            download(finApplet, appPackage, object : FinSimpleCallback<File>() {
                override fun onSuccess(result: File) {
                    download(finApplet, page, callback)
                }

                override fun onError(code: Int, message: String?) {
                    download(finApplet, page, callback)
                }
            })
        } else {
            // With no main package, the non-independent page package is still downloaded on its
            // own.
            download(finApplet, page, callback)
        }
    }
}
