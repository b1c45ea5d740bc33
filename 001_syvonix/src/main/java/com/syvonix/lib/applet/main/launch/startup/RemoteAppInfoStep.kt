/*
 * Starts an applet by first fetching its metadata from the server. fetchAppInfo checks the
 * network, resolves an id from appId and codeId, and requests app info by codeId, then copies the
 * response's fields into mAppletInfo and saves them with updateAppInfo. A framework lookup then
 * sets the framework version. After that, the package is either downloaded, stored with
 * updateApplet and launched, or the listed subpackages are handled before launch. In the same
 * callback, the response's isNeedCrt flag picks the certificate callback for its groupId. Request
 * and framework failures end in onLaunchFailed, while download errors end in onLoadFailed.
 */
package com.syvonix.lib.applet.main.launch.startup

import android.support.v7.app.AppCompatActivity
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.ui.StringUtils
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.launch.AppletLauncher as BaseAppletLoader
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.modules.common.isNetworkAvailable
import java.io.File

class RemoteAppInfoStep(
    activity: FinAppHomeActivity,
    appInfo: FinAppInfo,
    finAppletEventCallback: FinAppletEventCallback
) : BaseAppletLoader(activity, appInfo, finAppletEventCallback) {

    override fun start() {
        super.start()
        fetchAppInfo()
    }

    private fun fetchAppInfo() {
        // When offline, start fails at once with a formatted network message, before any request
        // is made.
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
        // A null appId or codeId becomes an empty string, and appId keeps the caller's value so
        // the later blank check can tell whether an id was given.
        val appId = mAppletInfo.appId ?: ""
        val codeId = mAppletInfo.codeId ?: ""
        // id comes from StringUtils.orDefault and is written to mAppletInfo.appId before the
        // request, so the field is set even when the request fails.
        var id = StringUtils.orDefault(appId, codeId)
        mAppletInfo.appId = id
        val appType = mAppletInfo.appType ?: ""
        val finStoreConfig = mAppletInfo.finStoreConfig
        val cryptInfo = mAppletInfo.cryptInfo ?: ""
        startupTracker.recordEvent("get_applet_info_start", true)
        // The request is keyed on codeId, not on the resolved id, and cryptInfo is sent as an
        // empty string when absent.
        mApiService.getAppInfo(codeId, appType, cryptInfo, null,
            onSuccess = {
                startupTracker.recordEvent("get_applet_info_done", true)
                if (it.id.isNullOrBlank()) {
                    // When the server returns a blank id, the locally resolved id is kept, and it
                    // then flows into mAppletInfo.appId.
                    it.id = id
                }
                id = it.id
                mAppletInfo.appId = id
                mAppletInfo.codeId = StringUtils.orDefault(it.codeId, codeId)
                mAppletInfo.userId = it.developer
                mAppletInfo.developerStatus = it.developerStatus
                mAppletInfo.appAvatar = it.icon
                mAppletInfo.appDescription = it.description
                mAppletInfo.appTitle = it.name
                mAppletInfo.appThumbnail = it.thumbnail
                mAppletInfo.appVersion = it.version
                mAppletInfo.appVersionDescription = it.versionDescription
                mAppletInfo.sequence = it.sequence
                mAppletInfo.isGrayVersion = it.inGrayRelease
                mAppletInfo.groupId = it.groupId
                mAppletInfo.groupName = it.groupName
                mAppletInfo.info = it.info
                mAppletInfo.frameworkVersion = it.frameworkVersion
                mAppletInfo.createdBy = it.createdBy
                mAppletInfo.createdTime = it.createdTime
                mAppletInfo.md5 = it.fileMd5
                mAppletInfo.packages = it.packages
                mAppletInfo.wechatLoginInfo = it.wechatLoginInfo
                mAppletInfo.appTag = it.appTag
                mAppletInfo.privacySettingType = it.privacySettingType

                if (appId.isBlank()) {
                    // The codeId-to-id mapping is saved only when the caller gave no appId, tying
                    // that codeId to the id settled above.
                    saveCodeIdMapping(codeId, id)
                }

                updateAppInfo(mAppletInfo)

                mFrameworkManager.getFrameworkInfo(it, true, onSuccess = { info ->
                    mAppletInfo.frameworkVersion = info.version
                    it.frameworkVersion = info.version

                    // Download the applet when no packages are listed
                    if (mAppletInfo.packages.isNullOrEmpty()) {
                        // The download is bracketed by download_applet_start and
                        // download_applet_done events in startupTracker.
                        startupTracker.recordEvent("download_applet_start", true)
                        mAppletDownloader.downloadApplet(it, object : FinCallback<File> {
                            override fun onSuccess(result: File) {
                                startupTracker.recordEvent("download_applet_done", true)
                                // The path is set on the applet and stored with updateApplet
                                // before it is copied to mAppletInfo.appPath, so both saved
                                // records point at the downloaded file before launch.
                                it.path = result.absolutePath
                                updateApplet(it)

                                mAppletInfo.appPath = it.path
                                updateAppInfo(mAppletInfo)
                                handleDownloadedApp(mAppletInfo)
                                launchApplet(it)
                            }

                            override fun onError(code: Int, error: String) {
                                onLoadFailed(error, error)
                            }

                            // Progress reports are ignored, and only onSuccess or onError moves
                            // startup on.
                            override fun onProgress(progress: Int, error: String) {
                            }
                        })
                    } else {
                        // With packages listed there is no download: the fetched applet is stored,
                        // then subpackages are handled before launch.
                        updateApplet(it)
                        handleSubpackages(mAppletInfo)
                        launchApplet(it)
                    }

                }, onFailed = { exception ->
                    onLaunchFailed(exception, exception)
                })

                if (it.isNeedCrt) {
                    // This certificate branch sits in the same success callback as the framework
                    // lookup call and does not depend on that lookup's outcome.
                    onCertificateRequired(it.groupId)
                } else {
                    onCertificateNotRequired(it.groupId)
                }
            },
            onError = {
                onLaunchFailed(
                    it.getErrorTitle(activity),
                    it.errorMsg
                )
            }
        )
    }

    companion object Defaults
}
