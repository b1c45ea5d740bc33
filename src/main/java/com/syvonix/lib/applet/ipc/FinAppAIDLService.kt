/*
 * Runs in the host process and serves every FinAppAidlServer call from the applet side through one
 * Stub object. Process records go to FinAppProcessPool, stage notices to
 * FinAppClient.appletLifecycleCallback, report events to the event recorder and user-facing
 * requests to FinAppClient.appletHandler. When a handler answers through a callback, one of the
 * two appletCallback adapters wraps the applet's binder callback, so the handler only ever sees
 * IAppletHandler.IAppletCallback. Beyond that Stub the service holds no state; everything it reads
 * or changes lives in the FinAppClient objects, the pool and ProcessBridge.
 */
package com.syvonix.lib.applet.ipc

import android.app.Service
import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.os.IBinder
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.FinAppBaseActivity.Companion.MAP_KEY_TO_BACK_ENTER_ANIM
import com.syvonix.lib.applet.main.FinAppBaseActivity.Companion.MAP_KEY_TO_BACK_EXIT_ANIM
import com.syvonix.lib.applet.main.FinAppBaseActivity.Companion.MAP_KEY_TO_FRONT_ENTER_ANIM
import com.syvonix.lib.applet.main.FinAppBaseActivity.Companion.MAP_KEY_TO_FRONT_EXIT_ANIM
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.common.getEventRecorder
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.json.JSONObject

/**
 * The host-side service the applet processes bind to ("<package>.action.APP_AIDL_SERVER"). It
 * registers their listeners with ProcessBridge, keeps FinAppProcessPool up to date and answers their
 * calls with the host's handlers on FinAppClient. The applet side names each call by what it
 * reports (onAppStart, recordPageShowEvent, ...), and the methods below mostly carry that name;
 * the few that serve a call sent under another name say so beside them.
 */
class FinAppAIDLService : Service() {

    /**
     * Every bind gets this same server object, so all applet processes talk to one Stub.
     */
    override fun onBind(intent: Intent?): IBinder = server

    /**
     * A getter, not a stored value: each use reads FinAppClient again, so a callback the host sets
     * or replaces after the service started is the one called.
     */
    private val lifecycle get() = FinAppClient.appletLifecycleCallback

    /**
     * Read on each use for the same reason as lifecycle, so a handler installed later takes effect
     * without rebinding.
     */
    private val handler get() = FinAppClient.appletHandler

    /**
     * Calls from another process arrive on this process's binder threads, so the handlers below
     * run there unless they switch threads themselves.
     */
    private val server = object : FinAppAidlServer.Stub() {

        // The applet's IFinAppCallback reaches here as a binder-backed object and is handed to
        // ProcessBridge, through which the host can later call that applet process.
        override fun addListener(callback: IFinAppCallback) = ProcessBridge.instance.register(callback)

        override fun removeListener(callback: IFinAppCallback) = ProcessBridge.instance.unregister(callback)

        // the animations the host set with setActivityTransitionAnim
        override fun getActivityTransitionAnim(): Map<String, Any> = com.syvonix.lib.applet.anim.activityTransitionAnim.run {
            // Builds the map under the MAP_KEY_* names the activity side reads; the values go out
            // through Parcel.writeMap, so each must be a type a Parcel can write.
            mapOf(MAP_KEY_TO_FRONT_ENTER_ANIM to toFrontEnterAnim, MAP_KEY_TO_FRONT_EXIT_ANIM to toFrontExitAnim,
                MAP_KEY_TO_BACK_ENTER_ANIM to toBackEnterAnim, MAP_KEY_TO_BACK_EXIT_ANIM to toBackExitAnim)
        }

        override fun recordAppletUsage(appId: String) {
            FinAppClient.finAppManager?.recordUsage(appId)
        }

        // updateApp, syncApp and sendAppProcess all pass the record sent to updateFinAppProcess;
        // onAppCreate adds records and onAppDestroy and clearAppletProcess remove them.
        override fun updateApp(finAppProcess: FinAppProcess) = FinAppProcessPool.updateFinAppProcess(finAppProcess)

        override fun syncApp(finAppProcess: FinAppProcess) = FinAppProcessPool.updateFinAppProcess(finAppProcess)

        // The pool entry is added before the host's onCreate runs, so the host callback is called
        // after the record is already in the pool.
        override fun onAppCreate(finAppProcess: FinAppProcess) {
            FinAppProcessPool.addFinAppProcess(finAppProcess)
            lifecycle.onCreate(finAppProcess.appId)
        }

        // Mirrors onAppCreate: the record leaves the pool first, then the host's onDestroy is
        // told.
        override fun onAppDestroy(finAppProcess: FinAppProcess) {
            FinAppProcessPool.removeFinAppProcess(finAppProcess)
            lifecycle.onDestroy(finAppProcess.appId)
        }

        override fun sendAppProcess(finAppProcess: FinAppProcess) = FinAppProcessPool.updateFinAppProcess(finAppProcess)

        override fun onNavigationBarCloseButtonClicked(appId: String) = handler.onNavigationBarCloseButtonClicked(appId)

        override fun onAppStart(appId: String) = lifecycle.onStart(appId)

        override fun onAppResume(appId: String) = lifecycle.onResume(appId)

        override fun onAppPause(appId: String) = lifecycle.onPause(appId)

        override fun onAppStop(appId: String) = lifecycle.onStop(appId)

        // startApplet and setStorageItem do what onAppInitComplete and onAppFailure below do
        override fun startApplet(appId: String) = lifecycle.onInitComplete(appId)

        override fun setStorageItem(appId: String, message: String) = lifecycle.onFailure(appId, message)

        override fun onAppInitComplete(appId: String) = lifecycle.onInitComplete(appId)

        override fun onAppFailure(appId: String, message: String) = lifecycle.onFailure(appId, message)

        // Each value is replaced by its name, so the reply is a plain string map that
        // Parcel.writeMap can carry; keys stay as registered.
        override fun getRegisterNativeViews(): Map<String, String> =
            FinAppClient.nativeViewManager.getRegisterViews().mapValues { it.value.name }

        override fun getInnerRegisterNativeViews(): Map<String, String> =
            FinAppClient.nativeViewManager.getInnerRegisterViews()

        // With no appletProcessCallHandler set, the applet gets error -1 naming the call, e.g. "no
        // handler for share" for name share. Otherwise the handler's success or error goes
        // straight to the applet's IApiCallback. The FinCallback here keeps onProgress's empty
        // default, so progress reports stop in this process.
        override fun callInMainProcess(name: String, params: String?, callback: IApiCallback) {
            val callHandler = FinAppClient.appletProcessCallHandler
            if (callHandler == null) {
                callback.onError(-1, "no handler for $name")
                return
            }
            callHandler.onAppletProcessCall(name, params, object : FinCallback<String?> {
                override fun onSuccess(result: String?) = callback.onResult(result)
                override fun onError(code: Int, error: String?) = callback.onError(code, error)
            })
        }

        // The report events, kept by the host's event recorder; updateAppInfo is the
        // recordAppletCloseEvent that IpcEventReporter sends.
        override fun recordAppletCloseEvent(appId: String, appVersion: String?, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, time: Long, openTime: Long, closeTime: Long, path: String?) =
            getEventRecorder().recordAppletClose(appId, appVersion.orEmpty(), sequence, isGrayVersion, frameworkVersion, organId, apiUrl, time, closeTime - openTime, openTime, path ?: "")

        // Unlike recordAppletCloseEvent, which turns openTime 1000 and closeTime 4500 into
        // duration 3500 and passes openTime in the next slot, this call gets duration and onShow
        // already computed and passes them as they came; only a null path is changed, to an empty
        // string.
        override fun updateAppInfo(appId: String, appVersion: String, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, time: Long, duration: Long, onShow: Long, path: String?) =
            getEventRecorder().recordAppletClose(appId, appVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, time, duration, onShow, path ?: "")

        override fun recordPageShowEvent(appId: String, appVersion: String, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, pageId: String, path: String, time: Long) =
            getEventRecorder().recordPageShow(appId, appVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, pageId, path, time)

        override fun recordPageHideEvent(appId: String, appVersion: String, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, pageId: String, path: String, time: Long) =
            getEventRecorder().recordPageHide(appId, appVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, pageId, path, time)

        override fun recordAccessExceptionEvent(appId: String, appVersion: String, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, type: String, message: String, time: Long) =
            getEventRecorder().recordAccessException(appId, appVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, type, message, time)

        // A null payload becomes an empty string, and the event is kept as a custom event by
        // recordCustomEvent.
        override fun recordApmMonitorEvent(appId: String, appVersion: String, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, type: String, message: String, time: Long, payload: String?) =
            getEventRecorder().recordCustomEvent(appId, appVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, type, message, time, payload.orEmpty())

        override fun recordSandboxCrashEvent(appId: String, appVersion: String, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, message: String, time: Long) =
            getEventRecorder().recordSandboxCrash(appId, appVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, message, time)

        // The recorder takes duration, message and time in that order, the reverse of how they
        // arrive, so the arguments are reordered here; type and path follow unchanged.
        override fun recordAppletStartEvent(appId: String, appVersion: String, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, time: Long, message: String, duration: Long, type: String, path: String) =
            getEventRecorder().recordAppletStart(appId, appVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, duration, message, time, type, path)

        override fun recordAppletStartFailEvent(appId: String, appVersion: String, sequence: Int, isGrayVersion: Boolean, frameworkVersion: String, organId: String, apiUrl: String, message: String, time: Long) =
            getEventRecorder().recordAppletStartFail(appId, appVersion, sequence, isGrayVersion, frameworkVersion, organId, apiUrl, message, time)

        override fun saveSetting(key: String, value: String) {}

        // name is the appId to start, params the JSON of its StartParams
        override fun goToMiniProgram(name: String, params: String, extra: String) = startApplet(null, name, params)

        override fun goToMiniProgram(apiServer: String, name: String, params: String, extra: String) =
            startApplet(apiServer, name, params)

        // Null values are dropped before the !!, so the map fits Map<String, String>: {name=a,
        // id=null} becomes {name=a}. A null map from the handler stays null.
        override fun getUserInfo(): Map<String, String>? =
            handler.getUserInfo()?.filterValues { it != null }?.mapValues { it.value!! }

        // Both menu-click calls reach the same handler method; they differ only in the callback
        // type the applet sent, which the matching appletCallback overload adapts.
        override fun onRegisteredMoreMenuItemClicked(appId: String, path: String, menuId: String, appInfo: String?, bitmap: Bitmap?, callback: IApiCallback) =
            handler.onRegisteredMoreMenuItemClicked(appId, path, menuId, appInfo, bitmap, appletCallback(callback))

        override fun onMoreMenuItemClicked(appId: String, path: String, menuId: String, appInfo: String?, bitmap: Bitmap?, callback: CallbackDelegate) =
            handler.onRegisteredMoreMenuItemClicked(appId, path, menuId, appInfo, bitmap, appletCallback(callback))

        override fun getJSSDKConfig(params: String, callback: CallbackDelegate) = callback.onFailure(-1, "getJSSDKConfig is not served")

        override fun finishRunningApplet(appId: String) = FinAppClient.appletApiManager.finishRunningApplet(appId)

        override fun updateAppletId(codeId: String, appId: String) = FinAppProcessPool.replaceAppId(codeId, appId)

        // orEmpty turns a null result into an empty value before Gson writes it, so the applet
        // never receives the JSON null here.
        override fun getRegisteredMoreMenuItems(appId: String, callback: IApiCallback) =
            callback.onResult(gSon.toJson(handler.getRegisteredMoreMenuItems(appId).orEmpty()))

        // Null when the host has no finAppManager.
        override fun getSessionId(): String? = FinAppClient.finAppManager?.sessionId

        // getSessionId's mismatch: the applet asks the host to drop its cache
        override fun clearCache(appId: String) = FinAppClient.appletApiManager.clearApplets()

        // appInfo: the applet's info, after an update or from an earlier host session
        override fun restartApplet(appInfo: String) {
            // With finAppManager null the whole call is skipped, Gson parse of appInfo included,
            // because a safe call does not evaluate its arguments.
            FinAppClient.finAppManager?.restartApplet(gSon.fromJson(appInfo, FinAppInfo::class.java))
        }

        override fun getPhoneNumber(callback: IApiCallback) = handler.getPhoneNumber(appletCallback(callback))

        override fun chooseAvatar(callback: IApiCallback) = handler.chooseAvatar(appletCallback(callback))

        override fun launchApp(appParameter: String?): Boolean = handler.launchApp(appParameter)

        override fun feedback(params: Bundle): Boolean = handler.feedback(params)

        // contact
        override fun isAppInstalled(params: String): Boolean = handler.contact(JSONObject(params))

        override fun navigateToMiniProgram(appId: String, params: String?, path: String?, appletInfo: String?, callback: CallbackDelegate) =
            navigateToMiniProgram(null, appId, params, path, appletInfo, callback)

        // An empty apiServer counts as none, so "" and null both start through the default-server
        // overload. The callback gets success with no data as soon as startApplet returns.
        override fun navigateToMiniProgram(apiServer: String?, appId: String, params: String?, path: String?, appletInfo: String?, callback: CallbackDelegate) {
            startApplet(apiServer.takeUnless { it.isNullOrEmpty() }, appId, params)
            callback.onSuccess(null)
        }

        override fun contact(params: String): Boolean = handler.contact(JSONObject(params))

        override fun getPhoneNumber(callback: CallbackDelegate) = handler.getPhoneNumber(appletCallback(callback))

        override fun chooseAvatar(callback: CallbackDelegate) = handler.chooseAvatar(appletCallback(callback))

        override fun killAppletProcess(appId: String) = ProcessBridge.instance.killProcess(appId)

        override fun clearAppletProcess(appId: String) {
            // An appId with no pool record is ignored; the record is looked up first because
            // removeFinAppProcess takes the record, not the id.
            FinAppProcessPool.getFinAppProcess(appId)?.let { FinAppProcessPool.removeFinAppProcess(it) }
        }
    }

    /** Starts another applet the applet asks for; params is the JSON of its StartParams. */
    private fun startApplet(apiServer: String?, appId: String, params: String?) {
        // A null params gives null StartParams, passed on as is; otherwise Gson builds StartParams
        // from the JSON.
        val startParams = params?.let { gSon.fromJson(it, FinAppInfo.StartParams::class.java) }
        // The server overload is used whenever apiServer is not null; navigateToMiniProgram maps
        // "" to null first, but the four-argument goToMiniProgram passes it unchanged, so an empty
        // string there takes the server overload.
        if (apiServer == null) {
            FinAppClient.appletApiManager.startApplet(this, appId, null, startParams)
        } else {
            FinAppClient.appletApiManager.startApplet(this, apiServer, appId, null, startParams)
        }
    }

    /**
     * Adapts a host IAppletCallback to the applet's IApiCallback. A JSON result is sent as its
     * string and null as null. Any failure becomes error -1 with the text "failure", since
     * IAppletCallback's onFailure has no detail to pass.
     */
    private fun appletCallback(callback: IApiCallback) = object : IAppletHandler.IAppletCallback {
        override fun onSuccess(result: JSONObject?) = callback.onResult(result?.toString())
        override fun onFailure() = callback.onError(-1, "failure")
        override fun onCancel() = callback.onCancel()
    }

    /**
     * Same mapping onto a CallbackDelegate, for the calls whose applet side sends that callback
     * type.
     */
    private fun appletCallback(callback: CallbackDelegate) = object : IAppletHandler.IAppletCallback {
        override fun onSuccess(result: JSONObject?) = callback.onSuccess(result?.toString())
        override fun onFailure() = callback.onFailure(-1, "failure")
        override fun onCancel() = callback.onCancel()
    }
}
