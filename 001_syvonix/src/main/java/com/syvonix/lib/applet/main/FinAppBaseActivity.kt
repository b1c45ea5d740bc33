/*
 * Base activity that binds to the AIDL service in its own package and exposes an
 * AppProcessInterface stub so the server can call back into it. Calls to the server go through
 * invokeAidlServerApi. It runs them at once when the service is connected, and otherwise queues
 * them and replays them from onServiceConnected. Most callbacks from the server pass through
 * checkFinAppProcess and one of the open hooks, which subclasses override. Transition animations
 * are fetched from the server at creation and used by moveTaskToFront and moveTaskToBack.
 * Orientation requests are skipped on Android 8.0 when the window is translucent or floating.
 */
package com.syvonix.lib.applet.main

import android.app.Activity
import android.app.ActivityManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.content.pm.ActivityInfo
import android.content.res.TypedArray
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.os.IBinder
import android.os.RemoteException
import android.support.v4.app.ActivityOptionsCompat
import android.text.TextUtils
import android.util.Log
import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AidlServerApi
import com.syvonix.lib.applet.ipc.AppProcessInterface
import com.syvonix.lib.applet.ipc.CallbackDelegate
import com.syvonix.lib.applet.ipc.CapturePictureCallback
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.ipc.PendingAidlApi
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.utils.KeyboardUtils
import com.google.gson.Gson

open class FinAppBaseActivity : BaseActivity() {

    /**
     * Assigned only in onServiceConnected, before isServiceConnected becomes true, so invokeApi
     * never reads it uninitialized. It keeps the old proxy after a disconnect.
     */
    internal lateinit var appAidlServer: AidlServerApi
    internal var isServiceConnected = false
    /**
     * Set when bindService is called, whatever the bind result, so that onDestroy unbinds at most
     * once.
     */
    private var isServiceBound = false
    /**
     * Holds calls made while disconnected, in call order. onServiceConnected drains it and then
     * clears it.
     */
    internal var toBeInvokedAidlServerApis = ArrayList<PendingAidlApi>()

    companion object {
        private const val TAG = "FinAppBaseActivity"

        const val EXTRA_FIN_APP_CONFIG = "finAppConfig"

        const val EXTRA_FIN_APP_INFO = "finAppInfo"

        const val EXTRA_FIN_APP_EXTENSION_API_WHITE_LIST = "finAppExtensionWhiteList"

        const val EXTRA_SESSION_ID = "sessionId"

        const val EXTRA_ERROR = "error"

        const val EXTRA_FIN_FROM_REQUESTED_ORIENTATION = "requestedOrientation"

        const val EXTRA_IS_SINGLE_TASK = "isSingleTask"

        const val ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER = "ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER"

        const val ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE = "ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE"

        const val ACTION_SERVICE_SUBSCRIBE_COOKIE_SET = "ACTION_SERVICE_SUBSCRIBE_COOKIE_SET"

        // These four keys are used for the local map and also for lookups in the map returned by
        // the server in onCreate.
        const val MAP_KEY_TO_FRONT_ENTER_ANIM = "toFrontEnterAnim"

        const val MAP_KEY_TO_FRONT_EXIT_ANIM = "toFrontExitAnim"

        const val MAP_KEY_TO_BACK_ENTER_ANIM = "toBackEnterAnim"

        const val MAP_KEY_TO_BACK_EXIT_ANIM = "toBackExitAnim"
    }

    /**
     * Each entry stays 0 until the server's animation map is read, so early transitions pass 0 for
     * every resource.
     */
    private val activityTransitionAnim = mutableMapOf<String, Int>(
        MAP_KEY_TO_FRONT_ENTER_ANIM to 0,
        MAP_KEY_TO_FRONT_EXIT_ANIM to 0,
        MAP_KEY_TO_BACK_ENTER_ANIM to 0,
        MAP_KEY_TO_BACK_EXIT_ANIM to 0)

    /**
     * The server calls these methods through binder, so they do not run on the main thread. Most
     * of them hop to the UI thread with runOnUiThread. navigateBack, syncApp,
     * ifLoadingStatusMoveTaskToFront and getPid run on the calling thread.
     */
    internal val callback = object : AppProcessInterface.Stub() {

        // The action runs only if checkFinAppProcess invokes it. The base checkFinAppProcess is
        // empty, so in this class alone guarded requests are silently dropped.
        private fun checkProcessThen(appProcess: FinAppProcess, action: () -> Unit) {
            this@FinAppBaseActivity.checkFinAppProcess(appProcess, action)
        }

        override fun syncApp() {
            this@FinAppBaseActivity.syncApp()
        }

        override fun getPid(): Int = android.os.Process.myPid()

        override fun capturePicture(appProcess: FinAppProcess, callback: CapturePictureCallback) {
            checkProcessThen(appProcess) {
                runOnUiThread {
                    callback.onCapture(this@FinAppBaseActivity.capturePicture())
                }
            }
        }

        // Exceptions thrown while the result is passed back through the remote delegate are
        // printed and swallowed, so a failed reply never reaches the handler.
        override fun serviceSubscribe(appProcess: FinAppProcess, event: String?, params: String?, webViewId: Int, callback: CallbackDelegate) {
            checkProcessThen(appProcess) {
                runOnUiThread {
                    serviceSubscribeCallbackHandler(event, params, webViewId, ValueCallback<String> {
                        try {
                            callback.onSuccess(it)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    })
                }
            }
        }

        override fun webSubscribe(appProcess: FinAppProcess, event: String?, params: String?, webViewId: Int, callback: CallbackDelegate) {
            checkProcessThen(appProcess) {
                runOnUiThread {
                    webSubscribeCallbackHandler(event, params, webViewId, ValueCallback<String> {
                        try {
                            callback.onSuccess(it)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    })
                }
            }
        }

        override fun currentWebViewUrl(appProcess: FinAppProcess, callback: CallbackDelegate) {
            checkProcessThen(appProcess) {
                runOnUiThread {
                    getCurrentWebViewURL(ValueCallback<String> {
                        try {
                            callback.onSuccess(it)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }
                    })
                }
            }
        }

        // Routes by name. A call named "weChatSDK" goes to the weChatSDK handler only when that
        // handler is set; otherwise it falls through to the general handler. If both handlers are
        // null, the callback is never answered. Progress reports are dropped.
        override fun mainProcessCall(appProcess: FinAppProcess, name: String, params: String?, callback: CallbackDelegate?) {
            checkProcessThen(appProcess) {
                runOnUiThread {
                    val resultCallback = object : FinCallback<String> {
                        override fun onSuccess(result: String?) {
                            try {
                                callback?.onSuccess(result)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        override fun onError(code: Int, message: String?) {
                            try {
                                callback?.onError(code, message)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }

                        override fun onProgress(code: Int, message: String?) {
                        }
                    }
                    if (TextUtils.equals(name, "weChatSDK") && FinAppProcessClient.weChatSDKMainProcessCallHandler != null) {
                        FinAppProcessClient.weChatSDKMainProcessCallHandler
                                ?.onMainProcessCall(name, params, resultCallback)
                    } else {
                        FinAppProcessClient.mainProcessCallHandler
                                ?.onMainProcessCall(name, params, resultCallback)
                    }
                }
            }
        }

        override fun navigateBack(appProcess: FinAppProcess, appId: String, result: String) {
            checkProcessThen(appProcess) {
                onNavigateBackApp(appId, result)
            }
        }

        override fun ifLoadingStatusMoveTaskToFront(appId: String?): Boolean {
            return this@FinAppBaseActivity.ifLoadingStatusMoveTaskToFront(appId)
        }

        // Serialises the runtime info with Gson, and any exception yields null instead of crossing
        // the binder.
        override fun getAppRuntimeInfo(): String? {
            return try {
                Gson().toJson(AppletHolder.AppRuntime.getInfo())
            } catch (e: Exception) {
                return null
            }
        }

        override fun closeApplet(appProcess: FinAppProcess) {
            checkProcessThen(appProcess) {
                this@FinAppBaseActivity.closeApplet()
            }
        }
    }

    /**
     * Subclasses decide here whether a request from appProcess should run, and must call action
     * themselves.
     */
    open fun checkFinAppProcess(finAppProcess: FinAppProcess, action: () -> Unit) {
    }

    open fun syncApp() {
    }

    open fun capturePicture(): Bitmap? {
        return null
    }

    /**
     * The three Compat hooks take OnValueCallback. The public wrappers below adapt Android's
     * ValueCallback into it, and a null ValueCallback is tolerated because results go through a
     * safe call.
     */
    open fun webSubscribeCallbackHandlerCompat(event: String?, params: String?, viewId: Int,
                                               valueCallback: OnValueCallback<String>?) {
    }

    open fun serviceSubscribeCallbackHandlerCompat(event: String?, params: String?, viewId: Int,
                                                   valueCallback: OnValueCallback<String>?) {
    }

    open fun getCurrentWebViewURLCompat(valueCallback: OnValueCallback<String>?) {
    }

    fun webSubscribeCallbackHandler(event: String?, params: String?, viewId: Int,
                                    valueCallback: ValueCallback<String>?) {
        webSubscribeCallbackHandlerCompat(event, params, viewId, object : OnValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                valueCallback?.onReceiveValue(value)
            }
        })
    }

    fun serviceSubscribeCallbackHandler(event: String?, params: String?, viewId: Int,
                                        valueCallback: ValueCallback<String>?) {
        serviceSubscribeCallbackHandlerCompat(event, params, viewId, object : OnValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                valueCallback?.onReceiveValue(value)
            }
        })
    }

    fun getCurrentWebViewURL(valueCallback: ValueCallback<String>?) {
        getCurrentWebViewURLCompat(object : OnValueCallback<String> {
            override fun onReceiveValue(value: String?) {
                valueCallback?.onReceiveValue(value)
            }
        })
    }

    open fun closeApplet() {
    }

    /**
     * The base behaviour ignores appId and result and just brings this task forward.
     */
    open fun onNavigateBackApp(appId: String, result: String?) {
        moveTaskToFront()
    }

    open fun ifLoadingStatusMoveTaskToFront(appId: String?) = false

    /**
     * Brings this task to the front with the stored front enter and exit animations. Nothing
     * happens if the system service is not an ActivityManager.
     */
    fun moveTaskToFront() {
        FinAppTrace.d(TAG, "onMoveTaskToFront")

        (getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager)?.moveTaskToFront(
            taskId, ActivityManager.MOVE_TASK_NO_USER_ACTION,
            ActivityOptionsCompat.makeCustomAnimation(this,
                activityTransitionAnim[MAP_KEY_TO_FRONT_ENTER_ANIM] ?: 0,
                activityTransitionAnim[MAP_KEY_TO_FRONT_EXIT_ANIM] ?: 0).toBundle())
    }

    private val serviceConnection: ServiceConnection = object : ServiceConnection {
        // The steps run in a fixed order: store the proxy, watch for binder death, mark connected,
        // register the callback, then replay the queue. Registering before the replay lets the
        // server call back while queued calls run.
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            appAidlServer = AidlServerApi.Stub.asInterface(service)

            try {
                // The death recipient is built from this connection and the binder.
                service?.linkToDeath(BinderDeathRecipient(this, service), 0)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }

            isServiceConnected = true
            try {
                appAidlServer.registerCallback(callback)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            Log.d(TAG, "onServiceConnected toBeInvokedAidlServerApi : $toBeInvokedAidlServerApis")
            toBeInvokedAidlServerApis.iterator().apply {
                while (hasNext()) {
                    val pendingApi = next()
                    // Listener (un)registrations queued while disconnected are not replayed
                    if (when (pendingApi.apiName) {
                                "unregisterListener",
                                "registerListener" -> true
                                else -> false
                            }) {
                        continue
                    }
                    // Replay goes back through invokeAidlServerApi. Because isServiceConnected is
                    // now true, each call runs at once, including the openRoom close step.
                    invokeAidlServerApi(pendingApi.apiName, pendingApi.api)
                }
            }
            toBeInvokedAidlServerApis.clear()
        }

        // Only the flag is reset. Later calls are then queued, and each queued call triggers a new
        // bind.
        override fun onServiceDisconnected(name: ComponentName?) {
            isServiceConnected = false
            Log.d(TAG, "onServiceDisconnected")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registers this activity with FinAppProcessClient as its appletProcessActivity.
        FinAppProcessClient.appletProcessActivity = this

        bindService()

        // onServiceConnected is delivered on the main thread after onCreate returns, so this
        // request is queued and read on connect. If a key is missing or not an Int, the cast
        // throws. invokeApi catches the exception and logs it, and every entry not yet written
        // keeps its 0.
        invokeAidlServerApi("getActivityTransitionAnim") { server ->
            (server.activityTransitionAnim).apply {
                activityTransitionAnim[MAP_KEY_TO_FRONT_ENTER_ANIM] = get(MAP_KEY_TO_FRONT_ENTER_ANIM) as Int
                activityTransitionAnim[MAP_KEY_TO_FRONT_EXIT_ANIM] = get(MAP_KEY_TO_FRONT_EXIT_ANIM) as Int
                activityTransitionAnim[MAP_KEY_TO_BACK_ENTER_ANIM] = get(MAP_KEY_TO_BACK_ENTER_ANIM) as Int
                activityTransitionAnim[MAP_KEY_TO_BACK_EXIT_ANIM] = get(MAP_KEY_TO_BACK_EXIT_ANIM) as Int
            }
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent is ignored. Otherwise getIntent returns the newest intent from now on.
        if (intent == null) return
        setIntent(intent)
    }

    internal fun bindService() {
        Log.d(TAG, "bindService")
        // The action is derived from the package name and setPackage limits the match to this app.
        // For example, package "a.b" gives action "a.b.action.APP_AIDL_SERVER". BIND_AUTO_CREATE
        // starts the service if it is not running.
        bindService(
                Intent().setPackage(packageName).setAction("$packageName.action.APP_AIDL_SERVER"),
                serviceConnection, Context.BIND_AUTO_CREATE)
        isServiceBound = true
    }

    override fun onDestroy() {
        super.onDestroy()
        // The initialisation check prevents an access error when the service never connected, and
        // the alive check skips the remote call on a dead binder.
        if (this::appAidlServer.isInitialized && appAidlServer.asBinder().isBinderAlive) {
            try {
                appAidlServer.unregisterCallback(callback)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        if (isServiceBound) {
            unbindService(serviceConnection)
            isServiceBound = false
        }
    }

    /**
     * Runs [api] against the AIDL server right away when connected; otherwise queues it
     * and binds the service, so it runs once the connection is established.
     */
    fun invokeAidlServerApi(apiName: String, api: (server: AidlServerApi) -> Any?) {
        // The api's return value is discarded, and its exceptions are logged, not rethrown.
        Log.d(TAG, "invokeAidlServerApi $apiName isServiceConnected : $isServiceConnected")

        // After an "openRoom" call runs, the applet is closed even if the call threw. Queued calls
        // are closed the same way when they replay.
        val openRoomClose = {
            if (listOf("openRoom").contains(apiName)) {
                closeApplet()
            }
        }

        // Every queued call also requests a bind, so several calls made before the connection each
        // call bindService.
        val pendingApiQueue = {
            toBeInvokedAidlServerApis.add(PendingAidlApi(apiName, api))
            bindService()
        }

        val invokeApi = {
            Log.d(TAG, "invokeAidlServerApi $apiName invoked")
            try {
                api(appAidlServer)
            } catch (e: Exception) {
                Log.e(TAG, "invokeAidlServerApi:$apiName", e)
            }
            openRoomClose()
        }

        if (isServiceConnected) {
            invokeApi()
        } else {
            pendingApiQueue()
        }
    }

    // Reads the hidden ActivityInfo.isTranslucentOrFloating(TypedArray) result via reflection
    private fun isTranslucentOrFloating(): Boolean {
        // Any reflection failure leaves this false, so setRequestedOrientation then falls through
        // to the normal path.
        var isTranslucentOrFloating = false
        try {
            // Reads the window styleable array from the internal R class and resolves it against
            // this activity's theme.
            val styleableClass = Class.forName("com.android.internal.R\$styleable")
            val windowStyleable = styleableClass.getField("Window")
            val mWindowStyleable = windowStyleable.get(null) as IntArray
            val ta = obtainStyledAttributes(mWindowStyleable)
            val m = ActivityInfo::class.java.getMethod("isTranslucentOrFloating",
                    TypedArray::class.java)
            m.isAccessible = true
            // The method is static, so it is invoked with a null receiver.
            isTranslucentOrFloating = m.invoke(null, ta) as Boolean
            m.isAccessible = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return isTranslucentOrFloating
    }

    private fun fixOrientation() = try {
        val field = Activity::class.java.getDeclaredField("mActivityInfo")
        field.isAccessible = true
        val activityInfo = field.get(this) as ActivityInfo
        activityInfo.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        field.isAccessible = false
        true
    } catch (e: Exception) {
        e.printStackTrace()
        false
    }

    override fun setRequestedOrientation(requestedOrientation: Int) {
        // Only API 26 is matched. On Android 8.0 the framework throws when a translucent or
        // floating activity requests an orientation. Other versions go to super, and anything
        // thrown there is printed and swallowed.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            FinAppTrace.d(TAG, "avoid calling setRequestedOrientation when Oreo.")
            return
        } else {
            try {
                super.setRequestedOrientation(requestedOrientation)
            } catch (t: Throwable) {
                t.printStackTrace()
            }
        }
    }

    override fun moveTaskToBack(nonRoot: Boolean): Boolean {
        // The keyboard is hidden before the task moves, and the back transition is applied
        // whatever super returns. That result is passed back unchanged.
        KeyboardUtils.hideKeyboard(this)
        return super.moveTaskToBack(nonRoot).also {
            overridePendingTransition(
                activityTransitionAnim[MAP_KEY_TO_BACK_ENTER_ANIM] ?: 0,
                activityTransitionAnim[MAP_KEY_TO_BACK_EXIT_ANIM] ?: 0)
        }
    }

}
