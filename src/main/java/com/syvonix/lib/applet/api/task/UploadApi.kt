/*
 * Handles the uploadFile API. It checks the URL and its domain, resolves the local file path,
 * builds a multipart POST carrying the form fields and the file, and sends it asynchronously with
 * OkHttp. Each enqueued Call is kept in the shared requests map under its task id, or under a
 * random UUID, so that cancelTask and onDestroy can cancel it and the progress listener can tell
 * whether the task is still live. While the body is written, throttled progress events go to the
 * activity. When the call ends, UploadCallback posts the headers event and then the success or
 * failure result through HANDLER, and removes the map entry.
 */
package com.syvonix.lib.applet.api.task

import android.content.Context
import android.text.TextUtils
import android.util.Patterns
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.api.illegalDomain
import com.syvonix.lib.applet.api.request.RequestModuleHandler
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Headers
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.remotedebug.ApiInterceptor
import com.syvonix.lib.applet.utils.HttpClientUtils as OkHttpUtil
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.ProgressListener
import com.syvonix.lib.applet.utils.ProgressRequestBody
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.SocketTimeoutException
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

class UploadApi(context: Context?, private val mApiListener: ApiListener) : BaseApi(context) {

    /**
     * Default of 60 000 ms for connect, read and write; a per-call timeout is honoured only when
     * it is below this.
     */
    private val timeout = 1000L * 60

    /**
     * Built once on first use and shared by every upload whose timeout does not shorten the
     * default.
     */
    private val okHttpClient: OkHttpClient by lazy {
        OkHttpUtil.getDebugClient().newBuilder()
            .connectTimeout(timeout, TimeUnit.MILLISECONDS)
            .readTimeout(timeout, TimeUnit.MILLISECONDS)
            .writeTimeout(timeout, TimeUnit.MILLISECONDS)
            .addInterceptor(ApiInterceptor())
            .build()
    }

    /**
     * Live calls, keyed by task id or generated UUID. Entries are added in invoke and removed from
     * OkHttp callback threads, hence the concurrent map.
     */
    private val requests = ConcurrentHashMap<String, Call>()

    // A requested timeout shorter than the default gets its own client; otherwise the shared one is used.
    private fun buildClient(timeout: Long): OkHttpClient {
        // With timeout 30000 a derived 30 s client is built; with 0 (timeout absent) or 90000 the
        // shared 60 s client is returned.
        return if (1 <= timeout && this@UploadApi.timeout > timeout) {
            okHttpClient.newBuilder()
                .connectTimeout(timeout, TimeUnit.MILLISECONDS)
                .readTimeout(timeout, TimeUnit.MILLISECONDS)
                .writeTimeout(timeout, TimeUnit.MILLISECONDS)
                .build()
        } else {
            okHttpClient
        }
    }

    /**
     * A cancelled call that has not finished ends in onFailure, where FailureNotifier reports
     * "abort".
     */
    override fun onDestroy() {
        for (call in requests.values) {
            call.cancel()
        }
        requests.clear()
    }

    override fun apis(): Array<String> {
        return arrayOf("uploadFile")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("UploadModule", "invoke $param")
        // The context must be a FinAppHomeActivity, otherwise this cast throws.
        val activity = context as FinAppHomeActivity
        val config = activity.finAppletContainer.mFinAppConfig
        val url = param.optString("url")
        val domainChecker = AppletHolder.appRuntime.getDomainChecker()
        // Checks run in order: domain checker present, non-empty URL, web-URL syntax, then the
        // domain rule. The first one that fails ends the call.
        if (domainChecker == null) {
            callback.onFail()
            return
        }
        if (url.isEmpty()) {
            fail(callback, "url is null or nil")
            return
        }
        val isWeb = Patterns.WEB_URL.matcher(url).matches()
        if (!isWeb) {
            callback.onFail(apiFail(event, "Not a web url($url)"))
            return
        }
        val result = domainChecker.checkUpload(url)
        if (!result.isLegal()) {
            illegalDomain(callback, event, result)
            return
        }

        val filePath = param.optString("filePath")
        val name = param.optString("name")
        val jsonHeader = param.optJSONObject("header")
        val jsonFormData = param.optJSONObject("formData")
        val taskId = param.optString("taskId")
        // optLong yields 0 when the key is absent, which buildClient treats as "use the default".
        val timeout = param.optLong("timeout")

        if (TextUtils.isEmpty(filePath) || TextUtils.isEmpty(name)) {
            callback.onFail()
            return
        }
        val filePathT: String = when {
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
                if (FileUtil2.isInsideFolder(context.applicationInfo.dataDir, path)) {
                    callback.onFail()
                    return
                }
                path
            }
            else -> {
                // Any other path is taken as relative to the applet source folder and rejected if
                // the joined result is not inside it, for example a path climbing out with "../".
                val miniAppSourcePath = mApiListener.getAppConfig().getMiniAppSourcePath(context)
                val sourceFilePath = miniAppSourcePath + filePath
                if (!FileUtil2.isInsideFolder(miniAppSourcePath, sourceFilePath)) {
                    callback.onFail()
                    return
                }
                sourceFilePath
            }
        }
        val reqParam = OkHttpUtil.jsonToMap(jsonFormData)
        // Later putAll calls overwrite earlier keys. A User-Agent given in the call's header
        // therefore beats the config header, which beats the default one.
        val reqHeader = mutableMapOf(
            Pair("User-Agent", RequestModuleHandler.getUserAgent())
        )
        reqHeader.putAll(config.header ?: mapOf())
        reqHeader.putAll(OkHttpUtil.jsonToMap(jsonHeader))
        // Headers.of throws IllegalArgumentException for names or values OkHttp rejects; that
        // message is reported as the failure.
        val headers = try {
            Headers.of(reqHeader)
        } catch (e: IllegalArgumentException) {
            fail(callback, e.message ?: "")
            return
        }
        val file = File(filePathT)
        val bodyBuilder = MultipartBody.Builder()
        bodyBuilder.setType(MultipartBody.FORM)

        reqParam.entries.forEach {
            bodyBuilder.addFormDataPart(it.key, it.value)
        }
        // The type is guessed from the file name, for example "a.png" gives image/png. Names it
        // cannot map fall back to application/octet-stream.
        val fileBody = RequestBody.create(
            MediaType.parse(URLConnection.guessContentTypeFromName(file.name) ?: "application/octet-stream"),
            file
        )
        bodyBuilder.addFormDataPart(name, file.name, fileBody)

        val progressRequestBody = ProgressRequestBody(
            bodyBuilder.build(),
            object : ProgressListener {
                var lastUpdate = 0L
                override fun onProgress(bytesWritten: Long, contentLength: Long, done: Boolean) {
                    // Report at most every 200 ms, except for the final update.
                    if (System.currentTimeMillis() - lastUpdate < 200 && !done) {
                        return
                    }
                    lastUpdate = System.currentTimeMillis()
                    // Once a task is cancelled or finished its entry is gone, so no further
                    // progress is sent. An empty taskId is never a key, so such uploads send no
                    // progress events.
                    if (!requests.containsKey(taskId)) {
                        return
                    }
                    val progress = mutableMapOf<String, Any>(
                        Pair("taskId", taskId),

                        )
                    // Integer percentage: 512 of 2048 bytes gives 512 * 100 / 2048 = 25.
                    progress["progress"] = (bytesWritten * 100 / contentLength)
                    progress["totalBytesSent"] = bytesWritten
                    progress["totalBytesExpectedToSend"] = contentLength
                    HANDLER.post {
                        (context as FinAppHomeActivity).subscribeHandler(
                            "onTaskProgressUpdate",
                            gSon.toJson(progress),
                            0,
                            null
                        )
                    }
                }
            }
        )

        val request =
            Request.Builder().headers(headers).url(url).post(progressRequestBody).build()

        val mClient = buildClient(timeout)

        val call = mClient.newCall(request)
        // A task without an id is still tracked for onDestroy, but cancelTask cannot reach it.
        val key = if (taskId.isEmpty()) java.util.UUID.randomUUID().toString() else taskId
        requests[key] = call

        // The call must be stored before enqueue, so that progress and completion find and remove
        // the same key.
        call.enqueue(UploadCallback(callback, key, taskId))
    }

    /**
     * Cancelling an unknown id does nothing. A running call then fails, and FailureNotifier
     * reports "abort".
     */
    fun cancelTask(taskId: String) {
        requests[taskId]?.cancel()
        requests.remove(taskId)
    }

    /**
     * Runs on OkHttp's callback thread and hands every result to HANDLER as a Runnable, instead of
     * calling back directly.
     */
    inner class UploadCallback(private val callback: ICallback, private val key: String, private val taskId: String) : Callback {
        override fun onFailure(call: Call, e: IOException) {
            HANDLER.post(FailureNotifier(call, e))
            requests.remove(key)
        }

        override fun onResponse(call: Call, response: Response) {
            try {
                val headers = response.headers()
                // If a header name repeats, toMap keeps only its last value.
                val map = List(headers.size()) { headers.name(it) to headers.value(it) }.toMap()
                HANDLER.post(HeadersNotifier(map))
                val result = JSONObject()
                result.put("statusCode", response.code())
                // Reading the body can throw IOException, which is reported like a network
                // failure.
                result.put("data", response.body()!!.string())
                HANDLER.post(SuccessNotifier(result))
            } catch (e: JSONException) {
                FinAppTrace.e("InnerApi", "uploadFile assemble result exception!")
                HANDLER.post(FailNotifier())
            } catch (e: IOException) {
                HANDLER.post(FailureNotifier(call, e))
            }

            // Reached on success and on caught errors alike, so the task stops receiving progress
            // and cancelTask no longer finds it.
            requests.remove(key)
        }

        inner class FailureNotifier(
            private val call: Call,
            private val e: IOException
        ) : Runnable {
            override fun run() {
                // Cancellation is checked first, so a cancelled upload reports "abort" even if the
                // exception was a timeout.
                if (call.isCanceled()) {
                    fail(callback, "abort")
                } else {
                    if (e is SocketTimeoutException) {
                        fail(callback, "fail:time out")
                    } else {
                        fail(callback, e.message ?: "")
                    }
                }
            }
        }

        /**
         * Posted before the success result, so on the same handler the headers event arrives
         * first.
         */
        inner class HeadersNotifier(private val headers: Map<String, String?>) : Runnable {
            override fun run() {
                (context as FinAppHomeActivity).subscribeHandler(
                    "onTaskHeadersReceived",
                    gSon.toJson(mapOf(Pair("taskId", taskId), Pair("header", headers))),
                    0,
                    null
                )
            }
        }

        inner class SuccessNotifier(private val jsonObject: JSONObject) : Runnable {
            override fun run() {
                callback.onSuccess(jsonObject)
            }
        }

        inner class FailNotifier : Runnable {
            override fun run() {
                callback.onFail()
            }
        }
    }
}
