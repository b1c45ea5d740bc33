/*
 * Starts an applet from app info the caller already holds, without asking the server for its
 * metadata. After the base start, syncAppInfo checks the network and copies each FinAppInfo field
 * into a new FinApplet. It then asks the framework manager for the framework version and writes
 * that version into both objects. Next it either downloads the applet package, when no packages
 * are listed, or hands off to subpackage handling, and then calls launchApplet. A missing network
 * ends in onLaunchFailed, while a framework or download error ends in onLoadFailed.
 */
package com.syvonix.lib.applet.main.launch.startup

import android.support.v7.app.AppCompatActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.ui.StringUtils
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.launch.AppletLauncher as BaseAppletLoader
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.modules.common.isNetworkAvailable
import java.io.File

class LocalAppInfoStep(
    activity: FinAppHomeActivity,
    appInfo: FinAppInfo,
    finAppletEventCallback: FinAppletEventCallback
) : BaseAppletLoader(activity, appInfo, finAppletEventCallback) {

    override fun start() {
        super.start()
        // The base start runs first, so the inherited start work comes before this step's sync.
        syncAppInfo()
    }

    private fun syncAppInfo() {
        // When offline, the step fails at once with a network title and a message formatted with
        // finAppConfig.appletText, so no framework lookup or download is tried.
        if (!isNetworkAvailable(activity)) {
            onLaunchFailed(
                (activity as AppCompatActivity).getString(R.string.fin_applet_network_is_not_connected),
                StringUtils.formatWith(
                    (activity as AppCompatActivity).getString(R.string.fin_applet_check_network_then_start_applet),
                    finAppConfig.appletText
                )
            )
            return
        }
        // This FinApplet is built only from finAppInfo, and this one object goes to the framework
        // lookup, the downloader and launchApplet.
        val applet = FinApplet()
        applet.id = finAppInfo.appId
        applet.codeId = finAppInfo.codeId
        applet.name = finAppInfo.appTitle
        applet.appletType = finAppInfo.appType
        applet.developer = finAppInfo.userId
        applet.developerStatus = finAppInfo.developerStatus
        applet.icon = finAppInfo.appAvatar
        applet.description = finAppInfo.appDescription
        applet.thumbnail = finAppInfo.appThumbnail
        applet.version = finAppInfo.appVersion
        applet.versionDescription = finAppInfo.appVersionDescription
        applet.sequence = finAppInfo.sequence
        applet.inGrayRelease = finAppInfo.isGrayVersion
        applet.groupId = finAppInfo.groupId
        applet.groupName = finAppInfo.groupName
        applet.info = finAppInfo.info
        applet.frameworkVersion = finAppInfo.frameworkVersion
        applet.url = finAppInfo.url
        applet.createdBy = finAppInfo.createdBy
        applet.createdTime = finAppInfo.createdTime
        applet.fileMd5 = finAppInfo.md5
        applet.packages = finAppInfo.packages
        applet.wechatLoginInfo = finAppInfo.wechatLoginInfo
        applet.appTag = finAppInfo.appTag
        applet.privacySettingType = finAppInfo.privacySettingType

        applet.id

        // The version returned here replaces the frameworkVersion copied above, on both finAppInfo
        // and applet.
        mFrameworkManager.getFrameworkInfo(applet, true, onSuccess = {
            finAppInfo.frameworkVersion = it.version
            applet.frameworkVersion = it.version

            // Download the applet when no packages are listed
            if (finAppInfo.packages.isNullOrEmpty()) {
                // Each download is bracketed by download_applet_start and download_applet_done
                // events in startupTracker.
                startupTracker.recordEvent("download_applet_start", true)
                mAppletDownloader.downloadApplet(applet, object : FinCallback<File> {
                    override fun onSuccess(result: File) {
                        startupTracker.recordEvent("download_applet_done", true)
                        applet.path = result.absolutePath

                        // The file's absolute path is put on finAppInfo before updateAppInfo, so
                        // the saved info and handleDownloadedApp both see the downloaded location.
                        finAppInfo.appPath = applet.path
                        updateAppInfo(finAppInfo)
                        handleDownloadedApp(finAppInfo)
                        launchApplet(applet)
                    }

                    override fun onError(code: Int, error: String) {
                        onLoadFailed(error, error)
                    }

                    // Progress reports are ignored, and only onSuccess or onError moves startup
                    // on.
                    override fun onProgress(progress: Int, error: String) {
                    }
                })
            } else {
                // With packages listed, nothing is downloaded here: the info is saved,
                // handleSubpackages runs, and launch follows.
                updateAppInfo(finAppInfo)
                handleSubpackages(finAppInfo)
                launchApplet(applet)
            }

        }, onFailed = { exception ->
            onLoadFailed(exception, exception)
        })
    }

    companion object Defaults
}
