/*
 * Base activity for an applet process that binds to an AIDL service in its own package, registers
 * a callback with it, and passes calls in both directions. Outgoing calls go through
 * invokeAidlServerApi. It runs them at once when connected, or else queues them and binds;
 * onServiceConnected replays the queue and clears it. Incoming calls reach ProcessCallback, which
 * passes most of them through checkFinAppProcess to open hooks, often on the UI thread. Transition
 * animation ids fetched from the server in onCreate are reused whenever the task moves to the
 * front or back.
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
import android.os.Process
import android.os.RemoteException
import android.support.v4.app.ActivityOptionsCompat
import android.util.Log
import android.webkit.ValueCallback

import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.AidlServerApi
import com.syvonix.lib.applet.ipc.FinAppAidlServer
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.ipc.IApiCallback
import com.syvonix.lib.applet.ipc.IBitmapCallback
import com.syvonix.lib.applet.ipc.IFinAppCallback
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.utils.hideKeyboard

import java.lang.reflect.Method

open class FinAppBaseActivity : BaseActivity() {

    /**
     * Assigned only in onServiceConnected, so reading it before the first connection throws;
     * onDestroy guards with isInitialized for that reason.
     */
    private lateinit var appAidlServer: FinAppAidlServer

    /**
     * True from onServiceConnected until onServiceDisconnected, and decides whether
     * invokeAidlServerApi runs a call now or queues it.
     */
    private var isServiceConnected = false
    /**
     * Calls made while disconnected, in call order; drained and emptied by onServiceConnected.
     */
    private var toBeInvokedAidlServerApis = ArrayList<AidlServerApi>()
    /**
     * Animation resource ids, each 0 until onCreate's server call fills them; 0 passed to
     * overridePendingTransition or makeCustomAnimation means no custom animation.
     */
    private val activityTransitionAnim: MutableMap<String, Int> = mutableMapOf(
            MAP_KEY_TO_FRONT_ENTER_ANIM to 0,
            MAP_KEY_TO_FRONT_EXIT_ANIM to 0,
            MAP_KEY_TO_BACK_ENTER_ANIM to 0,
            MAP_KEY_TO_BACK_EXIT_ANIM to 0
    )

    /**
     * Registered with the server on each connection and removed in onDestroy, so the server can
     * call back into this process.
     */
    private val callback: IFinAppCallback = ProcessCallback(this)
    private val serviceConnection: ServiceConnection = AppAidlServiceConnection(this)

    /**
     * The intent is limited to this app's package and targets the action
     * "<packageName>.action.APP_AIDL_SERVER"; BIND_AUTO_CREATE starts the service if needed.
     * Called from onCreate, for every queued call, and after the binder dies.
     */
    private fun bindService() {
        Log.d(TAG, "bindService")
        bindService(
                Intent()
                        .setPackage(packageName)
                        .setAction("$packageName.action.APP_AIDL_SERVER"),
                serviceConnection,
                Context.BIND_AUTO_CREATE
        )
    }

    /**
     * Looks up the internal Window styleable and ActivityInfo.isTranslucentOrFloating by
     * reflection; any failure, such as a missing field or method, leaves the result false.
     */
    private fun isTranslucentOrFloating(): Boolean {
        var isTranslucentOrFloating = false
        try {
            val styleableClass = Class.forName("com.android.internal.R\$styleable")
            val windowStyleable = styleableClass.getField("Window")[null] as IntArray
            val array = obtainStyledAttributes(windowStyleable)
            val method: Method = ActivityInfo::class.java.getMethod(
                "isTranslucentOrFloating",
                TypedArray::class.java
            )
            method.isAccessible = true
            isTranslucentOrFloating = method.invoke(
                null,
                array
            ) as Boolean
            method.isAccessible = false
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return isTranslucentOrFloating
    }

    /**
     * Uses reflection to set the activity's own ActivityInfo orientation to unspecified; returns
     * true if that worked, false on any exception.
     */
    private fun fixOrientation(): Boolean {
        return try {
            val field = Activity::class.java.getDeclaredField("mActivityInfo")
            field.isAccessible = true
            val o = field.get(this)
            (o as ActivityInfo).screenOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            field.isAccessible = false;
            true
        } catch (e: Exception) {
            e.printStackTrace()
            false
        }
    }

    /**
     * The activity is published first, then bound; at first create the animation request is
     * queued, because the connection is not yet up.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        FinAppProcessClient.appletProcessActivity = this

        bindService()
        // The lambda returns null only because the api type is (FinAppAidlServer) -> Any?.
        invokeAidlServerApi("getActivityTransitionAnim") { server ->
            val transitionAnim = server.activityTransitionAnim
            // A missing or non-Int entry throws here; invokeAidlServerApi catches it, and the
            // remaining keys keep their earlier values, 0 at first.
            activityTransitionAnim[MAP_KEY_TO_FRONT_ENTER_ANIM] = transitionAnim[MAP_KEY_TO_FRONT_ENTER_ANIM] as Int
            activityTransitionAnim[MAP_KEY_TO_FRONT_EXIT_ANIM] = transitionAnim[MAP_KEY_TO_FRONT_EXIT_ANIM] as Int
            activityTransitionAnim[MAP_KEY_TO_BACK_ENTER_ANIM] = transitionAnim[MAP_KEY_TO_BACK_ENTER_ANIM] as Int
            activityTransitionAnim[MAP_KEY_TO_BACK_EXIT_ANIM] = transitionAnim[MAP_KEY_TO_BACK_EXIT_ANIM] as Int
            null
        }
    }

    /**
     * Replaces getIntent so later reads see the newest extras; a null intent keeps the old one.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        if (intent == null) {
            return
        }
        setIntent(intent)
    }

    override fun onDestroy() {
        super.onDestroy()
        // The server is told to drop the callback only if it was ever assigned and its process is
        // still alive.
        if (::appAidlServer.isInitialized && appAidlServer.asBinder().isBinderAlive) {
            try {
                appAidlServer.removeListener(callback)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }
        // unbindService on a connection that is not bound throws, so that case is caught.
        try {
            unbindService(serviceConnection)
        } catch (e: IllegalArgumentException) {
            e.printStackTrace()
        }
    }

    /**
     * Goes through the queue like any other call, so it is safe to call before the service
     * connects.
     */
    fun recordAppletUsage(appId: String?) {
        invokeAidlServerApi("recordAppletUsage") {
            it.recordAppletUsage(appId)
        }
    }

    /**
     * A thrown exception from api is logged and not rethrown. After an "openRoom" call runs, the
     * task is sent to the back. Queued calls go through this method again when replayed, so they
     * also get this handling.
     */
    fun invokeAidlServerApi(apiName: String, api: (FinAppAidlServer) -> Any?) {
        Log.d(TAG, "invokeAidlServerApi $apiName isServiceConnected : $isServiceConnected")
        val moveToBackIfOpenRoom = {
            if (listOf("openRoom").contains(apiName)) {
                moveTaskToBack(true)
            }
        }
        val queueApiAndBind = {
            toBeInvokedAidlServerApis.add(AidlServerApi(apiName, api))
            bindService()
        }
        val invokeAidlApi = {
            Log.d(TAG, "invokeAidlServerApi $apiName invoked")
            try {
                api(appAidlServer)
            } catch (e: Exception) {
                Log.e(TAG, "invokeAidlServerApi:$apiName", e)
            }

            moveToBackIfOpenRoom()
        }

        // Example: at first onCreate the flag is false, so the animation request is added to the
        // queue and bindService is called again; when the connection arrives, the call is replayed
        // and runs through invokeAidlApi.
        if (isServiceConnected) {
            invokeAidlApi()
        } else {
            queueApiAndBind()
        }
    }

    /**
     * Hides the keyboard before the task leaves, then applies the back animations to the
     * transition; returns super's result unchanged.
     */
    override fun moveTaskToBack(nonRoot: Boolean): Boolean {
        hideKeyboard(this)
        val moveTaskToBack = super.moveTaskToBack(nonRoot)
        val enterAnim = activityTransitionAnim[MAP_KEY_TO_BACK_ENTER_ANIM] ?: 0
        val exitAnim = activityTransitionAnim[MAP_KEY_TO_BACK_EXIT_ANIM] ?: 0
        overridePendingTransition(enterAnim, exitAnim)
        return moveTaskToBack
    }

    /**
     * The base does nothing, so ProcessCallback actions passed here run only if a subclass
     * override invokes action.
     */
    open fun checkFinAppProcess(finAppProcess: FinAppProcess, action: () -> Unit) {

    }

    /**
     * Hook called from binderDied just before rebinding.
     */
    open fun checkBindAppletWithMainProcess() {

    }

    open fun syncApp() {

    }

    /**
     * Sent to the server through IBitmapCallback; the base returns null.
     */
    open fun capturePicture(): Bitmap? {
        return null
    }

    open fun webSubscribeCallbackHandler(event: String?, params: String?, viewId: Int, valueCallback: ValueCallback<String>?) {

    }

    open fun serviceSubscribeCallbackHandler(event: String?, params: String?, viewId: Int, valueCallback: ValueCallback<String>?) {

    }

    open fun getCurrentWebViewURL(valueCallback: ValueCallback<String>?) {

    }

    /**
     * Default response to the server's navigateBackApp: brings this task forward, ignoring result.
     */
    open fun onNavigateBackApp(result: String?) {
        moveTaskToFront()
    }

    /**
     * Answer for the server's moveTaskToFrontIfLoading; the base always reports false.
     */
    open fun ifLoadingStatusMoveTaskToFront(appId: String?): Boolean {
        return false
    }

    /**
     * Brings this activity's own task forward with the stored front animations; if the service
     * lookup does not yield an ActivityManager, nothing happens.
     */
    fun moveTaskToFront() {
        FinAppTrace.d(TAG, "onMoveTaskToFront")

        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        activityManager?.moveTaskToFront(
                taskId,
                ActivityManager.MOVE_TASK_NO_USER_ACTION,
                ActivityOptionsCompat.makeCustomAnimation(
                        this,
                        activityTransitionAnim[MAP_KEY_TO_FRONT_ENTER_ANIM] ?: 0,
                        activityTransitionAnim[MAP_KEY_TO_FRONT_EXIT_ANIM] ?: 0
                ).toBundle()
        )
    }

    override fun setRequestedOrientation(requestedOrientation: Int) {
        // On API 26 exactly, a translucent or floating window skips the request. On other
        // versions, any Throwable from super is printed and swallowed.
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && isTranslucentOrFloating()) {
            FinAppTrace.d(TAG, "avoid calling setRequestedOrientation when Oreo.")
            return
        }
        try {
            super.setRequestedOrientation(requestedOrientation)
        } catch (t: Throwable) {
            t.printStackTrace()
        }
    }

    /**
     * Calls super.moveTaskToBack directly, so no keyboard hiding and no back animation happen. The
     * activity is then recreated and the task is brought forward with the front animations.
     */
    fun smoothRecreate() {
        super.moveTaskToBack(true)
        recreate()
        moveTaskToFront()
    }

    /**
     * Holds the activity, so callbacks write its server, flag and queue directly.
     */
    private class AppAidlServiceConnection(
            private val activity: FinAppBaseActivity
    ) : ServiceConnection {
        override fun onServiceConnected(name: ComponentName?, service: IBinder?) {
            val appAidlServer = FinAppAidlServer.Stub.asInterface(service)
            activity.appAidlServer = appAidlServer
            service?.let {
                try {
                    // The recipient triggers a rebind if the server process dies; link failure is
                    // only printed.
                    service.linkToDeath(BinderDeathRecipient(this@AppAidlServiceConnection, service), 0)
                } catch (e: RemoteException) {
                    e.printStackTrace()
                }
            }
            // Set before the replay below, so replayed calls run at once rather than being queued
            // again into the list being iterated.
            activity.isServiceConnected = true
            try {
                // A failed registration is only printed; the connection still counts as up.
                appAidlServer.addListener(activity.callback)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
            Log.d(TAG, "onServiceConnected toBeInvokedAidlServerApi : ${activity.toBeInvokedAidlServerApis}")
            // Queued listener (un)registration requests are not replayed
            activity.toBeInvokedAidlServerApis.forEach {
                when (it.name) {
                    "registerListener", "unregisterListener" -> {}
                    else -> activity.invokeAidlServerApi(it.name, it.api)
                }
            }
            // Cleared after the loop, so each queued call runs at most once and skipped listener
            // entries are discarded.
            activity.toBeInvokedAidlServerApis.clear()
        }

        /**
         * Only the flag changes, and appAidlServer keeps its old proxy; later calls queue until a
         * new connection arrives.
         */
        override fun onServiceDisconnected(name: ComponentName?) {
            activity.isServiceConnected = false
            Log.d(TAG, "onServiceDisconnected")
        }

        class BinderDeathRecipient(
                private val connection: AppAidlServiceConnection,
                private val binder: IBinder
        ) : IBinder.DeathRecipient {
            /**
             * Unlinks the dead binder, lets the subclass react, then binds again; the queue is
             * replayed once the new connection arrives.
             */
            override fun binderDied() {
                binder.unlinkToDeath(this, 0)
                FinAppTrace.d(TAG, "binderDied, Binder remote service once again")
                connection.activity.checkBindAppletWithMainProcess()
                connection.activity.bindService()
            }
        }
    }

    /**
     * Server-to-activity entry point; UI work is posted with runOnUiThread and results are sent
     * back through the given callbacks.
     */
    private class ProcessCallback(private val activity: FinAppBaseActivity) : IFinAppCallback.FinAppCallbackStub() {
        private fun runWithProcessCheck(finAppProcess: FinAppProcess, action: () -> Unit) {
            activity.checkFinAppProcess(finAppProcess, action)
        }

        /**
         * Answered synchronously and without the process check.
         */
        override fun moveTaskToFrontIfLoading(appId: String?): Boolean {
            return activity.ifLoadingStatusMoveTaskToFront(appId)
        }

        override fun syncApp() {
            activity.syncApp()
        }

        /**
         * Lets the server identify this applet process.
         */
        override fun getPid(): Int {
            return Process.myPid()
        }

        override fun requestBitmap(finAppProcess: FinAppProcess, callback: IBitmapCallback) {
            runWithProcessCheck(finAppProcess) {
                activity.runOnUiThread {
                    // The bitmap may be null, as with the base capturePicture.
                    callback.onBitmap(activity.capturePicture())
                }
            }
        }

        /**
         * The JavaScript result reaches the server through callback.onResult; any exception from
         * that call is printed, not propagated.
         */
        override fun callJsFunction(finAppProcess: FinAppProcess, event: String?, param: String?, viewId: Int, callback: IApiCallback) {
            runWithProcessCheck(finAppProcess) {
                activity.runOnUiThread {
                    activity.webSubscribeCallbackHandler(event, param, viewId, object : ValueCallback<String> {
                        override fun onReceiveValue(value: String?) {
                            try {
                                callback.onResult(value)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })
                }
            }
        }

        /**
         * Same flow as callJsFunction, but routed to the service-side handler.
         */
        override fun sendServiceEvent(finAppProcess: FinAppProcess, event: String?, param: String?, viewId: Int, callback: IApiCallback) {
            runWithProcessCheck(finAppProcess) {
                activity.runOnUiThread {
                    activity.serviceSubscribeCallbackHandler(event, param, viewId, object : ValueCallback<String> {
                        override fun onReceiveValue(value: String?) {
                            try {
                                callback.onResult(value)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })
                }
            }
        }

        /**
         * Returns the current web view URL through the same callback pattern.
         */
        override fun getWebViewInfo(finAppProcess: FinAppProcess, callback: IApiCallback) {
            runWithProcessCheck(finAppProcess) {
                activity.runOnUiThread {
                    activity.getCurrentWebViewURL(object : ValueCallback<String> {
                        override fun onReceiveValue(value: String?) {
                            try {
                                callback.onResult(value)
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    })
                }
            }
        }

        /**
         * If mainProcessCallHandler is null, nothing runs and callback is never called; progress
         * updates are dropped and only success or error is forwarded.
         */
        override fun invokeInProcess(finAppProcess: FinAppProcess, name: String, param: String?, callback: IApiCallback?) {
            runWithProcessCheck(finAppProcess) {
                activity.runOnUiThread {
                    FinAppProcessClient.mainProcessCallHandler?.run {
                        onMainProcessCall(name, param, object : FinCallback<String?> {
                            override fun onSuccess(r: String?) {
                                try {
                                    callback?.onResult(r)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }

                            override fun onProgress(state: Int, data: String?) {

                            }

                            override fun onError(code: Int, message: String?) {
                                try {
                                    callback?.onError(code, message)
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                }
                            }
                        })
                    }

                }
            }
        }

        /**
         * Uses the activity's override, so the keyboard is hidden and the back animations apply.
         */
        override fun moveTaskToBack(finAppProcess: FinAppProcess) {
            runWithProcessCheck(finAppProcess) {
                activity.moveTaskToBack(true)
            }
        }

        /**
         * Passes result to onNavigateBackApp, which by default brings the task forward.
         */
        override fun navigateBackApp(finAppProcess: FinAppProcess, result: String) {
            runWithProcessCheck(finAppProcess) {
                activity.onNavigateBackApp(result)
            }
        }
    }

    companion object {
        private const val TAG = "FinAppBaseActivity"
        /**
         * Intent extra keys shared with code that starts or reads this activity.
         */
        const val EXTRA_FIN_APP_CONFIG = "finAppConfig"
        const val EXTRA_FIN_APP_INFO = "finAppInfo"
        const val EXTRA_SESSION_ID = "sessionId"
        const val EXTRA_ERROR = "error"

        /**
         * Action names for service subscribe callbacks and cookie changes.
         */
        const val ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER = "ACTION_SERVICE_SUBSCRIBE_CALLBACK_HANDLER"
        const val ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE = "ACTION_SERVICE_SUBSCRIBE_COOKIE_REMOVE"
        const val ACTION_SERVICE_SUBSCRIBE_COOKIE_SET = "ACTION_SERVICE_SUBSCRIBE_COOKIE_SET"

        /**
         * These keys must match the keys in the server's getActivityTransitionAnim map read in onCreate.
         */
        const val MAP_KEY_TO_FRONT_ENTER_ANIM = "toFrontEnterAnim"
        const val MAP_KEY_TO_FRONT_EXIT_ANIM = "toFrontExitAnim"

        const val MAP_KEY_TO_BACK_ENTER_ANIM = "toBackEnterAnim"
        const val MAP_KEY_TO_BACK_EXIT_ANIM = "toBackExitAnim"
    }
}
