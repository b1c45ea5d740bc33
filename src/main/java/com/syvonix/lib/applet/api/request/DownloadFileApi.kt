/*
 * Exposes one "downloadFile" API that hands every download to a single DownloadRequestManager; the
 * same manager serves aborts by task id and cancels all tracked downloads when the API is
 * destroyed.
 */
package com.syvonix.lib.applet.api.request

import android.content.Context
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class DownloadFileApi(context: Context?, apiListener: ApiListener) : BaseApi(context) {

    companion object

    /**
     * Built eagerly, so abortTask and onDestroy reach the same table of calls that download fills.
     */
    private val downloadManager: DownloadRequestManager = DownloadRequestManager(context!!, apiListener)

    override fun apis(): Array<String> = arrayOf("downloadFile")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Any other event fails with no message.
        when (event) {
            "downloadFile" -> doDownload(event, param, callback)
            else -> callback.onFail()
        }
    }

    fun abortTask(taskId: String) {
        downloadManager.cancelTask(taskId)
    }

    private fun doDownload(event: String, param: JSONObject, callback: ICallback) {
        downloadManager.download(event, param, callback)
    }

    override fun onDestroy() {
        downloadManager.cancelAll()
    }


}
