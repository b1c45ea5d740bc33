/*
 * Forwards every call, whatever the event, as the serialized parameters to the activity's current
 * page; when there is no current page, nothing is sent and the callback is never invoked.
 */
package com.syvonix.lib.applet.api.audio

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class InvokeNativeViewTaskApi(
    private val activity: FinAppHomeActivity
) : BaseApi(activity) {

    override fun apis(): Array<String> = arrayOf(
        "invokeNativeViewTask"
    )

    override fun invoke(event: String?, param: JSONObject, callback: ICallback?) {
        activity.currentPage?.sendToCurrentPage(param.toString(), callback)
    }
}
