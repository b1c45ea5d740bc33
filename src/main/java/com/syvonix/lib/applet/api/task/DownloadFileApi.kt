/*
 * Exposes the downloadFile applet API and forwards each call to a DownloadTaskManager, which runs
 * and tracks the transfers; abort cancels one task by id and onDestroy cancels every task still
 * tracked.
 */
package com.syvonix.lib.applet.api.task

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * The context must be non-null, because the !! throws otherwise, and the manager later casts it to
 * FinAppHomeActivity.
 */
class DownloadFileApi(context: Context?, apiListener: ApiListener) : BaseApi(context!!) {

    private val manager = DownloadTaskManager(context!!, apiListener)

    override fun apis(): Array<String> {
        return arrayOf("downloadFile")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "downloadFile" -> {
                startDownload(event, param, callback)
            }
            else -> {
                callback.onFail()
            }
        }
    }

    private fun startDownload(event: String, param: JSONObject, callback: ICallback) {
        manager.request(event, param, callback)
    }

    fun abort(taskId: String) {
        manager.cancel(taskId)
    }

    override fun onDestroy() {
        manager.cancelAll()
    }

    companion object {
    }
}
