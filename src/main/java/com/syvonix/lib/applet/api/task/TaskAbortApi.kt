/*
 * Routes a taskAbort call to the API that owns the task, picked by type, which defaults to
 * request.
 */
package com.syvonix.lib.applet.api.task

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class TaskAbortApi(
    context: Context,
    private val requestApi: RequestApi?,
    private val downloadFileApi: DownloadFileApi?,
    private val uploadFileApi: UploadApi?
) : BaseApi(context) {
    override fun apis(): Array<String> {
        return arrayOf("taskAbort")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback?) {
        val type = param.optString("type", "request")
        val taskId = param.optString("taskId")

        // Without a taskId nothing is cancelled and the callback is not called; an unknown type or
        // a null API is ignored the same way.
        if (taskId.isEmpty()) {
            return
        }

        when (type) {
            "request" -> requestApi?.abort(taskId)
            "downloadFile" -> downloadFileApi?.abort(taskId)
            "uploadFile" -> uploadFileApi?.cancelTask(taskId)
        }
    }
}
