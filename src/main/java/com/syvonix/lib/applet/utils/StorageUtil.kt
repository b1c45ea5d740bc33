package com.syvonix.lib.applet.utils

import android.content.Context
import com.syvonix.lib.applet.model.FinAppUnzippedInfo
import java.io.File

/**
 * The SDK's folders under the names this folder's callers use; the layout itself is
 * [FinAppFileUtil]'s.
 */
object StorageUtil {

    /**
     * The SDK's folder name under the app's files folder.
     */
    @JvmStatic
    fun getStorageDirName(): String = "finapplet"

    @JvmStatic
    fun getTempDir(context: Context): File = FinAppFileUtil.getGlobalTempDir(context)

    @JvmStatic
    fun getImageLoaderPath(context: Context): String = FinAppFileUtil.getImageLoaderDirPath(context)

    @JvmStatic
    fun getFrameworkDirPath(context: Context, storeName: String): String =
        FinAppFileUtil.getFrameworkDirPath(context, storeName)

    @JvmStatic
    fun getFrameworkArchivesPath(context: Context, storeName: String): String =
        FinAppFileUtil.getFrameworkDirPath(context, storeName)

    @JvmStatic
    fun getFrameworkDir(context: Context, storeName: String, frameworkVersion: String): File =
        FinAppFileUtil.getFrameworkDir(context, storeName, frameworkVersion)

    @JvmStatic
    fun getServiceHtmlFile(context: Context, storeName: String, frameworkVersion: String): File =
        FinAppFileUtil.getServiceHtmlFile(context, storeName, frameworkVersion)

    @JvmStatic
    fun getMiniAppSourceDir(context: Context, storeName: String, frameworkVersion: String, appId: String): File =
        FinAppFileUtil.getSourceDir(context, storeName, frameworkVersion, appId)

    /**
     * The folder holding every archive of one applet.
     */
    @JvmStatic
    fun getAppArchiveDir(context: Context, storeName: String, appId: String): File =
        FinAppFileUtil.getStoreSubDir(context, storeName, appId)

    @JvmStatic
    fun getAppletArchivePath(
        context: Context,
        storeName: String,
        appId: String,
        appType: String,
        appVersion: String,
        md5: String
    ): String = FinAppFileUtil.getVersionDirPath(context, storeName, appId, appType, appVersion, md5)

    @JvmStatic
    fun getUnzippedAppInfo(context: Context, storeName: String, frameworkVersion: String, appId: String): FinAppUnzippedInfo? =
        FinAppFileUtil.loadUnzippedInfo(context, storeName, frameworkVersion, appId)

    /**
     * Marks [appId] as the applet running on [storeName] in this process.
     */
    @JvmStatic
    fun saveStoreAppId(context: Context, storeName: String, appId: String?) {
        runningApps[storeName] = appId ?: return
    }

    /**
     * The applet has closed: its temp files (under every framework version) are removed and the
     * mark from [saveStoreAppId] is cleared.
     */
    @JvmStatic
    fun release(context: Context, storeName: String, appId: String?) {
        appId ?: return
        if (runningApps[storeName] == appId) runningApps.remove(storeName)
        val environments = File(FinAppFileUtil.getJsDirPath(context, storeName)).listFiles() ?: return
        environments.filter { it.isDirectory && it.name.startsWith("environment-") }.forEach { env ->
            File(File(File(env, "app"), appId), "temp").listFiles()?.forEach { it.delete() }
        }
    }

    private val runningApps = java.util.concurrent.ConcurrentHashMap<String, String>()
}
