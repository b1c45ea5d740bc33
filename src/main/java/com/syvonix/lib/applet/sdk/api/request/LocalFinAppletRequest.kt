/*
 * Builds a request that launches an applet from locally supplied data. The constructor fills a
 * FinAppInfo right away, and optional setters store the runtime domain, packages, cache flag,
 * avatar bitmap, applet package settings and API white list. startApplet forwards all of these to
 * the IAppStarter. Whether applet(...) was called decides which startLocalApplet overload is used.
 */
package com.syvonix.lib.applet.sdk.api.request

import android.content.Context
import android.graphics.Bitmap

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.utils.Base64Utils

class LocalFinAppletRequest(
    appId: String,
    appVersion: String?,
    appTitle: String?,
    appAvatar: String?,
    startParams: FinAppInfo.StartParams?,
    private val frameworkPath: String
) : IFinAppletRequest() {
    /**
     * Built once at construction and later mutated by setCustomScheme and startApplet, so those
     * changes persist across repeated starts.
     */
    private val appInfo: FinAppInfo = FinAppInfo().apply {
        this.appId = appId
        this.appVersion = appVersion
        this.appTitle = appTitle
        this.appAvatar = appAvatar
        this.startParams = startParams
    }

    private var appRuntimeDomain: AppRuntimeDomain? = null

    private var packages: List<Package>? = null

    private var frameworkUseCache: Boolean = false

    private var avatarBitmap: Bitmap? = null

    private var applet: AppletStartConfig? = null

    private var appApiWhiteList: List<String>? = null

    fun appRuntimeDomain(appRuntimeDomain: AppRuntimeDomain?): LocalFinAppletRequest {
        this.appRuntimeDomain = appRuntimeDomain
        return this
    }

    fun packages(packages: List<Package>?): LocalFinAppletRequest {
        this.packages = packages
        return this
    }

    fun frameworkUseCache(useCache: Boolean): LocalFinAppletRequest {
        this.frameworkUseCache = useCache
        return this
    }

    /**
     * Calling this again replaces the earlier config.
     */
    fun applet(appletPath: String, appletPassword: String, appletUseCache: Boolean): LocalFinAppletRequest {
        applet = AppletStartConfig(appletPath, appletPassword, appletUseCache)
        return this
    }

    fun avatarBitmap(avatar: Bitmap): LocalFinAppletRequest {
        avatarBitmap = avatar
        return this
    }

    fun extApiWhiteList(whiteList: List<String>?): LocalFinAppletRequest {
        appApiWhiteList = whiteList
        return this
    }

    /**
     * Writes straight into appInfo rather than a field of its own, unlike DecryptFinAppletRequest.
     */
    fun setCustomScheme(customScheme: Array<String>?): LocalFinAppletRequest {
        appInfo.customScheme = customScheme
        return this
    }

    override fun startApplet(context: Context, appStarter: IAppStarter?, callback: FinCallback<String>?) {
        // A set bitmap overrides the constructor's appAvatar with its Base64 text. If conversion
        // returns null, the constructor value is kept.
        avatarBitmap?.let { bitmap ->
            Base64Utils.bitmapToBase64(bitmap)?.let { avatar ->
                appInfo.appAvatar = avatar
            }
        }
        // With an applet config, the longer overload receives its path, password and cache flag.
        // If appStarter is null, the let yields null, so the run branch also executes, but its
        // call is skipped too and nothing starts.
        applet?.let {
            appStarter?.startLocalApplet(
                context,
                appInfo,
                appRuntimeDomain,
                packages,
                frameworkPath,
                frameworkUseCache,
                it.appletPath,
                it.appletPassword,
                it.appletUseCache,
                appApiWhiteList,
                isSingleTask,
                callback
            )
        } ?: run {
            appStarter?.startLocalApplet(
                context,
                appInfo,
                appRuntimeDomain,
                packages,
                frameworkPath,
                frameworkUseCache,
                appApiWhiteList,
                isSingleTask,
                callback
            )
        }

    }

    /**
     * Groups the three applet(...) arguments so that at start time they are either all present or
     * all absent.
     */
    private data class AppletStartConfig(
        val appletPath: String,
        val appletPassword: String,
        val appletUseCache: Boolean
    )
}
