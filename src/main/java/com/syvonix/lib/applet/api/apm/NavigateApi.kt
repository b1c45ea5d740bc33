/*
 * Routes four mini-program navigation events to an AppletNavigateModuleHandler and forwards
 * activity results to it. invoke only dispatches; all navigation work and callback reporting
 * happen in the handler.
 */
package com.syvonix.lib.applet.api.apm

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

internal class NavigateApi(activity: Activity, apiListener: ApiListener) : BaseApi(activity) {

    companion object {
        private const val API_MINIPROGRAM_NAVIGATETO = "navigateToMiniProgram"
        private const val API_MINIPROGRAM_NAVIGATEBACK = "navigateBackMiniProgram"
        private const val API_MINIPROGRAM_GOTO = "goToMiniProgram"
        private const val API_MINIPROGRAM_EXIT = "exitMiniProgram"
    }

    /**
     * The handler is created lazily, on the first event or activity result. It is built from the
     * constructor's activity and apiListener.
     */
    private val appletNavigateModuleHandler by lazy { AppletNavigateModuleHandler(activity, apiListener) }

    override fun apis(): Array<String> {

        return arrayOf(
            API_MINIPROGRAM_NAVIGATETO,
            API_MINIPROGRAM_NAVIGATEBACK,
            API_MINIPROGRAM_GOTO,
            API_MINIPROGRAM_EXIT
        )
    }

    /**
     * Unrecognized events are ignored, and their callback is never invoked.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_MINIPROGRAM_NAVIGATETO -> {
                appletNavigateModuleHandler.navigateToMiniProgram(param, callback)
            }
            API_MINIPROGRAM_NAVIGATEBACK -> {
                appletNavigateModuleHandler.navigateBackMiniProgram(param, callback)
            }
            API_MINIPROGRAM_GOTO -> {
                appletNavigateModuleHandler.goToMiniProgram(param, callback)
            }
            API_MINIPROGRAM_EXIT -> {
                // Exit takes no parameters, so param is not passed along.
                appletNavigateModuleHandler.exitMiniProgram(callback)
            }
        }
    }

    /**
     * The request code, result code and data are forwarded unchanged. If no event has arrived yet,
     * this call also creates the handler.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent, callback: ICallback) {
        appletNavigateModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
    }
}
