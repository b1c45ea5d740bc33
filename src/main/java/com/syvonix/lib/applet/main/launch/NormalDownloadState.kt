/*
 * Launches an applet by fetching its metadata, then its framework info, then its package, with
 * each stage fed the FinApplet returned by the metadata stage through StartupTaskRunner. If the
 * device is offline, an error dialog is shown instead and no task starts. Several callbacks write
 * to the shared appInfo, so fields set early, such as sequence, are overwritten by later stages.
 * When every stage succeeds, the applet is cached and either exited or restarted and finished
 * before loadApplet runs.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.orDefault
import com.syvonix.lib.applet.ext.screen.replaceApplet
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.main.loader.LoadResult
import com.syvonix.lib.applet.main.loader.StartupTaskRunner
import com.syvonix.lib.applet.modules.common.CommonUtils
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.uniplugins_mopsdk.R
import java.io.File

/**
 * Launcher state that starts the download chain from onCreate.
 */
internal class NormalDownloadState(
    activity: FinAppHomeActivity,
    appInfo: FinAppInfo,
    finAppletEventCallback: FinAppletEventCallback
) : AppletLauncher(activity, appInfo, finAppletEventCallback) {

    companion object {
        private const val TAG = "NormalDownloadState"
    }

    /**
     * Builds the whole task chain and starts it in one expression. The offline check returns
     * before any request, so no error is recorded in that case.
     */
    private fun startDownload() {
        // 网络不可用
        if (!CommonUtils.isNetworkConnected(activity)) {
            val title = activity.getString(R.string.fin_applet_network_is_not_connected)
            val message = activity.getString(R.string.fin_applet_check_network_then_start_applet)
            showErrorDialog(title, message.replaceApplet(finAppConfig.appletText))
            return
        }

        // These values are captured before the chain runs, so events and error records keep the
        // requested appId even after onSuccess overwrites appInfo.appId.
        val appId = appInfo.appId.orEmpty()
        val sequence = appInfo.sequence
        val appType = appInfo.appType.orEmpty()
        val finStoreConfig = appInfo.finStoreConfig

        val grayConfigs = appInfo.grayAppletVersionConfigs

        StartupTaskRunner().withPreTask(object : StartupTaskRunner.LoadTask<Unit, FinApplet, ApiError>() {
            override fun onError(error: ApiError) {
                showErrorDialog(
                    error.getErrorTitle(activity),
                    error.errorMsg
                )
                // No applet info exists yet, so version, framework version and group are passed as
                // empty strings, and a missing sequence is sent through orDefault(-1).
                recordAccessException(
                    appId, "", sequence.orDefault(-1).toInt(),
                    appType,
                    false,
                    "",
                    "",
                    finStoreConfig.apiServer, error.errorMsg
                )
            }

            override fun load(unit: Unit): LoadResult<FinApplet, ApiError> {
                finAppletEventCallback.onEvent(appId, "get_applet_info_start", true)
                // Converts the query result's data and error into the LoadResult the runner
                // expects; the fourth argument is passed as null.
                return finAppInfoManager.queryApplet(appId, appType, sequence, null, grayConfigs).let { LoadResult(it.data, it.error) }
            }

            override fun onSuccess(applet: FinApplet) {
                FinAppTrace.d(TAG, "setPreGetAppletInfoTask onSuccess ")
                finAppletEventCallback.onEvent(appId, "get_applet_info_done", true)
                // Copies server metadata onto the shared appInfo, which restartApplet below and
                // later stages read.
                appInfo.apply {
                    this.appId = applet.id.orDefault(appId)
                    codeId = applet.codeId
                    userId = applet.developer
                    developerStatus = applet.developerStatus

                    appAvatar = applet.icon
                    appDescription = applet.description
                    appTitle = applet.name

                    appThumbnail = applet.thumbnail

                    appVersion = applet.version
                    appVersionDescription = applet.versionDescription
                    this.sequence = applet.sequence
                    isGrayVersion = applet.inGrayRelease
                    groupId = applet.groupId
                    groupName = applet.groupName
                    info = applet.info
                    frameworkVersion = applet.frameworkVersion

                    createdBy = applet.createdBy
                    createdTime = applet.createdTime
                    md5 = applet.fileMd5
                    packages = applet.packages

                    // Runs inside apply after every field is assigned, so the restart sees the
                    // refreshed metadata before the certificate step.
                    restartApplet(this)

                    // Certificates are fetched or cleared per group; a null groupId is passed as
                    // an empty string.
                    if (applet.isNeedCrt) {
                        fetchDomainCrts(applet.groupId ?: "")
                    } else {
                        clearDomainCrts(applet.groupId ?: "")
                    }
                }
            }

        }).withFrameworkTask(object : StartupTaskRunner.LoadTask<FinApplet, FrameworkInfo, ApiError>() {
            override fun onError(error: ApiError) {
                showErrorDialog(
                    error.getErrorTitle(activity),
                    error.errorMsg
                )
            }

            override fun load(params: FinApplet): LoadResult<FrameworkInfo, ApiError> {
                return frameworkManagerSync.fetchFrameworkInfo(
                    params.id.orEmpty(),
                    params.appletType.orEmpty(),
                    params.groupId.orEmpty(),
                    params.frameworkVersion.orEmpty(),
                    true
                )
            }

            override fun onSuccess(result: FrameworkInfo) {
                // The same version is written again in the listener's onSuccess, together with the
                // applet's own copy.
                appInfo.frameworkVersion = result.version
            }

        }).withAppletTask(object : StartupTaskRunner.PackageLoadTask() {
            // Intentionally empty, so failures are not shown twice; onResult below reports them.
            override fun onError(error: ApiError) {
                // 错误已在 onResult 中显示
            }

            override fun onResult(params: FinApplet, success: Boolean, message: String) {
                // On failure, logs the full applet details and shows the message as both title and
                // body.
                if (!success) {
                    recordAccessException(
                        appId, params.version.orEmpty(),
                        params.sequence.orDefault(-1).toInt(),
                        params.appletType.orEmpty(),
                        params.inGrayRelease,
                        params.frameworkVersion.orEmpty(),
                        params.groupId.orEmpty(),
                        finStoreConfig.apiServer,
                        message
                    )
                    showError(message, message)
                }
            }

            override fun loadPackageFile(params: FinApplet): LoadResult<File, ApiError> {
                finAppletEventCallback.onEvent(appId, "download_applet_start", true)
                return downloader.downloadAppletSync(params)
            }

            override fun onSuccess(result: StartupTaskRunner.MiniAppStats) {
                finAppletEventCallback.onEvent(appId, "download_applet_done", true)
            }

        }).start(object : StartupTaskRunner.StartupListener {
            override fun onFrameworkError(error: ApiError) {
                showErrorDialog(
                    error.getErrorTitle(activity),
                    error.errorMsg
                )
            }

            // Left empty; package failures are reported through PackageLoadTask.onResult.
            override fun onAppletError(error: ApiError) {
            }

            // Final step once all stages succeed. The framework version is set on both appInfo and
            // applet, so the cached record matches the running one.
            override fun onSuccess(applet: FinApplet, frameworkInfo: FrameworkInfo, stats: StartupTaskRunner.MiniAppStats) {
                appInfo.frameworkVersion = frameworkInfo.version
                applet.frameworkVersion = frameworkInfo.version

                val file = stats.file
                // Without a downloaded file, applet.path and appInfo.appPath keep their earlier
                // values.
                if (file != null) {
                    applet.path = file.absolutePath
                    appInfo.appPath = applet.path
                }

                // Caching happens after the path and version updates, so the stored applet holds
                // them.
                cacheApplet(applet)

                // A subpackaged applet is exited, not restarted and finished; loadApplet runs in
                // both branches.
                if (stats.isSubPackaged) {
                    exitApplet(appInfo)
                } else {
                    restartApplet(appInfo)
                    finishLaunch(appInfo)
                }
                loadApplet(applet)
            }
        })
    }

    /**
     * Base setup runs first, then the download chain begins.
     */
    override fun onCreate() {
        super.onCreate()

        startDownload()
    }
}
