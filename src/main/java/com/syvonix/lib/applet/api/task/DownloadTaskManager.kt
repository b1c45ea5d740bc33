/*
 * Runs applet file downloads over OkHttp. request checks the parameters, target path and domain,
 * builds a call with its own timeouts and a progress listener, then stores it in requests and
 * enqueues it. The call's callbacks write the body to a temp or user-data file and post header,
 * progress and final results to the UI thread. requests is shared by the network threads, the
 * progress listener and cancel/cancelAll, and each entry is removed once its call fails or
 * finishes.
 */
package com.syvonix.lib.applet.api.task

import android.content.Context
import android.text.TextUtils
import android.util.Patterns
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.request.RequestModuleHandler
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.remotedebug.ApiInterceptor
import com.syvonix.lib.applet.utils.HttpClientUtils
import com.syvonix.lib.applet.utils.IoUtils
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.addProgressResponseListener
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.SocketTimeoutException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class DownloadTaskManager(
    private val context: Context,
    private val apiListener: ApiListener
) {
    /**
     * Default and upper bound for the connect, read and write timeouts, 60 000 ms.
     */
    private val timeoutMillis: Long = 60 * 1000
    /**
     * Live calls keyed by taskId, or by a random id when none is given; read and changed from
     * network threads and from cancel callers.
     */
    private val requests: ConcurrentHashMap<String, Call> = ConcurrentHashMap()

    fun request(event: String, param: JSONObject, callback: ICallback) {
        // The context must be a FinAppHomeActivity or this cast throws; after it, context is
        // smart-cast, which is what lets the callbacks below call runOnUiThread and
        // subscribeHandler on it.
        val container = (context as FinAppHomeActivity).finAppletContainer
        val finAppConfig = container.mFinAppConfig
        val url = param.optString("url")
        if (url.isBlank()) {
            callback.onFail()
            return
        }

        // Timeouts outside the allowed range fall back to the default
        var timeout = param.optLong("timeout")
        // For example, 5000 is kept, while 0 (missing), -1 or 90000 become 60000.
        if (timeout in 1..timeoutMillis) {

        } else {
            timeout = timeoutMillis
        }

        val absoluteFilePath = param.optString("filePath")
        if (absoluteFilePath.isNotEmpty() && !absoluteFilePath.startsWith("finfile://usr/")) {
            fail(callback, "permission denied, open $absoluteFilePath")
            return
        }

        if (!Patterns.WEB_URL.matcher(url).matches()) {
            callback.onFail(apiFail(event, "Not a web url($url)"))
            return
        }

        val ipNetworkChecker = AppletHolder.getNetworkChecker() ?: run {
            callback.onFail()
            return
        }

        val legalUrl = ipNetworkChecker.checkDownload(url)
        if (!legalUrl.isLegal()) {
            illegalDomain(callback, event, legalUrl)
            return
        }

        // Downloads go to the per-user temp folder by default and to the user data folder when
        // filePath is given; an empty folder path fails the call.
        var path = apiListener.getAppConfig().getMiniAppTempPathWithUserId(context)
        if (absoluteFilePath.isNotEmpty()) {
            path = apiListener.getAppConfig().getMiniAppUserDataPath(context)
        }
        if (TextUtils.isEmpty(path)) {
            callback.onFail()
            return
        }
        // Rejects relative parts such as ../ that would resolve outside the user data folder.
        if (absoluteFilePath.isNotEmpty() &&
            !isInsideFolder(path, absoluteFilePath.substringAfter("finfile://usr/"))
        ) {
            fail(callback, "permission denied, open $absoluteFilePath")
            return
        }

        val taskId = param.optString("taskId")
        val header = param.optJSONObject("header")

        // Later puts win, so headers from the applet override the config headers, which override
        // the default User-Agent.
        val mutableMap = mutableMapOf("User-Agent" to RequestModuleHandler.getUserAgent())
        val privacyHeader = finAppConfig.header ?: mapOf()
        mutableMap.putAll(privacyHeader)
        val headerMap = HttpClientUtils.jsonToMap(header)
        mutableMap.putAll(headerMap)

        // Headers.of throws IllegalArgumentException for an invalid name or value; its message is
        // returned to the applet.
        val requestHeaders = try {
            Headers.of(mutableMap)
        } catch (e: IllegalArgumentException) {
            fail(callback, e.message ?: "")
            return
        }
        val request = Request.Builder()
            .headers(requestHeaders)
            .url(url)
            .build()

        val httpClient = HttpClientUtils.getClient()
        val call = httpClient.addProgressResponseListener(object : ProgressListener {
            private var lastUpdate: Long = 0

            override fun onProgress(totalBytesWritten: Long, totalBytesExpectedToWrite: Long, done: Boolean) {
                // Report at most every 200 ms unless the download has finished
                if (System.currentTimeMillis() - lastUpdate < 200 && !done) {
                    return
                }
                lastUpdate = System.currentTimeMillis()

                // Only the caller's own taskId is looked up here, so a task without one, or one
                // already cancelled and removed, sends no progress events.
                if (!requests.containsKey(taskId)) {
                    return
                }

                context.runOnUiThread {
                    context.subscribeHandler("onTaskProgressUpdate",
                        getGSon().toJson(mutableMapOf<String, Any>(
                            "taskId" to taskId
                        ).apply {
                            // Percent done: 512 of 2048 bytes gives 25. An unknown length of -1
                            // gives a negative value that is clamped to 0, and 0 expected bytes is
                            // reported; a length of 0 is divided by 1 instead.
                            val progress = totalBytesWritten * 100 /
                                if (totalBytesExpectedToWrite != 0L) totalBytesExpectedToWrite else 1L
                            this["progress"] = if (progress < 0) 0 else progress
                            this["totalBytesWritten"] = totalBytesWritten
                            this["totalBytesExpectedToWrite"] =
                                if (totalBytesExpectedToWrite < 0) 0 else totalBytesExpectedToWrite
                        }), 0, null)
                }
            }
        })
            .newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .addInterceptor(ApiInterceptor())
            .build()
            .newCall(request)
        // Tasks without a taskId are keyed by a random id, so taskAbort cannot reach them.
        val requestId = taskId.takeIf { it.isNotEmpty() }
            ?: java.util.UUID.randomUUID().toString()
        // Stored before enqueue so that cancel can reach the call as soon as request returns.
        requests[requestId] = call
        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                context.runOnUiThread {
                    when {
                        // A call cancelled through cancel or cancelAll lands here and is reported
                        // as abort; a timeout reports its own message.
                        call.isCanceled() -> fail(callback, "abort")
                        e is SocketTimeoutException -> fail(callback, "fail:time out")
                        else -> fail(callback, e.message ?: "")
                    }
                }
                requests.remove(requestId)
            }

            override fun onResponse(call: Call, response: Response) {
                // Response headers are flattened into a map, so for repeated names only the last
                // value is kept.
                val headers = response.headers()
                val headerMap =
                    (0 until headers.size()).map { headers.name(it) to headers.value(it) }.toMap()
                context.runOnUiThread {
                    context.subscribeHandler(
                        "onTaskHeadersReceived",
                        getGSon().toJson(mapOf("taskId" to taskId, "header" to headerMap)), 0, null
                    )
                }

                var inputStream: InputStream? = null
                var fileOutputStream: FileOutputStream? = null
                var localFile: File? = null
                try {
                    // The media type without parameters picks the extension, so image/png;
                    // charset=x becomes image/png and the temp name tmp_<millis>.png; an unknown
                    // type leaves no extension.
                    val mimeType = response.body()?.contentType()?.toString()?.substringBefore(";") ?: ""
                    val fileExtension = MimeTypeMap.getSingleton()
                        .getExtensionFromMimeType(mimeType) ?: ""
                    val extension = if (fileExtension.isNotEmpty()) ".$fileExtension" else fileExtension
                    val fileName = "tmp_${System.currentTimeMillis()}${extension}".let {
                        if (absoluteFilePath.isNotEmpty()) {
                            absoluteFilePath.substringAfter("finfile://usr/")
                        } else {
                            it
                        }
                    }

                    localFile = File(path, fileName)
                    inputStream = response.body()!!.byteStream()
                    fileOutputStream = FileOutputStream(localFile)
                    var length: Int
                    val buffer = ByteArray(4096)
                    while (inputStream!!.read(buffer).also { length = it } >= 0) {
                        fileOutputStream.write(buffer, 0, length)
                    }
                    fileOutputStream.flush()
                } catch (e: IOException) {
                    // Any IO error clears localFile, so filePath below is null and the callback
                    // gets onFail.
                    localFile = null
                } finally {
                    IoUtils.closeQuietly(inputStream, fileOutputStream)
                }
                // Any status code counts as success once the body is saved; the applet receives it
                // in statusCode.
                val statusCode = response.code()
                val filePath = if (absoluteFilePath.isNotEmpty()) {
                    localFile?.let { "finfile://usr/${it.name}" }
                } else {
                    localFile?.let { "finfile://${localFile.name}" }
                }
                context.runOnUiThread {
                    if (!filePath.isNullOrBlank()) {
                        val result = JSONObject()
                        try {
                            result.put("statusCode", statusCode)
                            if (absoluteFilePath.isNotEmpty()) {
                                result.put("filePath", absoluteFilePath)
                            } else {
                                result.put("tempFilePath", filePath)
                            }
                            callback.onSuccess(result)
                            return@runOnUiThread
                        } catch (ex: JSONException) {
                            FinAppTrace.e("DownloadModuleHandler", "downloadFile assemble result exception!")
                        }
                    }
                    callback.onFail()
                }
                requests.remove(requestId)
            }
        })
    }

    /**
     * Canonical paths resolve .. before comparing: for folder /data/u, a/b gives /data/u/a/b and
     * passes, ../x gives /data/x and fails. The appended separator keeps /data/u2 from matching,
     * and the folder itself never matches.
     */
    private fun isInsideFolder(folder: String, fileName: String): Boolean {
        return try {
            val base = File(folder).canonicalFile
            val target = File(base, fileName).canonicalFile
            target.path.startsWith(base.path.trimEnd(File.separatorChar) + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Cancelling makes the call's onFailure report abort; ids that are unknown or already finished
     * do nothing.
     */
    fun cancel(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    fun cancelAll() {
        requests.values.forEach {
            it.cancel()
        }
        requests.clear()
    }
}
