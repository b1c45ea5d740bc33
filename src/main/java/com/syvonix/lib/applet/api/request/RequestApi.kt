/*
 * Exposes the "request" API through a RequestModuleHandler created lazily on first use, and
 * forwards aborts by task id and teardown to it.
 */
package com.syvonix.lib.applet.api.request

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class RequestApi(context: Context) : BaseApi(context) {

    private val requestModuleHandler by lazy {
        RequestModuleHandler(context)
    }

    override fun apis() = arrayOf("request")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "request" -> requestModuleHandler.request(event, param, callback)
            else -> callback.onFail()
        }
    }

    fun abortTask(taskId: String) {
        requestModuleHandler.abort(taskId)
    }

    /**
     * Reading the lazy property here creates the handler even if no request ever ran.
     */
    override fun onDestroy() {
        requestModuleHandler.abortAll()
    }

}
