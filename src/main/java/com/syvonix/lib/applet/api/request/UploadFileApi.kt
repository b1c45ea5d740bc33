/*
 * Implements the applet's uploadFile API. It checks the URL with the upload domain rule, resolves
 * filePath to a local path, and builds a multipart form from the formData fields plus the file
 * under the given name. The body is wrapped in a ProgressRequestBody whose listener throttles
 * progress events and sends them to the activity as onTaskProgressUpdate. Each enqueued call is
 * tracked in a concurrent map so abort and onDestroy can cancel it. UploadCallback posts
 * onTaskHeadersReceived and then the status and body text to the callback through HANDLER.
 */
package com.syvonix.lib.applet.api.request

import android.content.Context
import android.text.TextUtils
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.illegalDomain
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.OkHttpUtil
import com.syvonix.lib.applet.utils.ProgressRequestBody
import com.syvonix.lib.applet.utils.RequestProgressListener
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap

/**
 * 上传文件
 */
internal class UploadFileApi(context: Context?, private val mApiListener: ApiListener) : BaseApi(context) {

    /**
     * Registers the single event name that this API answers.
     */
    override fun apis(): Array<String> {
        return arrayOf("uploadFile")
    }

    /**
     * Holds in-flight uploads keyed by taskId, or by a random UUID when none is given. The
     * progress listener also checks this map to decide whether to keep reporting.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        val url = param.optString("url")

        val domainChecker = FinAppDataSource.getDomainChecker()
        if (domainChecker == null) {
            callback.onFail()
            return
        }
        // Uploads are checked with checkUpload, not the rule used for plain requests.
        val checkDomain = domainChecker.checkUpload(url)
        if (!checkDomain.isLegal()) {
            illegalDomain(callback, event, checkDomain)
            return
        }

        var filePath = param.optString("filePath")
        val name = param.optString("name")
        val header = param.optJSONObject("header")
        val formData = param.optJSONObject("formData")
        val taskId = param.optString("taskId")

        // Both filePath and name are required. Otherwise the call fails in the else branch without
        // any network activity.
        if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(name)) {
            filePath = when {
                filePath.startsWith("finfile://usr/") -> {
                    mApiListener.getAppConfig().getUserDataFileAbsolutePath(context, filePath)
                }
                filePath.startsWith("finfile://") -> {
                    mApiListener.getAppConfig().getFinFileAbsolutePath(context, filePath)
                }
                filePath.startsWith("file:") -> {
                    // A file: path may not reach the host app's private data (its databases and
                    // preferences); the applet's own files are named by finfile://.
                    val path = filePath.substring(5)
                    // Stripping the five characters of "file:" turns "file:/sdcard/a.jpg" into
                    // "/sdcard/a.jpg" before the folder check runs.
                    if (FileUtil2.isInsideFolder(context.applicationInfo.dataDir, path)) {
                        callback.onFail()
                        return
                    }
                    path
                }
                else -> {
                    // Any other value is used as a plain filesystem path.
                    filePath
                }
            }

            val params = OkHttpUtil.jsonToMap(formData)
            // An invalid header name or value ends the upload here, before any request is built or
            // tracked.
            val headers = try {
                Headers.of(OkHttpUtil.jsonToMap(header))
            } catch (e: IllegalArgumentException) {
                callback.onFail()
                return
            }

            val file = File(filePath)

            val builder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)

            for (entry in params.entries) {
                builder.addFormDataPart(entry.key, entry.value)
            }

            // The part's content type is guessed from the file name, so "a.png" gives image/png.
            // An unknown extension falls back to application/octet-stream.
            builder.addFormDataPart(name, file.name, RequestBody.create(MediaType.parse(URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"), file))

            val okHttpRequestBuilder = Request.Builder()
                    .headers(headers)
                    .url(url)

            val multipart = builder.build()
            val request = okHttpRequestBuilder
                    .post(ProgressRequestBody(multipart, object : RequestProgressListener {

                        // This throttle state belongs to a single upload, because each request
                        // gets its own listener object.
                        private var lastUpdate = 0L

                        override fun onProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                            // Events less than 200 ms apart are dropped, but the final one,
                            // flagged done, always goes through. Since lastUpdate starts at 0, the
                            // first event also passes.
                            if (System.currentTimeMillis() - lastUpdate < 200 && !done) {
                                return
                            }
                            lastUpdate = System.currentTimeMillis()

                            // Once the upload is aborted or finished, its key is gone and no
                            // further progress events are sent.
                            if (!requests.containsKey(taskId)) {
                                return
                            }

                            val map = mutableMapOf<String, Any>().apply {
                                put("taskId", taskId)
                                // Integer division truncates, so 1023 of 2048 bytes reports 49.
                                put("progress", bytesWritten * 100 / contentLength)
                                put("totalBytesSent", bytesWritten)
                                put("totalBytesExpectedToSend", contentLength)
                            }
                            HANDLER.post {
                                (context as FinAppHomeActivity).subscribeHandler(
                                    "onTaskProgressUpdate",
                                    gSon.toJson(map),
                                    0,
                                    null
                                )
                            }
                        }
                    }))
                    .build()

            val call = OkHttpUtil.getHttpClient().newCall(request)
            val key = if (taskId.isNullOrEmpty()) java.util.UUID.randomUUID().toString() else taskId
            requests[key] = call
            // The callback gets the map key so it can remove the entry, and the taskId so it can
            // label events.
            call.enqueue(UploadCallback(callback, key, taskId))
        } else {
            callback.onFail()
        }
    }

    fun abort(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    /**
     * Cancels every upload still in flight when the API is torn down. Each cancelled call then
     * reaches onFailure.
     */
    override fun onDestroy() {
        requests.values.forEach {
            it.cancel()
        }
        requests.clear()
    }

    /**
     * This is an inner class so it can reach the requests map and the context of the enclosing
     * API.
     */
    private inner class UploadCallback(
        private val callback: ICallback,
        private val key: String?, private val taskId: String
    ) : Callback {
        override fun onResponse(call: Call, response: Response) {
            try {
                val header = response.headers()
                // With toMap, a repeated header name keeps only its last value.
                val map = (0 until header.size()).map {
                    header.name(it) to header.value(it)
                }.toMap()
                // This is posted before the result on the same handler, so the applet sees the
                // headers before success.
                HANDLER.post {
                    (context as FinAppHomeActivity).subscribeHandler(
                        "onTaskHeadersReceived",
                        gSon.toJson(mapOf("taskId" to taskId, "header" to map)),
                        0,
                        null
                    )
                }

                val result = JSONObject()
                result.put("statusCode", response.code())
                // The whole response body is read into memory as text and returned unchanged as
                // data.
                result.put("data", response.body()!!.string())
                HANDLER.post { callback.onSuccess(result) }
            } catch (e: JSONException) {
                FinAppTrace.e("InnerApi", "uploadFile assemble result exception!")
                HANDLER.post { callback.onFail() }
            } catch (e: IOException) {
                FinAppTrace.e("InnerApi", "uploadFile read response exception!")
                HANDLER.post { callback.onFail() }
            }
            // The entry is removed whether or not the result could be assembled.
            requests.remove(key)
        }

        /**
         * This also runs for calls cancelled through abort or onDestroy, so those report onFail as
         * well.
         */
        override fun onFailure(call: Call, e: IOException) {
            HANDLER.post { callback.onFail() }
            requests.remove(key)
        }
    }
}
