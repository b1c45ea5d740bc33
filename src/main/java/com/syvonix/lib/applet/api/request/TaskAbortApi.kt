/*
 * Routes a "taskAbort" call to the request, download or upload API selected by the type field,
 * which defaults to "request", and passes the taskId along. The callback is never invoked, and an
 * empty taskId, an unknown type or a null target API does nothing.
 */
package com.syvonix.lib.applet.api.request

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

internal class TaskAbortApi(
    context: Context,
    private val requestApi: RequestApi?,
    private val downloadApi: DownloadFileApi?,
    private val uploadApi: UploadFileApi?
) : BaseApi(context) {

    override fun apis(): Array<String> {
        return arrayOf("taskAbort")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback?) {
        val type = param.optString("type", "request")
        val taskId = param.optString("taskId")
        // An empty id could only match the random keys of downloads started without a taskId, so
        // nothing is aborted.
        if (taskId.isNotEmpty()) {
            when (type) {
                "request" -> requestApi?.abortTask(taskId)
                "downloadFile" -> downloadApi?.abortTask(taskId)
                "uploadFile" -> uploadApi?.abort(taskId)
            }
        }
    }

}
