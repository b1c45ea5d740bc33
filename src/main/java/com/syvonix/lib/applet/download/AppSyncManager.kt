/*
 * Keeps an applet's extracted code in a per-store, per-framework source directory in step with the
 * app info it is given. It does this by comparing the type, version and md5 of that info against a
 * saved record. syncApplet runs its work in the background and decides between a package-manager
 * path and a single-archive path. On the archive path it deletes the old directory and unzips the
 * archive, copying it out of assets first for local-assets applets. It saves the record after
 * success and reports the outcome once on the UI thread.
 */
package com.syvonix.lib.applet.download

import android.content.Context
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.doAsync
import com.syvonix.lib.applet.ext.screen.runOnUiThread
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.utils.FinAppFileUtil
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.Md5Util
import com.syvonix.lib.applet.utils.ZipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.IOException

/**
 * FinStore更新逻辑
 *
 */

class AppSyncManager {
    /**
     * Returns true when no saved record exists or when any of type, version or md5 differs. For
     * example, a saved version "1.0" against an incoming "1.1" gives true.
     */
    private fun isUpdateRequired(context: Context, appId: String, appType: String, appVersion: String, md5: String, storeName: String, frameworkVersion: String): Boolean {
        val unzipInfo = FinAppFileUtil.loadUnzippedInfo(context, storeName, frameworkVersion, appId)

        // 是否已经存在同版本代码
        return if (unzipInfo != null) {
            !(unzipInfo.appType == appType
                    && unzipInfo.appVersion == appVersion
                    && unzipInfo.appMd5 == md5)
        } else true
    }

    /**
     * Writes the record that isUpdateRequired compares against on the next sync, so the same
     * values will then count as current.
     */
    private fun saveUnzipInfo(context: Context, appId: String, appType: String, appVersion: String, md5: String, storeName: String, frameworkVersion: String) {
        FinAppFileUtil.saveUnzippedInfo(context, storeName, frameworkVersion, appId, FinAppUnzippedInfo(appId, appType, appVersion, md5))
    }

    /**
     * Success or failure reaches the caller only through resultHandler. Progress is reported
     * directly through callback.onProgress on the background thread.
     */
    fun syncApplet(context: Context, appInfo: FinAppInfo, callback: FinSimpleCallback<Any>) {
        doAsync(this) {
            // Switches to the UI thread and maps true to onSuccess(null) and false to onError(-1,
            // null).
            val resultHandler: (Boolean) -> Unit = {
                context.runOnUiThread {
                    if (it) {
                        callback.onSuccess(null)
                    } else {
                        callback.onError(-1, null)
                    }
                }
            }

            // Missing fields become empty strings, so a null field compares equal to an empty one
            // in the saved record.
            val appId = appInfo.appId ?: ""
            val appType = appInfo.appType ?: ""
            val appVersion = appInfo.appVersion ?: ""
            val md5 = appInfo.md5 ?: ""
            var appPath = appInfo.appPath
            val storeName = appInfo.finStoreConfig.storeName
            val isAppStdInternal = FinAppDataSource.isLocalAssetsApplet(appInfo)
            val frameworkVersion = appInfo.frameworkVersion
            val packages = appInfo.packages
            val pmgr = FinAppDataSource.packageManager

            val sourceDir = FinAppFileUtil.getSourceDir(context, storeName, frameworkVersion, appId)
            val sourceDirPath = sourceDir.absolutePath
            // With packages present, this path unzips nothing itself. A null or empty package list
            // fails at once.
            if (pmgr.hasPackages) {
                if (packages == null || packages.isEmpty()) {
                    resultHandler(false)
                } else {
                    if (isAppStdInternal) {
                        // Local-assets applets leave checking to the package manager, which
                        // receives the same result handler.
                        pmgr.checkLocalAssets(packages, resultHandler)
                    } else {
                        val updateRequired = isUpdateRequired(context, appId, appType, appVersion,
                                md5, storeName, frameworkVersion)
                        // An outdated applet has its old extracted directory removed and its new
                        // record saved. It is then reported as a success.
                        if (updateRequired) {
                            FileUtil2.deleteFile(sourceDirPath)
                            saveUnzipInfo(context, appId, appType, appVersion, md5, storeName, frameworkVersion)
                            resultHandler(true)
                        } else {
                            resultHandler(true)
                        }
                    }
                }
            } else {
                val updateRequired = isUpdateRequired(context, appId, appType, appVersion,
                        md5, storeName, frameworkVersion)

                // A matching record ends the sync here without touching the source directory.
                if (!updateRequired) {
                    FinAppTrace.d(TAG, "The applet archive file does not need to be unzipped once again")
                    resultHandler(true)
                    return@doAsync
                }

                // A local-assets applet's archive is copied from assets as "<appId>.zip" into the
                // app directory. For appId "abc", that is "abc.zip" appended to that directory
                // path. Any IOException clears appPath, which leads to a failure report below.
                if (isAppStdInternal) {
                    try {
                        val zipName = "$appId.zip"
                        val inputStream = context.assets.open(zipName)
                        appPath = FinAppFileUtil.getAppDirPath(context, appInfo)
                        appPath += zipName
                        FileUtil2.writeStreamToFile(inputStream, appPath!!)
                    } catch (e: IOException) {
                        e.printStackTrace()
                        appPath = null
                    }
                }

                // A null or blank path means there is no archive to extract.
                val unzip = appPath != null && appPath.isNotBlank()
                if (!unzip) {
                    resultHandler(false)
                } else {
                    // The old directory is cleared first, so files from an earlier version do not
                    // survive the extraction.
                    FileUtil2.deleteFile(sourceDirPath)
                    callback.onProgress(103, null)
                    // The archive is opened with a key derived from an MD5 over a fixed prefix
                    // plus appId.
                    ZipUtils.unzip(appPath, sourceDirPath, Md5Util.md5OfString("miniprogram" + appId), null,
                            object : ZipCallback {
                                override fun onStarted() {
                                    FinAppTrace.d(TAG, "onStarted")
                                }

                                override fun onSuccess() {
                                    FinAppTrace.d(TAG, "onSuccess")
                                    callback.onProgress(104, null)
                                    resultHandler(true)
                                    // The record is saved only after a successful unzip, so a
                                    // failed extraction does not mark this version as current.
                                    saveUnzipInfo(context, appId, appType, appVersion, md5, storeName, frameworkVersion)
                                }

                                override fun onFailure(message: String?) {
                                    FinAppTrace.d(TAG, "onFailure : $message")
                                    resultHandler(false)
                                }
                            })
                }
            }
        }
    }

    companion object {
        private const val TAG = "FinAppSyncManager"
    }
}
