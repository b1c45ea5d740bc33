/*
 * Exposes the applet SDK's public API by delegating each call to one of three collaborators: the
 * shared applet manager on FinAppClient, the FinAppProcessPool registry of running applet
 * processes, or the ProcessBridge that talks to those processes. Start, path, search and history
 * calls are passed to FinAppClient.finAppManager, and every such call quietly does nothing or
 * returns null, false or an empty list while that manager is null. Calls aimed at a live applet go
 * through ProcessBridge.dispatch with one lambda for the matched process and one for when none
 * matched. Callers get results only through their callbacks. Cookie and custom-event calls may
 * instead send permission-guarded broadcasts.
 */
package com.syvonix.lib.applet.api.impl

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.syvonix.lib.applet.anim.Anim
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.FinAppProcessPool
import com.syvonix.lib.applet.ipc.IApiCallback
import com.syvonix.lib.applet.ipc.IBitmapCallback
import com.syvonix.lib.applet.ipc.ProcessBridge
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.webview.CookieManagerHelper as WebViewCookieManager
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import com.syvonix.lib.applet.sdk.model.ParsedAppletInfo
import com.syvonix.lib.applet.sdk.model.SearchAppletRequest
import com.syvonix.lib.applet.sdk.model.SearchAppletResponse
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest
import com.google.gson.JsonElement
import com.google.gson.JsonObject

internal class AppletApiManagerImpl : IAppletApiManager {

    /**
     * Created on first use and used only when no process is registered for the target appId, so
     * cookies are then changed directly in the calling process.
     */
    private val cookieManager by lazy { WebViewCookieManager() }

    override fun startApplet(context: Context, appId: String) {
        FinAppClient.finAppManager?.startApp(context, appId)
    }

    override fun startApplet(context: Context, appId: String, startParams: Map<String, String>) {
        FinAppClient.finAppManager?.startApp(context, appId, null, startParams)
    }

    override fun startApplet(
        context: Context,
        appId: String,
        sequence: Int?,
        startParams: FinAppInfo.StartParams?
    ) {
        FinAppClient.finAppManager?.startApp(context, appId, sequence, startParams)
    }

    override fun startApplet(
        context: Context,
        apiServer: String,
        appId: String,
        sequence: Int?,
        startParams: FinAppInfo.StartParams?
    ) {
        FinAppClient.finAppManager?.startApp(context, apiServer, appId, sequence, startParams)
    }

    override fun startApplet(
        context: Context,
        apiServer: String,
        appId: String,
        startParams: FinAppInfo.StartParams?,
        offlineLibraryPath: String,
        offlineAppletPath: String
    ) {
        // The applet is started whether or not the offline framework and applet could be preloaded
        FinAppClient.finAppManager?.preloadFramework(
            context,
            apiServer,
            offlineLibraryPath,
            object : FinCallback<String> {
                // Chains the second preload step: the version reported by the framework preload is
                // passed to the applet preload, so the applet is preloaded only after the
                // framework step succeeds.
                override fun onSuccess(frameworkVersion: String?) {
                    FinAppClient.finAppManager?.preloadApplet(
                        context,
                        apiServer,
                        appId,
                        frameworkVersion!!,
                        offlineAppletPath,
                        object : FinCallback<String> {
                            // Progress is ignored; only completion or failure decides when
                            // startApp runs.
                            override fun onProgress(status: Int, info: String?) {
                            }

                            // On failure the applet is still started, with a null sequence,
                            // exactly as on success.
                            override fun onError(code: Int, error: String?) {
                                FinAppClient.finAppManager?.startApp(
                                    context,
                                    apiServer,
                                    appId,
                                    null,
                                    startParams
                                )
                            }

                            override fun onSuccess(result: String?) {
                                FinAppClient.finAppManager?.startApp(
                                    context,
                                    apiServer,
                                    appId,
                                    null,
                                    startParams
                                )
                            }
                        })
                }

                override fun onProgress(status: Int, info: String?) {
                }

                // If the framework preload fails, the applet preload is skipped entirely and the
                // applet is started straight away.
                override fun onError(code: Int, error: String?) {
                    FinAppClient.finAppManager?.startApp(context, apiServer, appId, null, startParams)
                }
            })
    }

    override fun startApplet(context: Context, startAppletDecryptRequest: StartAppletDecryptRequest) {
        FinAppClient.finAppManager?.startApplet(context, startAppletDecryptRequest)
    }

    override fun startAppletByQrcode(
        context: Context,
        qrCode: String,
        callback: FinCallback<String>?
    ) {
        FinAppClient.finAppManager?.startAppletByQrcode(context, qrCode, callback)
    }

    override fun startLocalApplet(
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
    ) {
        // Only id, title, avatar and start params are set; every other FinAppInfo field keeps its
        // default.
        val finAppInfo = FinAppInfo().apply {
            this.appId = appId
            this.appTitle = appTitle
            this.appAvatar = appAvatar
            this.startParams = startParams
        }
        FinAppClient.finAppManager?.startLocalApplet(
            context,
            finAppInfo,
            appRuntimeDomain,
            packages,
            frameworkPath,
            frameworkUseCache,
            appletPath,
            appletPassword,
            appletUseCache
        )
    }

    override fun startAppletInAssets(context: Context, appInfo: FinAppInfo) {
        // Only a host app whose package name equals this literal may start applets from assets.
        // Any other caller gets an UnsupportedOperationException rather than a silent no-op.
        if ("com.syvonix.finosprite" == context.packageName) {
            FinAppClient.finAppManager?.startAppletInAssets(context, appInfo)
        } else {
            throw UnsupportedOperationException("The current application is not allowed to call startAppletInAssets")
        }
    }

    override fun getAppletSourcePath(context: Context, appId: String): String? {
        // A blank appId, for example "" or "  ", returns null without asking the manager.
        if (appId.isBlank()) {
            return null
        }
        return FinAppClient.finAppManager?.getAppletSourcePath(context, appId)
    }

    override fun getFinFileAbsolutePath(context: Context, appId: String, filePath: String): String? {
        // Unlike the source and temp path lookups, there is no blank-appId check here, so the
        // manager receives the arguments as given.
        return FinAppClient.finAppManager?.getFinFileAbsolutePath(context, appId, filePath)
    }

    override fun getAppletTempPath(context: Context, appId: String): String? {
        if (appId.isBlank()) {
            return null
        }
        return FinAppClient.finAppManager?.getAppletTempPath(context, appId)
    }

    override fun getAppletUserDataPath(context: Context, appId: String): String? {
        return FinAppClient.finAppManager?.getAppletUserDataPath(context, appId)
    }

    override fun closeApplet(appId: String) {
        // Kills the process only if the pool has one registered for this appId; an unknown appId
        // does nothing.
        FinAppProcessPool.getFinAppProcess(appId)?.let {
            ProcessBridge.instance.killProcess(it)
        }
    }

    override fun closeApplets() {
        FinAppProcessPool.getFinAppProcesses().forEach { finAppProcess ->
            ProcessBridge.instance.killProcess(finAppProcess)
        }
    }

    override fun finishRunningApplet(appId: String) {
        // Unlike closeApplet, this passes the appId itself to the bridge instead of looking up a
        // pool entry first.
        ProcessBridge.instance.killProcess(appId)
    }

    override fun finishAllRunningApplets() {
        ProcessBridge.instance.killAll()
    }

    override fun clearApplets() {
        // Running applet processes are killed before the manager clears stored applets, so
        // clearing also ends every running applet.
        finishAllRunningApplets()
        FinAppClient.finAppManager?.clearApplets()
    }

    override fun setActivityTransitionAnim(anim: Anim) {
        // The top-level function is fully qualified because it shares this method's name; an
        // unqualified call would resolve to this member and recurse.
        com.syvonix.lib.applet.anim.setActivityTransitionAnim(anim)
    }

    override fun setAppletHandler(appletHandler: IAppletHandler) {
        // Stored globally on FinAppClient, so it replaces any handler set earlier, through any
        // instance.
        FinAppClient.appletHandler = appletHandler
    }

    override fun captureAppletPicture(appId: String, callback: FinCallback<Bitmap>) {
        // The first lambda runs with the matched process as it, the second when no process matches
        // appId. Each path reports to the callback exactly once.
        ProcessBridge.instance.dispatch(appId, {
            ProcessBridge.instance.captureBitmap(it, object : IBitmapCallback.BitmapCallbackStub() {
                override fun onBitmap(bitmap: Bitmap?) {
                    // A null bitmap from the applet process becomes error -1, while a missing
                    // process is reported with code 0.
                    if (bitmap == null) {
                        callback.onError(-1, "Capture bitmap failed")
                    } else {
                        callback.onSuccess(bitmap)
                    }
                }
            })
        }, {
            FinAppTrace.d("callJS, no applet process matched! $appId")
            callback.onError(0, "no applet process")
        })
    }

    override fun callJS(
        appId: String,
        funcName: String?,
        funcParams: String?,
        webViewId: Int,
        callback: FinCallback<String?>
    ) {
        ProcessBridge.instance.dispatch(appId, {
            ProcessBridge.instance.callJsFunction(
                it,
                funcName,
                funcParams,
                webViewId,
                object : IApiCallback.ApiCallbackStub() {
                    // A null result is turned into an empty string, so callers see "" rather than
                    // null on success.
                    override fun onResult(result: String?) {
                        callback.onSuccess(result.orEmpty())
                    }

                    override fun onError(code: Int, message: String?) {
                        // The original error code and message are discarded. Callers can tell
                        // failures apart only by code: -1 for a failed call, -2 for cancel, 0 for
                        // no matching process.
                        callback.onError(-1, "Call js function failed!")
                    }

                    override fun onCancel() {
                        callback.onError(-2, "canceled")
                    }
                })
        }, {
            FinAppTrace.d("callJS, no applet process matched! $appId")
            callback.onError(0, "no applet process")
        })
    }

    override fun sendCustomEvent(appId: String, params: String) {
        ProcessBridge.instance.dispatch(appId, {
            // The custom event goes to the applet's process as "onCustomEvent" with webViewId 0.
            // Results, failures and cancels are only logged, so the caller gets no feedback, and a
            // missing process is also only logged.
            ProcessBridge.instance.sendEvent(
                it,
                "onCustomEvent",
                params,
                0,
                object : IApiCallback.ApiCallbackStub() {
                    override fun onResult(result: String?) {
                        FinAppTrace.d("sendCustomEvent:success : ${it.appId}")
                    }

                    override fun onError(code: Int, message: String?) {
                        FinAppTrace.d("sendCustomEvent:fail : ${it.appId}")
                    }

                    override fun onCancel() {
                        FinAppTrace.d("sendCustomEvent:cancel : ${it.appId}")
                    }
                })
        }, {
            FinAppTrace.d("sendCustomEvent, no applet process matched! $appId")
        })
    }

    override fun sendCustomEvent(context: Context, params: String) {
        // Unlike the appId overload, this does not go through ProcessBridge. It broadcasts one
        // fixed action, passing the event name and params as extras, and only receivers holding
        // the permission from broadcastPermission get it.
        val intent = Intent("ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER")
        intent.putExtra("event", "onCustomEvent")
        intent.putExtra("params", params)
        context.sendBroadcast(intent, broadcastPermission(context))
    }

    override fun getCurrentWebViewURL(callback: FinCallback<String?>) {
        // The target is whichever applet the pool records as current, not one the caller picks.
        // With none, the call fails at once with code 0 and never reaches the bridge.
        val appId = getCurrentAppletId()
        if (appId == null) {
            callback.onError(0, "no applet running : $appId")
            return
        }
        ProcessBridge.instance.dispatch(appId, {
            ProcessBridge.instance.getWebViewInfo(it, object : IApiCallback.ApiCallbackStub() {
                override fun onResult(result: String?) {
                    FinAppTrace.d("getCurrentWebViewURL:success : ${it.appId}")
                    // The web view info arrives as a JSON string and only its url member is read.
                    // A primitive value is returned as a string, while a missing member or a
                    // nested object or array yields null. For example, {"url":{"a":1}} delivers
                    // null to onSuccess.
                    val jsonObject = gSon.fromJson(result, JsonObject::class.java)
                    val url =
                        jsonObject.get("url")?.takeIf { jsonElement: JsonElement -> jsonElement.isJsonPrimitive }
                            ?.asString
                    callback.onSuccess(url)
                }

                override fun onError(code: Int, message: String?) {
                    FinAppTrace.d("getCurrentWebViewURL:fail : ${it.appId}")
                    // Error codes here differ from callJS: failure is 0 and cancel is -1, the same
                    // as for a missing process.
                    callback.onError(0, "failed")
                }

                override fun onCancel() {
                    FinAppTrace.d("getCurrentWebViewURL:cancel : ${it.appId}")
                    callback.onError(-1, "canceled")
                }
            })
        }, {
            FinAppTrace.d("getCurrentWebViewURL, no applet process matched! $appId")
            callback.onError(0, "no applet process")
        })
    }

    override fun getCurrentWebViewUserAgent(callback: FinCallback<String>) {
        val appId = getCurrentAppletId()
        if (appId == null) {
            callback.onError(0, "no applet running")
            return
        }
        ProcessBridge.instance.dispatch(appId, {
            // Uses the same web view info call as getCurrentWebViewURL but reads the userAgent
            // member, with the same rule that a missing or non-primitive value gives null.
            ProcessBridge.instance.getWebViewInfo(it, object : IApiCallback.ApiCallbackStub() {
                override fun onResult(result: String?) {
                    FinAppTrace.d("getCurrentWebViewUserAgent:success : ${it.appId}")
                    val jsonObject = gSon.fromJson(result, JsonObject::class.java)
                    val userAgent =
                        jsonObject.get("userAgent")?.takeIf { jsonElement: JsonElement -> jsonElement.isJsonPrimitive }
                            ?.asString
                    callback.onSuccess(userAgent)
                }

                override fun onError(code: Int, message: String?) {
                    FinAppTrace.d("getCurrentWebViewUserAgent:fail : ${it.appId}")
                    callback.onError(0, "failed")
                }

                override fun onCancel() {
                    FinAppTrace.d("getCurrentWebViewUserAgent:cancel : ${it.appId}")
                    callback.onError(-1, "canceled")
                }
            })
        }, {
            FinAppTrace.d("getCurrentWebViewUserAgent, no applet process matched! $appId")
            callback.onError(0, "no applet process")
        })
    }

    override fun callInAppletProcess(
        appId: String,
        name: String,
        params: String?,
        callback: FinCallback<String?>?
    ) {
        // Runs a named call inside the applet's process and relays its string result. The callback
        // is optional; when it is null, outcomes are only logged, so the call is fire-and-forget.
        ProcessBridge.instance.dispatch(appId, {
            ProcessBridge.instance.invokeInProcess(
                it,
                name,
                params,
                object : IApiCallback.ApiCallbackStub() {
                    override fun onResult(result: String?) {
                        FinAppTrace.d("callInAppletProcess:success : ${it.appId}")
                        callback?.onSuccess(result)
                    }

                    override fun onError(code: Int, message: String?) {
                        FinAppTrace.d("callInAppletProcess:fail : ${it.appId}")
                        // The applet-side error details are dropped: failure is always code 0 with
                        // "failure", and cancel is -1.
                        callback?.onError(0, "failure")
                    }

                    override fun onCancel() {
                        FinAppTrace.d("callInAppletProcess:cancel : ${it.appId}")
                        callback?.onError(-1, "cancel")
                    }
                })
        }, {
            FinAppTrace.d("callInAppletProcess, no applet process matched! $appId")
            callback?.onError(0, "no applet process")
        })
    }

    /**
     * These three setters each store a single global callback on FinAppClient, so a later call
     * replaces the earlier one and no registration is per instance.
     */
    override fun setAppletProcessCallHandler(appletProcessCallHandler: IAppletApiManager.AppletProcessCallHandler) {
        FinAppClient.appletProcessCallHandler = appletProcessCallHandler
    }

    override fun setAppletSessionCallback(appletSessionCallback: IAppletApiManager.AppletSessionCallback) {
        FinAppClient.appletSessionCallback = appletSessionCallback
    }

    override fun setAppletLifecycleCallback(appletLifecycleCallback: IAppletLifecycleCallback) {
        FinAppClient.appletLifecycleCallback = appletLifecycleCallback
    }

    override fun getCurrentAppletId(): String? {
        // Reads the pool's current applet id; null means no applet is current, which the web view
        // getters treat as an error.
        return FinAppProcessPool.currentAppId
    }

    override fun getAppletInfo(appId: String): FinAppInfo? {
        return FinAppClient.finAppManager?.getAppInfo(appId)
    }

    override fun getUsedApplets(): List<FinApplet> {
        // An absent manager yields an empty list rather than null.
        return FinAppClient.finAppManager?.usedApplets ?: emptyList()
    }

    override fun getUsedApplet(appId: String): FinApplet? {
        return FinAppClient.finAppManager?.getUsedApplet(appId)
    }

    override fun isUsedApplet(appId: String): Boolean {
        return FinAppClient.finAppManager?.isUsedApplet(appId) ?: false
    }

    override fun removeAllUsedApplets() {
        // Delegates to clearApplets, so removing all used applets also kills every running applet
        // process.
        clearApplets()
    }

    override fun removeUsedApplet(appId: String) {
        FinAppClient.finAppManager?.removeUsedApplet(appId)
    }

    override fun getFinAppProcessId(appId: String): Int? {
        // Null when no process is registered for appId. The cookie methods use this null check to
        // decide between local handling and a broadcast.
        return FinAppProcessPool.getFinAppProcess(appId)?.processId
    }

    override fun removeCookie(context: Context, appId: String, url: String) {
        // With no running process the cookies for url are cleared locally. Otherwise an
        // appId-suffixed action is broadcast, so that only receivers registered for this applet's
        // action and holding the permission handle the removal.
        if (getFinAppProcessId(appId) == null) {
            cookieManager.clearCookies(url)
        } else {
            val intent = Intent("ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE.$appId")
            intent.putExtra("appId", appId)
            intent.putExtra("url", url)
            context.sendBroadcast(intent, broadcastPermission(context))
        }
    }

    override fun setCookie(context: Context, appId: String, url: String, cookie: String) {
        // Follows the same rule as removeCookie: the cookie is set locally when no process runs,
        // or is broadcast on an appId-suffixed action with the cookie string as an extra.
        if (getFinAppProcessId(appId) == null) {
            cookieManager.setCookie(url, cookie)
        } else {
            val intent = Intent("ACTION_SERVICE_SUBSCRIBE_COOKIE_SET.$appId")
            intent.putExtra("appId", appId)
            intent.putExtra("url", url)
            intent.putExtra("cookie", cookie)
            context.sendBroadcast(intent, broadcastPermission(context))
        }
    }

    override fun searchApplet(
        searchAppletRequest: SearchAppletRequest,
        callback: FinCallback<SearchAppletResponse>
    ) {
        // Results and errors come only through the callback; if the manager is null the callback
        // is never invoked.
        FinAppClient.finAppManager?.searchApplets(searchAppletRequest, callback)
    }

    override fun parseAppletInfoFromWXQrCode(
        qrCode: String,
        apiServer: String,
        callback: FinSimpleCallback<ParsedAppletInfo>
    ) {
        // As with searchApplet, a null manager means the callback is never called, so callers
        // should not wait on it unconditionally.
        FinAppClient.finAppManager?.parseAppletInfoFromWXQrCode(qrCode, apiServer, callback)
    }
}
