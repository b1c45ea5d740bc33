/*
 * Starts an applet from its stored package at once, then checks the server in the background and
 * replaces the package if the server's copy differs. onCreate copies the stored FinApplet into
 * appInfo, loads it, and posts GetAppletInfoTask to the main thread 500 ms later. The task
 * refreshes the stored metadata and decides whether to update. It then fetches framework info, and
 * only if that succeeds does it download a whole package or sub-packages. The outer localApplet
 * record is shared by every step and is written back through cacheApplet.
 */
package com.syvonix.lib.applet.main.launch.startup

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.ext.screen.isEqual
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.launch.AppletLauncher
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.ThreadUtils
import java.io.File

/**
 * 启动小程序的具体业务
 */
internal class AppletUpdateChecker(
        activity: FinAppHomeActivity,
        appInfo: FinAppInfo,
        private val localApplet: FinApplet,
        finAppletEventCallback: FinAppletEventCallback
) : AppletLauncher(activity, appInfo, finAppletEventCallback) {

    /**
     * Runs once from onCreate. The stored package is shown before any network result, and the
     * server check comes afterwards.
     */
    private fun startAppThenCheckUpdate() {
        FinAppTrace.d(tag, "startAppThenCheckUpdate start")

        // The LocalApplet helper is handed to the task so that a finished download can be copied
        // back into the outer localApplet record.
        val applet = LocalApplet()

        // Fills appInfo from the stored record so the first display and load use local metadata.
        // Server values later replace only appInfo.info and whatever showAppInfo pushes after a
        // download.
        appInfo.appId = localApplet.id
        appInfo.codeId = localApplet.codeId
        appInfo.appType = localApplet.appletType
        appInfo.userId = localApplet.developer
        appInfo.developerStatus = localApplet.developerStatus
        appInfo.appPath = localApplet.path
        appInfo.appAvatar = localApplet.icon
        appInfo.appDescription = localApplet.description
        appInfo.appTitle = localApplet.name
        appInfo.appThumbnail = localApplet.thumbnail
        appInfo.appVersion = localApplet.version
        appInfo.appVersionDescription = localApplet.versionDescription
        appInfo.sequence = localApplet.sequence
        appInfo.isGrayVersion = localApplet.inGrayRelease
        appInfo.groupId = localApplet.groupId
        appInfo.groupName = localApplet.groupName
        appInfo.info = localApplet.info
        appInfo.frameworkVersion = localApplet.frameworkVersion
        appInfo.createdBy = localApplet.createdBy
        appInfo.createdTime = localApplet.createdTime
        appInfo.md5 = localApplet.fileMd5
        appInfo.packages = localApplet.packages
        appInfo.wechatLoginInfo = localApplet.wechatLoginInfo
        appInfo.appTag = localApplet.appTag
        appInfo.privacySettingType = localApplet.privacySettingType

        FinAppTrace.d(tag, "startAppThenCheckUpdate BEFORE onSyncDownloadedAppletInfo")
        syncDownloadedAppInfo(appInfo)
        FinAppTrace.d(tag, "startAppThenCheckUpdate AFTER onSyncDownloadedAppletInfo")

        loadApplet(localApplet)

        // The task runs on the main handler after the local load has been started. The query it
        // makes reports back through callbacks.
        ThreadUtils.getMainHandler().postDelayed(GetAppletInfoTask(applet), 500)
    }

    /**
     * Reports a result with both flags false and marks the components inactive. In this class only
     * showAppInfo, after a download, sets them active again.
     */
    private fun syncDownloadedAppInfo(appInfo: FinAppInfo) {
        runWithAppInfo(appInfo) {
            components.onAppletInfoResult(false, false)
            components.setActive(false)
        }
    }

    /**
     * Passes true as the first flag and says whether a new version will be fetched.
     */
    private fun scheduleAppInfo(appInfo: FinAppInfo, updateVersion: Boolean) {
        runWithAppInfo(appInfo) {
            components.onAppletInfoResult(true, updateVersion)
        }
    }

    /**
     * Uses components.showError, unlike showErrorPage, which opens components.showErrorDialog.
     */
    override fun showError(title: String, message: String) {
        components.showError(true, title, message)
    }

    /**
     * Copies a downloaded server applet into the outer localApplet, including version, sequence,
     * md5, path and packages, which the query callback leaves untouched.
     */
    inner class LocalApplet {
        fun copyApplet(applet: FinApplet) {
            localApplet.id = applet.id
            localApplet.description = applet.description
            localApplet.appletType = applet.appletType
            localApplet.developer = applet.developer
            localApplet.developerStatus = applet.developerStatus
            localApplet.groupId = applet.groupId
            localApplet.groupName = applet.groupName
            localApplet.icon = applet.icon
            localApplet.info = applet.info
            localApplet.name = applet.name
            localApplet.thumbnail = applet.thumbnail
            localApplet.timeLastUsed = applet.timeLastUsed
            localApplet.url = applet.url
            // timeLastUsed ends up as the copy time, whatever value was copied from the server
            // above.
            localApplet.timeLastUsed = System.currentTimeMillis()
            localApplet.version = applet.version
            localApplet.versionDescription = applet.versionDescription
            localApplet.sequence = applet.sequence
            // A missing server md5 is stored as "", matching the "" fallback used in the md5
            // comparisons.
            localApplet.fileMd5 = applet.fileMd5 ?: ""
            localApplet.apiUrl = applet.apiUrl
            localApplet.frameworkVersion = applet.frameworkVersion
            localApplet.inGrayRelease = applet.inGrayRelease
            localApplet.path = applet.path
            localApplet.isNeedCrt = applet.isNeedCrt
            localApplet.packages = applet.packages
            localApplet.createdBy = applet.createdBy
            localApplet.createdTime = applet.createdTime
            localApplet.wechatLoginInfo = applet.wechatLoginInfo
            localApplet.appTag = applet.appTag
            localApplet.privacySettingType = applet.privacySettingType
            // An empty server hashcode keeps the stored one.
            if (!applet.hashcode.isNullOrEmpty()) {
                localApplet.hashcode = applet.hashcode
            }
            // Hands the whole updated record to cacheApplet so the stored copy now describes the
            // new package.
            cacheApplet(localApplet)
        }
    }

    inner class GetAppletInfoTask(private val localApplet: LocalApplet) : Runnable {
        override fun run() {
            // A null appId is sent as an empty string.
            val appId = appInfo.appId ?: ""
            finAppletEventCallback.onEvent("get_applet_info_start", false)
            // The stored record and the gray-release configs go with the query. On failure only
            // codes 4 and 5 reach the user.
            finAppInfoManager.queryAppletAsync(appId, appInfo.appType.orEmpty(), appInfo.sequence, this@AppletUpdateChecker.localApplet, appInfo.grayAppletVersionConfigs,
                onSuccess = { applet ->
                    FinAppTrace.d(tag, "startAppThenCheckUpdate getAppletInfo onSuccess")
                    finAppletEventCallback.onEvent("get_applet_info_done", false)
                    appInfo.info = applet.info

                    this@AppletUpdateChecker.localApplet.id = applet.id
                    this@AppletUpdateChecker.localApplet.description = applet.description
                    this@AppletUpdateChecker.localApplet.appletType = applet.appletType
                    this@AppletUpdateChecker.localApplet.developer = applet.developer
                    this@AppletUpdateChecker.localApplet.developerStatus = applet.developerStatus
                    this@AppletUpdateChecker.localApplet.groupId = applet.groupId
                    this@AppletUpdateChecker.localApplet.groupName = applet.groupName
                    this@AppletUpdateChecker.localApplet.icon = applet.icon
                    this@AppletUpdateChecker.localApplet.info = applet.info
                    this@AppletUpdateChecker.localApplet.name = applet.name
                    this@AppletUpdateChecker.localApplet.thumbnail = applet.thumbnail
                    this@AppletUpdateChecker.localApplet.timeLastUsed = applet.timeLastUsed
                    this@AppletUpdateChecker.localApplet.url = applet.url
                    this@AppletUpdateChecker.localApplet.versionDescription = applet.versionDescription
                    this@AppletUpdateChecker.localApplet.apiUrl = applet.apiUrl
                    this@AppletUpdateChecker.localApplet.inGrayRelease = applet.inGrayRelease
                    this@AppletUpdateChecker.localApplet.isNeedCrt = applet.isNeedCrt
                    this@AppletUpdateChecker.localApplet.createdBy = applet.createdBy
                    this@AppletUpdateChecker.localApplet.createdTime = applet.createdTime
                    this@AppletUpdateChecker.localApplet.wechatLoginInfo = applet.wechatLoginInfo
                    this@AppletUpdateChecker.localApplet.appTag = applet.appTag
                    this@AppletUpdateChecker.localApplet.privacySettingType = applet.privacySettingType
                    var updateVersion = false
                    if (this@AppletUpdateChecker.localApplet.packages.isNullOrEmpty()) {
                        // 本地版本不是分包: 新版本是分包或版本号不同则需更新
                        if (!applet.packages.isNullOrEmpty()
                                || this@AppletUpdateChecker.localApplet.version != applet.version
                                || this@AppletUpdateChecker.localApplet.sequence != applet.sequence
                        ) {
                            // For example, a local whole package at sequence 3 and a server
                            // sequence of 4 updates, and so does any server response that now has
                            // packages.
                            updateVersion = true
                        } else {
                            // 如果版本号也一样, 则判断 md5
                            val md5 = this@AppletUpdateChecker.localApplet.fileMd5 ?: ""
                            // Update if the server MD5 differs from the stored one, or if a
                            // stored MD5 no longer matches the MD5 computed from the file at the
                            // local path, so a changed or damaged local package is downloaded
                            // again.
                            if (md5 != (applet.fileMd5 ?: "") || (md5.isNotEmpty() && md5 != FileUtil2.calculateMd5(File(this@AppletUpdateChecker.localApplet.path)))) {
                                // For example, a stored md5 of "A" against a server md5 of "B"
                                // updates. If both are "", the file check is skipped and nothing
                                // updates.
                                updateVersion = true
                            }
                        }
                    } else {
                        // 如果本地版本是分包则判断 版本和 md5
                        if (applet.packages.isNullOrEmpty()
                                || this@AppletUpdateChecker.localApplet.version != applet.version
                                || this@AppletUpdateChecker.localApplet.sequence != applet.sequence
                        ) {
                            // A server response with no packages means a local split package is
                            // swapped for a whole one.
                            updateVersion = true
                        } else {
                            // Split packages are compared only by the stored and server md5.
                            // Unlike the whole-package branch, no file on disk is hashed.
                            val md5 = this@AppletUpdateChecker.localApplet.fileMd5 ?: ""
                            if (md5 != (applet.fileMd5 ?: "")) {
                                updateVersion = true
                            }
                        }
                    }
                    if (!applet.hashcode.isNullOrEmpty() && !updateVersion) {
                        // When an update is pending, the new hashcode is applied later by
                        // copyApplet, after the download succeeds.
                        this@AppletUpdateChecker.localApplet.hashcode = applet.hashcode
                    }
                    cacheApplet(this@AppletUpdateChecker.localApplet)

                    if (updateVersion) {
                        // Both branches make the same call with the flag. They differ only in the
                        // log line.
                        scheduleAppInfo(appInfo, true)
                    } else {
                        FinAppTrace.d(tag, "The applet already exists, it does not need to be updated")
                        scheduleAppInfo(appInfo, false)
                    }
                    frameworkManager.fetchFrameworkInfo(applet.id ?: "", applet.appletType ?: "", applet.groupId ?: "", applet.frameworkVersion ?: "", false,
                        onSuccess = getFrameworkVersionSuccess@{ frameworkInfo ->

                            val frameworkVersion = frameworkInfo.version

                            // Writes the record only when the fetched framework version differs
                            // from the stored one.
                            fun applyFrameworkVersion() {
                                if (this@AppletUpdateChecker.localApplet.frameworkVersion != frameworkVersion) {
                                    this@AppletUpdateChecker.localApplet.frameworkVersion = frameworkInfo.version
                                    cacheApplet(this@AppletUpdateChecker.localApplet)
                                }
                            }

                            // file is null for sub-packages, so the server's path is kept. The
                            // framework version and time are set on the server applet before
                            // copyApplet copies everything across. The container is then
                            // refreshed, activated and reloaded with the new package.
                            fun applyDownloadedFile(file: File?) {
                                applet.frameworkVersion = frameworkVersion
                                applet.timeLastUsed = System.currentTimeMillis()
                                file?.let {
                                    applet.path = it.absolutePath
                                }
                                // localApplet here is the task's LocalApplet helper, not the
                                // FinApplet record.
                                localApplet.copyApplet(applet)

                                showAppInfo(appInfo)
                                loadApplet(this@AppletUpdateChecker.localApplet)
                            }

                            // The framework version is still stored on failure, and the error text
                            // is used as both title and message.
                            fun reportFailure(e: String) {
                                applyFrameworkVersion()
                                // The locally loaded package stays as it was. Only the dialog is
                                // shown.
                                showErrorPage(e, e)
                            }

                            if (updateVersion) {
                                // Whole packages go through the downloader. Split packages go
                                // through loadSubPackage with the launch start parameters.
                                if (applet.packages.isNullOrEmpty()) {
                                    finAppletEventCallback.onEvent("download_applet_start", false)
                                    downloader.downloadAppletAsync(applet, object : FinCallback<File> {
                                        override fun onSuccess(file: File) {
                                            finAppletEventCallback.onEvent("download_applet_done", false)
                                            FinAppTrace.d(tag, "startAppThenCheckUpdate after update download framework.version=$frameworkVersion")
                                            applyDownloadedFile(file)
                                        }

                                        override fun onError(code: Int, error: String) {
                                            reportFailure(error)
                                        }

                                        // Progress is ignored.
                                        override fun onProgress(progress: Int, error: String) {}
                                    })
                                } else {
                                    loadSubPackage(applet, appInfo.startParams, object : FinSimpleCallback<File>() {
                                        override fun onSuccess(result: File) {
                                            FinAppTrace.d(tag, "Pre downloadSubpackage onSuccess")
                                            applyDownloadedFile(null)
                                        }

                                        override fun onError(code: Int, message: String?) {
                                            FinAppTrace.d(tag, "Pre downloadSubpackage onError " + code + ", " + message)
                                            reportFailure(message ?: "")
                                        }
                                    })
                                }
                            } else {
                                // With no update, only the framework version may change in the
                                // stored record.
                                applyFrameworkVersion()
                            }
                            // Runs on every successful framework fetch, whether or not an update
                            // was needed. The certificate state follows the server's isNeedCrt for
                            // the applet's group.
                            if (applet.isNeedCrt) {
                                fetchDomainCrts(applet.groupId ?: "")
                            } else {
                                clearDomainCrts(applet.groupId ?: "")
                            }
                        },
                        onFailure = getFrameworkVersionError@{
                            // A framework failure is only logged, so a pending update is never
                            // downloaded and the local package stays in use.
                            FailureLogger.logFailure(it)
                        }
                    )
                },
                { error ->
                    FinAppTrace.e(tag, "startAppThenCheckUpdate startApp local not null getAppletInfo " +
                            "error : ${error.error} & ${error.errorMsg}")
                    // Other error codes are only logged, and the already loaded local applet keeps
                    // running.
                    if (error.errorCode.isEqual(4) ||
                            error.errorCode.isEqual(5)) {
                        showError(
                                error.getErrorTitle(activity),
                                error.errorMsg
                        )
                    }
                }
            )
        }
    }

    /**
     * The base setup in super.onCreate runs before the check begins.
     */
    override fun onCreate() {
        super.onCreate()
        startAppThenCheckUpdate()
    }

    /**
     * Pushes the refreshed appInfo into the container and marks the components active.
     */
    fun showAppInfo(appInfo: FinAppInfo) {
        finAppletContainer.updateFinAppInfo(appInfo)
        components.setActive(true)
    }

    fun showErrorPage(title: String, message: String) {
        components.showErrorDialog(true, title, message)
    }

    /**
     * Shares the companion tag with the rest of the class.
     */
    object FailureLogger {

        @JvmStatic
        fun logFailure(failureInfo: String) {
            FinAppTrace.d(tag, "getFramework failed : $failureInfo")
        }
    }

    companion object {

        private const val tag = "CheckUpdateState"
    }
}
