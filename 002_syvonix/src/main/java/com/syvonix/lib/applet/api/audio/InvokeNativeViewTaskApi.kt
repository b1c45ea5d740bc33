/*
 * Registers the single name "invokeNativeViewTask" and relays the whole request, serialised back
 * to a JSON string, to the current page along with the caller's callback.
 */
package com.syvonix.lib.applet.api.audio

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * Forwards native view tasks to the current page.
 */
internal class InvokeNativeViewTaskApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf(
                "invokeNativeViewTask"
        )
    }

    override fun invoke(event: String?, param: JSONObject, callback: ICallback?) {
        // If getCurrentPage returns null, nothing is sent and the callback is never called.
        activity.getCurrentPage()?.sendToCurrentPage(param.toString(), callback)
    }
}
