/*
 * Launches an applet straight from the FinAppInfo it was given, without loading applet details
 * from the server. After a network check, onCreate copies that info into a FinApplet and then
 * fetches framework info, writing the returned version back to both objects. If the info has no
 * packages, the applet is downloaded first and its file path is recorded, then restartApplet,
 * finishLaunch and loadApplet run. If packages are present, exitApplet is called and the applet is
 * loaded directly. Network, framework and download failures each end in an error dialog or in
 * showError.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.ext.screen.replaceApplet
import com.syvonix.lib.applet.modules.common.CommonUtils
import com.syvonix.uniplugins_mopsdk.R
import java.io.File

internal class LocalAppletLauncher : AppletLauncher {
    companion object {}

    constructor(
        activity: FinAppHomeActivity,
        appInfo: FinAppInfo,
        finAppletEventCallback: FinAppletEventCallback
    ) : super(activity, appInfo, finAppletEventCallback) {
    }

    /**
     * The base onCreate runs before getApplication begins the launch.
     */
    override fun onCreate() {
        super.onCreate()
        getApplication()
    }

    private fun getApplication() {
        // With no network connection the launch stops here after a dialog is shown. The message's
        // applet wording is replaced using finAppConfig.appletText.
        if (!CommonUtils.isNetworkConnected(activity)) {
            val titleRes = activity.getString(R.string.fin_applet_network_is_not_connected)
            val messageRes = activity.getString(R.string.fin_applet_check_network_then_start_applet)
                .replaceApplet(finAppConfig.appletText)
            showErrorDialog(titleRes, messageRes)
            return
        }
        // Copies the fields of finAppInfo into a new FinApplet, which is the object the framework
        // fetch, the downloader and loadApplet work with.
        val finApplet = FinApplet().apply {
            id = finAppInfo.appId
            codeId = finAppInfo.codeId
            name = finAppInfo.appTitle
            appletType = finAppInfo.appType
            developer = finAppInfo.userId
            developerStatus = finAppInfo.developerStatus
            icon = finAppInfo.appAvatar
            description = finAppInfo.appDescription
            thumbnail = finAppInfo.appThumbnail
            version = finAppInfo.appVersion
            versionDescription = finAppInfo.appVersionDescription
            sequence = finAppInfo.sequence
            inGrayRelease = finAppInfo.isGrayVersion
            groupId = finAppInfo.groupId
            groupName = finAppInfo.groupName
            info = finAppInfo.info
            frameworkVersion = finAppInfo.frameworkVersion
            url = finAppInfo.url
            createdBy = finAppInfo.createdBy
            createdTime = finAppInfo.createdTime
            fileMd5 = finAppInfo.md5
            packages = finAppInfo.packages
        }
        // A null id becomes an empty string here. The same empty-string fallback is used for the
        // type, group and framework version passed below.
        val appId = finApplet.id ?: ""
        frameworkManager.fetchFrameworkInfo(
            appId,
            finApplet.appletType ?: "",
            finApplet.groupId ?: "",
            finApplet.frameworkVersion ?: "",
            true,
            {
                // Both objects get the fetched version, which keeps finAppInfo and finApplet in
                // step for the restart and load calls that follow.
                finAppInfo.frameworkVersion = it.version
                finApplet.frameworkVersion = it.version
                // Null or empty packages take the download path. Any non-empty package list skips
                // the download and loads at once.
                if (finAppInfo.packages.isNullOrEmpty()) {
                    finAppletEventCallback.onEvent(appId, "download_applet_start", true)
                    downloader.downloadAppletAsync(finApplet,
                        object : FinCallback<File> {
                            override fun onSuccess(result: File) {
                                finAppletEventCallback.onEvent(appId, "download_applet_done", true)
                                // The downloaded file path is set on both objects before
                                // restartApplet, finishLaunch and loadApplet run, in that order.
                                finApplet.path = result.absolutePath
                                finAppInfo.appPath = finApplet.path
                                restartApplet(finAppInfo)
                                finishLaunch(finAppInfo)
                                loadApplet(finApplet)
                            }

                            override fun onError(errorCode: Int, error: String) {
                                // The download error text is used as both the title and the
                                // message.
                                showError(error, error)
                            }

                            override fun onProgress(progress: Int, msg: String) {
                            }
                        })
                } else {
                    exitApplet(finAppInfo)
                    loadApplet(finApplet)
                }
            },
            {
                showError(it, it)
            }
        )
    }
}
