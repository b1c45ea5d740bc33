/*
 * Exposes the request applet API by handing each call to a RequestModuleHandler, and lets
 * TaskAbortApi and the lifecycle stop its requests by id or all at once.
 */
package com.syvonix.lib.applet.api.task

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.request.RequestModuleHandler
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class RequestApi(context: Context) : BaseApi(context) {

    /**
     * Created on first use, so even onDestroy or abort builds the handler when no request was
     * made.
     */
    private val requestModuleHandler by lazy { RequestModuleHandler(context) }

    override fun apis(): Array<String> {
        return arrayOf("request")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "request" -> {
                requestModuleHandler.request(event, param, callback)
            }
            else -> {
                callback.onFail()
            }
        }
    }

    fun abort(taskId: String) {
        requestModuleHandler.abort(taskId)
    }

    override fun onDestroy() {
        requestModuleHandler.abortAll()
    }

    companion object {
    }
}
