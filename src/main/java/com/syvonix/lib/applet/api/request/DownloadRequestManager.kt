package com.syvonix.lib.applet.api.request

import android.content.Context
import android.text.TextUtils
import android.util.Patterns
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.illegalDomain
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.ext.screen.runOnUiThread
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.IoUtil
import com.syvonix.lib.applet.utils.MimeTypeMapper
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.addProgressResponseListener as addProgressListener
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap

class DownloadRequestManager constructor(private val context: Context, private val mApiListener: ApiListener) {

    /**
     * Maps task key to its in-flight call; it is concurrent because callers and OkHttp's callback
     * threads both add, read and remove entries.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    fun download(event: String, param: JSONObject, callback: ICallback) {
        val url = param.optString("url")

        // optString gives an empty string for a missing url, so absent and whitespace-only values
        // both fail here without a message.
        if (url.isNullOrBlank()) {
            callback.onFail()
            return
        }

        if (!Patterns.WEB_URL.matcher(url).matches()) {
            callback.onFail(apiFail(event, "Not a web url($url)"))
            return
        }

        // With no domain checker this is null and the download fails without a message.
        val valid = FinAppDataSource.getDomainChecker()?.checkDownload(url)
        if (valid == null) {
            callback.onFail()
            return
        }

        if (!valid.isLegal()) {
            illegalDomain(callback, event, valid)
            return
        }

        val miniAppTempPath = mApiListener.getAppConfig().getMiniAppTempPath(context)
        if (TextUtils.isEmpty(miniAppTempPath)) {
            callback.onFail()
            return
        }

        val taskId = param.optString("taskId")
        // Headers.of throws IllegalArgumentException for a name or value it rejects; that becomes
        // a plain failure.
        val headers = try {
            Headers.of(OkHttpUtil.jsonToMap(param.optJSONObject("header")))
        } catch (e: IllegalArgumentException) {
            callback.onFail()
            return
        }
        val request = Request.Builder().headers(headers).url(url).build()
        // lastUpdate lives in this listener object, so each download throttles its progress events
        // on its own.
        val call = OkHttpUtil.getHttpClient().addProgressListener(object : ProgressListener {
            private var lastUpdate: Long = 0

            override fun onProgress(written: Long, total: Long, done: Boolean) {
                // Report at most every 200 ms, except for the final update
                if (System.currentTimeMillis() - lastUpdate < 200 && !done) return
                lastUpdate = System.currentTimeMillis()
                // Progress for an aborted or finished task is dropped because its key is gone.
                // With an empty taskId the key is a random id, so no progress is sent.
                if (!requests.containsKey(taskId)) return
                val map = mutableMapOf<String, Any>(
                    "taskId" to taskId
                )
                // Whole percent, e.g. 512 of 2048 bytes gives 25; a total of zero or less reports
                // 0 instead of dividing by it.
                val progress = if (total > 0) (written * 100) / total else 0L
                map["progress"] = progress
                map["totalBytesSent"] = written
                map["totalBytesExpectedToSend"] = total
                // Progress arrives off the main thread, so the event is posted to the UI thread
                // and delivered by casting the context to FinAppHomeActivity.
                context.runOnUiThread {
                    (context as FinAppHomeActivity).subscribeHandler(
                        "onTaskProgressUpdate",
                        getGSon().toJson(map),
                        0,
                        null
                    )
                }
            }
        }).newCall(request)
        // Without a taskId a random id becomes the key. The call is still tracked and cleaned up,
        // but it cannot be aborted by taskId.
        val requestKey = if (taskId.isNullOrEmpty()) java.util.UUID.randomUUID().toString() else taskId
        // Registered before enqueue so the progress check on the map passes from the first update.
        requests[requestKey] = call
        call.enqueue(DownloadCallback(callback, requestKey, taskId, miniAppTempPath))
    }

    fun cancelTask(taskId: String) {
        // Cancelling an enqueued call makes OkHttp report it through onFailure, which removes the
        // same key again; removing here too leaves an unknown or finished id harmless.
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    fun cancelAll() {
        // Every tracked call is cancelled before the map is cleared; callbacks of those calls
        // still run, and their removals find nothing.
        requests.forEach { (_, call) ->
            call.cancel()
        }
        requests.clear()
    }

    /**
     * Handles one enqueued download; key is the map entry to drop, while taskId is what the events
     * report and may be empty.
     */
    private inner class DownloadCallback(
        private val callback: ICallback,
        private val key: String,
        private val taskId: String,
        private val tempPath: String
    ) : Callback {

        /**
         * Network errors and cancellation both end here as a failure with no message.
         */
        override fun onFailure(call: Call, e: IOException) {
            context.runOnUiThread {
                callback.onFail()
            }
            requests.remove(key)
        }

        override fun onResponse(call: Call, response: Response) {
            val responseHeaders = response.headers()
            // Flattens the headers into a map; when a name repeats, toMap keeps its last value.
            val header = (0 until responseHeaders.size())
                .map { responseHeaders.name(it) to responseHeaders.value(it) }
                .toMap()
            context.runOnUiThread {
                (context as FinAppHomeActivity).subscribeHandler(
                    "onTaskHeadersReceived",
                    getGSon().toJson(mapOf("taskId" to taskId, "header" to header)),
                    0,
                    null
                )
            }

            var input: InputStream? = null
            var output: FileOutputStream? = null
            val file = try {
                // If the URL path yields no extension, one is looked up from the body's content
                // type and prefixed with a dot; with no match the suffix is just ".".
                val pathExtension = FileUtil2.getFileExtension(response.request().url().encodedPath())
                    .takeIf { !it.isNullOrEmpty() }
                    ?: let {
                        val mimeType = MimeTypeMapper.getExtension(response.body()?.contentType()?.toString() ?: "")
                            ?: ""
                        ".$mimeType"
                    }
                // Named tmp_ plus the current millisecond count plus the suffix, inside the mini
                // app temp folder.
                val tempFile = File(tempPath, "tmp_${System.currentTimeMillis()}$pathExtension")
                input = response.body()!!.byteStream()
                output = FileOutputStream(tempFile)
                val buffer = ByteArray(4096)
                var read = 0
                // read returns -1 at end of stream; a read of 0 bytes writes nothing and the loop
                // goes on.
                while (input.read(buffer).also { read = it } >= 0) {
                    output.write(buffer, 0, read)
                }
                output.flush()
                tempFile
            } catch (e: IOException) {
                null
            } finally {
                IoUtil.closeQuietly(input, output)
            }
            // The status code is not checked, so an error response that has a body is still saved
            // and reported as success with that statusCode.
            val statusCode = response.code()
            val tempFilePath = "finfile://${file?.name}".takeIf { file != null }
            context.runOnUiThread {
                // takeIf on the receiver acts only as a null gate: a missing path falls through to
                // callback.onFail().
                takeIf { !tempFilePath.isNullOrBlank() }?.let {
                    val result = JSONObject()
                    try {
                        result.put("statusCode", statusCode)
                        result.put("tempFilePath", tempFilePath)
                        callback.onSuccess(result)
                    } catch (e: JSONException) {
                        FinAppTrace.e("DownloadModuleHandler", "downloadFile assemble result exception!")
                        callback.onFail()
                    }
                } ?: callback.onFail()
            }
            // The key is removed whether or not the file was saved.
            requests.remove(key)
        }
    }

}
