/*
 * Asks another process, through a FinAppAidlServer binder, to open a mini program, then relays the
 * remote result back to the applet's callback. navigate picks one of two navigateToMiniProgram
 * overloads depending on whether an API server is configured. Either way, it serializes
 * startParams with the module's Gson and attaches the current applet info. The matching Stub
 * callback arrives off the main thread and posts a Runnable to the activity's UI thread. There,
 * success parses the message as JSON and failure reports the message.
 */
package com.syvonix.lib.applet.api.misc

import android.os.RemoteException
import android.text.TextUtils
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.api.apm.AppletNavigateModuleHandler
import com.syvonix.lib.applet.ipc.FinAppAidlServer
import com.syvonix.lib.applet.ipc.CallbackDelegate
import com.syvonix.lib.applet.main.AppletHolder
import org.json.JSONObject

internal class NavigateAction(private val module: AppletNavigateModuleHandler, private val appId: String,
                              private val startParams: FinAppInfo.StartParams, private val path: String,
                              private val callback: ICallback) {

    fun navigate(receiver: FinAppAidlServer) {
        try {
            // A configured API server is passed along; otherwise the default server is used
            val customApiServer = AppletHolder.AppRuntime.getAppConfig().finStoreConfig.apiServer
            if (TextUtils.isEmpty(customApiServer)) {
                receiver.navigateToMiniProgram(appId, module.gson.toJson(startParams), path,
                        module.activity.finAppletContainer.getCurrentAppletInfo(), DefaultServerCallback())
            } else {
                receiver.navigateToMiniProgram(customApiServer, appId, module.gson.toJson(startParams),
                        path, module.activity.finAppletContainer.getCurrentAppletInfo(), CustomServerCallback())
            }
        } catch (e: RemoteException) {
            // A RemoteException from either overload is reported as a failure with a fixed
            // message, on the thread that called navigate.
            e.printStackTrace()
            fail(callback, "fail to navigate")
        }

    }

    private inner class DefaultFailRunnable(private val msg: String?) : Runnable {

        override fun run() {
            fail(callback, msg ?: "")
        }
    }

    private inner class DefaultSuccessRunnable(private val msg: String?) : Runnable {

        override fun run() {
            // A null, empty or non-JSON message still counts as success and is passed on as a null
            // result.
            val json = try {
                JSONObject(msg ?: "")
            } catch (e: Exception) {
                null
            }
            callback.onSuccess(json)
        }
    }

    inner class DefaultServerCallback : CallbackDelegate.Stub() {
        override fun onSuccess(msg: String?) {
            // Binder callbacks from another process run on a binder thread, so the result is
            // posted to the UI thread before the applet callback sees it.
            module.activity.runOnUiThread(DefaultSuccessRunnable(msg))
        }

        override fun onFailure(code: Int, msg: String?) {
            // The error code is dropped; only the message reaches the applet, as an empty string
            // when null.
            module.activity.runOnUiThread(DefaultFailRunnable(msg))
        }

        /**
         * Cancellation is ignored, so the applet callback gets no answer in that case.
         */
        override fun onCancel() {

        }
    }

    private inner class CustomFailRunnable(private val msg: String?) : Runnable {

        override fun run() {
            fail(callback, msg ?: "")
        }
    }

    private inner class CustomSuccessRunnable(private val msg: String?) : Runnable {

        override fun run() {
            val json = try {
                JSONObject(msg ?: "")
            } catch (e: Exception) {
                null
            }
            callback.onSuccess(json)
        }
    }

    /**
     * Handles results the same way as DefaultServerCallback; the only difference is which navigate
     * branch installs it.
     */
    inner class CustomServerCallback : CallbackDelegate.Stub() {
        override fun onSuccess(msg: String?) {
            module.activity.runOnUiThread(CustomSuccessRunnable(msg))
        }

        override fun onFailure(code: Int, msg: String?) {
            module.activity.runOnUiThread(CustomFailRunnable(msg))
        }

        override fun onCancel() {

        }
    }
}
