/*
 * Defines the host-side contract for launching and managing applets. The startApplet overloads
 * differ only in how the applet is located: by id, through an API server, from offline or local
 * files, from assets, a decrypt request or a QR code. The other methods look up paths, close
 * applets, run JavaScript, exchange calls across processes and query the record of used applets.
 * Handlers and callbacks are installed through setters, and operations such as screenshot, callJS,
 * search and QR parsing report their results through callback objects rather than return values.
 */
package com.syvonix.lib.applet.sdk.api

import android.content.Context
import android.graphics.Bitmap

import com.syvonix.lib.applet.anim.Anim
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest

interface IAppletApiManager {

    fun startApplet(context: Context, appId: String)

    fun startApplet(context: Context, appId: String, startParams: Map<String, String>)

    /**
     * In Kotlin, a call with only context and appId resolves to the overload that needs no default
     * arguments, so this one is reached only when sequence or startParams is passed.
     */
    fun startApplet(
        context: Context,
        appId: String,
        sequence: Int? = null,
        startParams: FinAppInfo.StartParams? = null
    )

    /**
     * A call with three strings lands here: the second is apiServer and the third is appId.
     * Swapping them type-checks but targets the wrong server.
     */
    fun startApplet(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int? = null,
        startParams: FinAppInfo.StartParams? = null
    )

    /**
     * startParams has a default but is followed by parameters without one, so that default can be
     * used only when offlineLibraryPath and offlineAppletPath are passed as named arguments.
     */
    fun startApplet(
        context: Context,
        apiServer: String,
        appId: String,
        startParams: FinAppInfo.StartParams? = null,
        offlineLibraryPath: String,
        offlineAppletPath: String
    )

    fun startApplet(context: Context, startAppletDecryptRequest: StartAppletDecryptRequest)

    fun startAppletByQrcode(context: Context, qrCode: String, callback: FinCallback<String>?)

    /**
     * The framework and the applet each get their own path and cache flag, and only the applet
     * also takes a password. Title, avatar, domain, packages and startParams are nullable, but the
     * paths are not.
     */
    fun startLocalApplet(
        context: Context,
        appId: String,
        appTitle: String?,
        appAvatar: String?,
        appRuntimeDomain: AppRuntimeDomain?,
        packages: List<Package>?,
        startParams: FinAppInfo.StartParams?,
        frameworkPath: String,
        frameworkUseCache: Boolean,
        appletPath: String,
        appletPassword: String,
        appletUseCache: Boolean
    )

    fun startAppletInAssets(context: Context, appInfo: FinAppInfo)

    /**
     * Like the other path getters below, this returns a nullable String, so callers must handle
     * the case where no path is available for the appId.
     */
    fun getAppletTempPath(context: Context, appId: String): String?

    // 获取小程序的用户目录地址
    fun getAppletUserDataPath(context: Context, appId: String): String?

    // 获取小程序的源文件目录地址
    fun getAppletSourcePath(context: Context, appId: String): String?

    // 将小程序内的文件路径转换为绝对路径
    fun getFinFileAbsolutePath(
        context: Context,
        appId: String,
        filePath: String
    ): String?

    fun closeApplet(appId: String)

    fun closeApplets()

    fun finishRunningApplet(appId: String)

    fun finishAllRunningApplets()

    fun clearApplets()

    fun setActivityTransitionAnim(anim: Anim)

    fun setAppletHandler(appletHandler: IAppletHandler)

    fun captureAppletPicture(appId: String, callback: FinCallback<Bitmap>)

    fun callJS(
        appId: String,
        funcName: String?,
        funcParams: String?,
        webViewId: Int,
        callback: FinCallback<String?>
    )

    fun sendCustomEvent(appId: String, params: String)

    /**
     * Unlike the overload above, this one takes a Context instead of an appId. The deprecation
     * points callers to FinAppProcessClient.sendCustomEvent.
     */
    @Deprecated("user FinAppProcessClient.sendCustomEvent")
    fun sendCustomEvent(context: Context, params: String)

    fun getCurrentWebViewURL(callback: FinCallback<String?>)

    fun getCurrentWebViewUserAgent(callback: FinCallback<String>)

    /**
     * Takes the same name, params and callback as IAppletProcessApiManager.callInMainProcess, in
     * the opposite direction. The callback is nullable, so the caller may pass no reply channel.
     */
    fun callInAppletProcess(
        appId: String,
        name: String,
        params: String?,
        callback: FinCallback<String?>?
    )

    fun setAppletProcessCallHandler(appletProcessCallHandler: AppletProcessCallHandler)

    /**
     * The handler receives the name and params from the other side, plus a nullable callback for
     * replying. It must check the callback for null before answering.
     */
    interface AppletProcessCallHandler {
        fun onAppletProcessCall(name: String, params: String?, callback: FinCallback<String?>?)
    }

    fun setAppletSessionCallback(appletSessionCallback: AppletSessionCallback)

    interface AppletSessionCallback {
        fun onAppletSessionInvalid(appId: String)
    }

    fun setAppletLifecycleCallback(appletLifecycleCallback: IAppletLifecycleCallback)

    fun getCurrentAppletId(): String?

    fun getAppletInfo(appId: String): FinAppInfo?

    fun getUsedApplets(): List<FinApplet>

    fun getUsedApplet(appId: String): FinApplet?

    fun isUsedApplet(appId: String): Boolean

    fun removeAllUsedApplets()

    fun removeUsedApplet(appId: String)

    /**
     * The return type is nullable, so callers must allow for no process id being available for the
     * appId.
     */
    fun getFinAppProcessId(appId: String): Int?

    /**
     * 删除cookie
     */
    fun removeCookie(context: Context, appId: String, url: String)

    /**
     * 设置cookie
     */
    fun setCookie(context: Context, appId: String, url: String, cookie: String)


    /**
     * Search reports through FinCallback, while QR parsing below uses FinSimpleCallback.
     * Implementers must answer each through its own callback type.
     */
    fun searchApplet(
        searchAppletRequest: SearchAppletRequest,
        callback: FinCallback<SearchAppletResponse>
    )

    fun parseAppletInfoFromWXQrCode(
        qrCode: String,
        apiServer: String,
        callback: FinSimpleCallback<ParsedAppletInfo>
    )
}
