/*
 * Launches an applet by first loading its details from the server through finAppInfoManager,
 * requested by codeId. After a network check it fills appInfo from the returned FinApplet, settles
 * the app id and restarts, then fetches framework info. It then either downloads the applet or
 * loads it at once, caching the FinApplet in both cases. Domain certificates for the applet's
 * group are fetched or cleared according to isNeedCrt. Info-load and download failures show an
 * error and are recorded through recordAccessException, while a framework failure only shows a
 * dialog.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ext.screen.orDefault
import com.syvonix.lib.applet.ext.screen.replaceApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.modules.common.CommonUtils
import com.syvonix.uniplugins_mopsdk.R
import java.io.File

internal class RemoteAppletLauncher : AppletLauncher {
    companion object {}

    constructor(
        activity: FinAppHomeActivity,
        appInfo: FinAppInfo,
        finAppletEventCallback: FinAppletEventCallback
    ) : super(activity, appInfo, finAppletEventCallback)

    override fun onCreate() {
        super.onCreate()
        getApplication()
    }

    private fun getApplication() {
        // With no network, a dialog is shown and nothing is requested from the server.
        if (!CommonUtils.isNetworkConnected(activity)) {
            val titleRes = activity.getString(R.string.fin_applet_network_is_not_connected)
            val messageRes = activity.getString(R.string.fin_applet_check_network_then_start_applet)
                .replaceApplet(finAppConfig.appletText)
            showErrorDialog(titleRes, messageRes)

            return
        }

        // appId is the id as passed in; resolvedAppId falls back to codeId and is updated from the server result
        val appId = appInfo.appId ?: ""
        val codeId = appInfo.codeId ?: ""
        var resolvedAppId = appId.orDefault(codeId)
        // appInfo.appId holds the fallback id even before the request. The local appId keeps the
        // caller's value, possibly blank, for events and the blank check below.
        appInfo.appId = resolvedAppId
        val appletType = appInfo.appType ?: ""
        val storeConfig = appInfo.finStoreConfig
        val cryptInfo = appInfo.cryptInfo ?: ""

        finAppletEventCallback.onEvent(appId, "get_applet_info_start", true)
        finAppInfoManager.loadApplet(
            codeId,
            appletType,
            cryptInfo,
            null,
            { finApplet ->
                finAppletEventCallback.onEvent(appId, "get_applet_info_done", true)

                // A null or blank id from the server is replaced by the locally resolved id before
                // it becomes the new resolvedAppId.
                if (finApplet.id.isNullOrBlank()) {
                    finApplet.id = resolvedAppId
                }

                resolvedAppId = finApplet.id

                appInfo.appId = resolvedAppId
                // The server's codeId is preferred, with the requested codeId used as the
                // fallback.
                appInfo.codeId = finApplet.codeId.orDefault(codeId)
                appInfo.userId = finApplet.developer
                appInfo.developerStatus = finApplet.developerStatus
                appInfo.appAvatar = finApplet.icon
                appInfo.appDescription = finApplet.description
                appInfo.appTitle = finApplet.name
                appInfo.appThumbnail = finApplet.thumbnail
                appInfo.appVersion = finApplet.version
                appInfo.appVersionDescription = finApplet.versionDescription
                appInfo.sequence = finApplet.sequence
                appInfo.isGrayVersion = finApplet.inGrayRelease
                appInfo.groupId = finApplet.groupId
                appInfo.groupName = finApplet.groupName
                appInfo.info = finApplet.info
                appInfo.frameworkVersion = finApplet.frameworkVersion
                appInfo.createdBy = finApplet.createdBy
                appInfo.createdTime = finApplet.createdTime
                appInfo.md5 = finApplet.fileMd5
                appInfo.packages = finApplet.packages
                // Only when the caller gave no appId are the requested codeId and the resolved id
                // passed to updateAppletId.
                if (appId.isBlank()) {
                    updateAppletId(codeId, resolvedAppId)
                }
                // appInfo is restarted with the server details here, before the framework fetch,
                // and again after a successful download once the path is set.
                restartApplet(appInfo)
                frameworkManager.fetchFrameworkInfo(
                    finApplet.id ?: "",
                    finApplet.appletType ?: "",
                    finApplet.groupId ?: "",
                    finApplet.frameworkVersion ?: "",
                    true,
                    {
                        appInfo.frameworkVersion = it.version
                        finApplet.frameworkVersion = it.version
                        // appInfo.packages was just copied from finApplet, so the server's package
                        // list picks the branch: none means download, otherwise load directly.
                        if (appInfo.packages.isNullOrEmpty()) {
                            finAppletEventCallback.onEvent(appId, "download_applet_start", true)
                            downloader.downloadAppletAsync(finApplet,
                                object : FinCallback<File> {
                                    override fun onSuccess(result: File) {
                                        finAppletEventCallback.onEvent(appId, "download_applet_done", true)
                                        finApplet.path = result.absolutePath
                                        // cacheApplet is called after path is set, so the
                                        // FinApplet it receives already carries the downloaded
                                        // file location.
                                        cacheApplet(finApplet)
                                        appInfo.appPath = finApplet.path
                                        restartApplet(appInfo)
                                        finishLaunch(appInfo)
                                        loadApplet(finApplet)
                                    }

                                    override fun onError(errorCode: Int, error: String) {
                                        // The failure is recorded with the applet's version, group
                                        // and framework version, with -1 as the default sequence.
                                        // The error text is also shown to the user.
                                        recordAccessException(
                                            appId,
                                            finApplet.version ?: "",
                                            finApplet.sequence.orDefault(-1),
                                            appletType,
                                            finApplet.inGrayRelease,
                                            finApplet.frameworkVersion ?: "",
                                            finApplet.groupId ?: "",
                                            storeConfig.apiServer,
                                            error
                                        )
                                        showError(error, error)
                                    }

                                    override fun onProgress(progress: Int, msg: String) {
                                    }
                                })
                        } else {
                            // With packages present, the applet is cached, exitApplet is called,
                            // and then loadApplet runs, without any download.
                            cacheApplet(finApplet)
                            exitApplet(appInfo)
                            loadApplet(finApplet)
                        }
                    },
                    {
                        // A framework fetch failure shows a dialog but, unlike a download failure,
                        // is not recorded.
                        showErrorDialog(it, it)
                    }
                )
                // This branch sits outside the framework callbacks, so the certificate step is
                // reached whichever way the framework fetch turns out.
                if (finApplet.isNeedCrt) {
                    fetchDomainCrts(finApplet.groupId ?: "")
                } else {
                    clearDomainCrts(finApplet.groupId ?: "")
                }
            },
            {
                // On an info-load failure the dialog uses the error's title and message. The
                // record carries empty version and group, sequence -1, not gray, and the error
                // code as its reason.
                showErrorDialog(it.getErrorTitle(activity), it.errorMsg)
                recordAccessException(
                    appId,
                    "",
                    -1,
                    appletType,
                    false,
                    "",
                    "",
                    storeConfig.apiServer,
                    it.errcode
                )
            }
        )
    }

}
