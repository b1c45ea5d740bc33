/*
 * Gets the store's base framework onto disk and unzipped, then reports the outcome through
 * callbacks. fetchFrameworkInfo asks the store API for the latest framework info, over an
 * encrypted or a plain endpoint. checkFrameworkUpdate then decides whether an archive of that
 * version must be downloaded, judging by file name and MD5. A download goes through a
 * FinRequestManager queue and a lazily built OkHttp client, and every failure is handed back to
 * that manager for retry. After a successful download, or when the archive is present but not yet
 * unpacked, UnzipTask extracts it into a per-version directory, and each stage can be reported to
 * the optional event listener.
 */
package com.syvonix.lib.applet.framework

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.os.AsyncTask
import android.webkit.URLUtil
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.ext.screen.addCommonHeaders
import com.syvonix.lib.applet.ext.screen.addHttpLoggingInterceptor
import com.syvonix.lib.applet.ui.doAsync
import com.syvonix.lib.applet.ext.screen.setCookieJar
import com.syvonix.lib.applet.ext.screen.sslSocketCompat
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import retrofit2.Call as RetrofitCall
import retrofit2.Callback as RetrofitCallback
import retrofit2.Response as RetrofitResponse
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.appstore.api.StoreApiHolder
import com.syvonix.lib.applet.rest.model.ApiResponse
import com.syvonix.lib.applet.rest.model.EncryptInfo
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.f.request.FinRequest
import com.syvonix.lib.applet.f.request.FinRequestManager
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.IoUtil
import com.syvonix.lib.applet.utils.Md5Util
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit

/**
 * Holds no download state of its own beyond the two lazy delegates. Every path is resolved per
 * call from the application context and the store name, so separate stores keep separate framework
 * directories. When eventListener is null, no stage events are emitted.
 */
internal class FrameworkManager(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig,
    private val eventListener: FinAppletEventCallback? = null
) {

    companion object {
        private const val LOG_TAG = "FrameworkManager"
    }

    /**
     * Receives the outcome that ZipUtils reports. If UnzipTask finds no archive to extract,
     * neither method is ever called, so callers get no result at all in that case.
     */
    interface UnzipCallback {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * Finds the archive in the store's framework directory and extracts it into the directory for
     * frameworkInfo.version. The Boolean result only says whether an archive was found.
     */
    private class UnzipTask(
        context: Context,
        finStoreConfig: FinStoreConfig,
        private val frameworkInfo: FrameworkInfo,
        private val listener: UnzipCallback?
    ) : AsyncTask<String, Void, Boolean>() {

        private val frameworkFilePath: String
        private val archivesDir: String

        /**
         * Both paths are resolved once, at construction on the calling thread, so doInBackground
         * works only with plain strings.
         */
        init {
            frameworkFilePath = StorageUtil.getFrameworkDir(context, finStoreConfig.storeName, frameworkInfo.version).absolutePath
            archivesDir = StorageUtil.getFrameworkDirPath(context, finStoreConfig.storeName)
        }

        /**
         * Prefers an archive named for the requested version. For version "1.2.0" it accepts
         * "framework-1.2.0-3.zip" or "framework-1.2.0.zip". The trailing hyphen in the prefix
         * keeps "framework-1.2.01-0.zip" from matching.
         */
        override fun doInBackground(vararg params: String): Boolean {
            var frameworkArchivesFile: File? = null
            val fileList = File(archivesDir).listFiles()

            if (fileList != null && fileList.isNotEmpty()) {
                if (frameworkInfo.version.isNotBlank()) {
                    frameworkArchivesFile = fileList.find {
                        it.name.startsWith("framework-${frameworkInfo.version}-") || it.name == "framework-${frameworkInfo.version}.zip"
                    }
                }

                // A blank version, or no matching name, falls back to the first entry listed.
                // listFiles makes no ordering guarantee, so this is whichever file the file system
                // returns first.
                if (frameworkArchivesFile == null) {
                    frameworkArchivesFile = fileList[0]
                }
            }

            // A missing, unreadable or empty directory ends the task here without touching the
            // listener.
            if (frameworkArchivesFile == null) {
                return false
            }

            FinAppTrace.d(LOG_TAG, "unzip start")

            // The third argument is the MD5 hex of "miniprogram" followed by the version, so it is
            // fixed for a given version. The listener is driven only from this ZipCallback.
            ZipUtils.unzip(frameworkArchivesFile.absolutePath, frameworkFilePath, Md5Util.md5OfString("miniprogram" + frameworkInfo.version), null, object : ZipCallback {
                override fun onStarted() {
                    FinAppTrace.d(LOG_TAG, "onStarted")
                }

                override fun onSuccess() {
                    FinAppTrace.d(LOG_TAG, "onSuccess")
                    listener?.onSuccess()
                }

                override fun onFailure(error: String?) {
                    FinAppTrace.d(LOG_TAG, "onFailure : $error")
                    listener?.onFailure()
                }
            })

            // True only means an archive was handed to ZipUtils. The unzip outcome reaches callers
            // solely through the listener.
            return true
        }

        /**
         * onResult has an empty body, so the Boolean result has no further effect after the task
         * finishes.
         */
        override fun onPostExecute(result: Boolean) {
            onResult(result)
        }

        protected fun onResult(result: Boolean) {

        }
    }

    /**
     * Built on first use, which is the first download. It uses 100-second connect, read and write
     * timeouts, logs only when finAppConfig.isDebugMode is set, and shares one cookie jar and SSL
     * setup across all downloads.
     */
    private val clientDelegate: Lazy<OkHttpClient> = lazy {
        OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)
            .addHttpLoggingInterceptor(finAppConfig.isDebugMode)
            .sslSocketCompat()
            .setCookieJar()
            .build()
    }

    private val client: OkHttpClient
        get() = clientDelegate.value

    /**
     * Created on first use. It queues download wrappers and decides their success dispatch and
     * retries; this class only supplies the lambdas that run a request.
     */
    private val finRequestManagerDelegate: Lazy<FinRequestManager<File>> = lazy {
        FinRequestManager<File>()
    }

    private val finRequestManager: FinRequestManager<File>
        get() = finRequestManagerDelegate.value

    /**
     * Validates the URL, builds the request with the store's common headers plus organId, and
     * wraps it with the caller's callback. The actual network call only starts when the manager
     * runs the lambda passed to enqueue.
     */
    private fun downloadFramework(
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        path: String,
        appId: String,
        appType: String,
        organId: String,
        callback: FinCallback<File>
    ) {
        // A blank URL fails with code -1 at once, before anything is queued.
        if (url.isBlank()) {
            callback.onError(-1, "基础库下载地址无效")
            return
        }

        val request = Request.Builder().addCommonHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            .addHeader("organId", organId)
            .url(url).build()

        val requestWrapper = FinRequest(url, request, callback)

        finRequestManager.enqueue(requestWrapper) {
            downloadFrameworkRequest(url, md5, version, sequence, path, appId, appType, requestWrapper)
        }
    }

    /**
     * Performs one download attempt for a wrapper, using result codes -2 (network failure), -3
     * (file not written), -4 (MD5 mismatch), -5 (non-200 status) and -6 (call could not be
     * started). Every failure goes through retryDownload, so the same wrapper may come back here
     * for another attempt.
     */
    private fun downloadFrameworkRequest(
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        path: String,
        appId: String,
        appType: String,
        requestWrapper: FinRequest<File>
    ) {
        try {
            // enqueue is asynchronous, so both callbacks run on OkHttp's dispatcher threads, not
            // the caller's.
            client.newCall(requestWrapper.request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    val message = e.message
                    FinAppTrace.d(LOG_TAG, "onFailure message : $message")
                    retryDownload(-2, "基础库下载失败，${message}",
                            url, md5, version, sequence, path, appId, appType, requestWrapper)
                    // Only network failures and non-200 statuses are reported as access
                    // exceptions; write and MD5 failures are not.
                    reportDownloadEvent(url, message ?: "", appId, appType)
                }

                override fun onResponse(call: Call, response: Response) {
                    val httpCode = response.code()
                    FinAppTrace.d(LOG_TAG, "$httpCode")
                    // Only exactly 200 is treated as success; any other code, including 206, goes
                    // to the retry branch.
                    if (httpCode == 200) {
                        val storePath = StorageUtil.getFrameworkDirPath(application, finStoreConfig.storeName)
                        val fileParentPath = File(storePath)
                        // A failed mkdirs is only logged. Opening the output stream then throws
                        // FileNotFoundException, an IOException, and that ends in the -3 retry.
                        if (!fileParentPath.exists()) {
                            try {
                                fileParentPath.mkdirs()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                        // The file is written under the path argument, not storePath, though
                        // fetchFrameworkInfo passes the same directory. Version "1.2.0" with
                        // sequence 3 gives "<path>/framework-1.2.0-3.zip".
                        val frameworkArchivesFilePath = buildArchivePath(path, getFrameworkFileName(version, sequence))

                        var input: InputStream? = null
                        var output: FileOutputStream? = null
                        var file: File? = null
                        try {
                            input = response.body()!!.byteStream()
                            file = File(frameworkArchivesFilePath)
                            output = FileOutputStream(file)
                            // The body is streamed in 4 KB chunks until read returns -1; a 0-byte
                            // read continues the loop.
                            val buffer = ByteArray(4096)
                            var bytesRead: Int = input.read(buffer)
                            while (bytesRead >= 0) {
                                output.write(buffer, 0, bytesRead)
                                bytesRead = input.read(buffer)
                            }
                            output.flush()
                        } catch (e: IOException) {
                            e.printStackTrace()
                            // The partial file is deleted and the reference is cleared, so the
                            // check below reports -3 rather than checking an incomplete archive.
                            file?.delete()
                            file = null
                        } finally {
                            // Only the streams are closed on the 200 path; the Response itself is
                            // closed explicitly only in the non-200 branch.
                            IoUtil.closeQuietly(input, output)
                        }
                        if (file == null) {
                            retryDownload(-3, "基础库下载失败，基础库文件不存在",
                                    url, md5, version, sequence, path, appId, appType, requestWrapper)
                        } else {
                            // An empty md5 skips verification, and the downloaded file is accepted
                            // as is.
                            if (md5.isNotEmpty() && FileUtil2.getMd5(file) != md5) {
                                retryDownload(-4, "基础库下载失败，MD5校验失败",
                                        url, md5, version, sequence, path, appId, appType, requestWrapper)
                            } else {
                                saveFramework(url, file)
                            }
                        }
                    } else {
                        val message = response.message() ?: ""
                        response.close()
                        FinAppTrace.d(LOG_TAG, message)
                        retryDownload(-5, "基础库下载失败，$message",
                                url, md5, version, sequence, path, appId, appType, requestWrapper)
                        reportDownloadEvent(url, message, appId, appType)
                    }
                }
            })
        } catch (e: Exception) {
            e.printStackTrace()
            val localizedMessage = e.localizedMessage
            FinAppTrace.d(LOG_TAG, localizedMessage)
            retryDownload(-6, "基础库下载失败，$localizedMessage",
                    url, md5, version, sequence, path, appId, appType, requestWrapper)
        }
    }

    /**
     * Completes the wrapper through the manager, keyed by URL, with a delay value of 10. How that
     * delay is applied is up to FinRequestManager.
     */
    private fun saveFramework(url: String, file: File) {
        val delayInSeconds = 10L
        finRequestManager.dispatchSuccess(url, file, delayInSeconds)
    }

    /**
     * Passes the failure code and message to the manager along with a lambda that re-runs
     * downloadFrameworkRequest with whatever wrapper the manager supplies. Whether and when a
     * retry happens, or the error reaches the caller's onError, is the manager's decision.
     */
    private fun retryDownload(
        code: Int,
        message: String,
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        path: String,
        appId: String,
        appType: String,
        requestWrapper: FinRequest<File>
    ) {
        finRequestManager.dispatchFailure(code, message, requestWrapper) {
            downloadFrameworkRequest(url, md5, version, sequence, path, appId, appType, it)
        }
    }

    private fun reportDownloadEvent(
        url: String,
        message: String,
        appId: String,
        appType: String
    ) {
        // Only "release" app types are recorded. The recorder receives empty strings, 0 and false
        // for the fields this class does not know, plus the API server, the URL, the message and
        // the current time.
        if (appType != "release") {
            return
        }
        eventRecorder.recordAccessException(
            appId,
            "",
            0,
            false,
            "",
            "",
            finStoreConfig.apiServer,
            url,
            message,
            System.currentTimeMillis()
        )
    }

    /**
     * 异步安装基础库
     */
    fun installFramework(frameworkInfo: FrameworkInfo, callback: UnzipCallback?) {
        // Runs on the shared thread pool rather than AsyncTask's default serial executor, so
        // several unzips can run in parallel.
        with(UnzipTask(application, finStoreConfig, frameworkInfo, callback)) {
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
        }
    }

    /**
     * Fetches the latest framework info, then hands it to onComplete. Exactly one of onSuccess or
     * onFailure is expected per call, except when UnzipTask finds no archive, in which case
     * neither fires. The callbacks run on network or background threads.
     */
    @SuppressLint("CheckResult")
    fun fetchFrameworkInfo(
        appId: String,
        appType: String,
        organId: String,
        frameworkVersion: String,
        preload: Boolean,
        onSuccess: (FrameworkInfo) -> Unit,
        onFailure: (String) -> Unit
    ) {

        // Rejects info with no version or no download URL before any disk check, so later steps
        // can rely on both being present.
        fun onComplete(frameworkInfo: FrameworkInfo?) {
            val version = frameworkInfo?.version;
            if (frameworkInfo == null || version.isNullOrBlank()) {
                onFailure("基础库版本号无效")
                return
            }

            var frameworkDownUrl = frameworkInfo.downUrl
            if (frameworkDownUrl.isBlank()) {
                onFailure("基础库下载地址无效")
                return;
            }

            // The callback runs on doAsync's background thread. True means a download is needed;
            // false means an archive with this version and MD5 is already stored.
            checkFrameworkUpdate(version, frameworkInfo.downMd5) {
                if (it) {
                    // A relative URL is prefixed with apiServer without adding a separator, so
                    // "/fw/1.2.0.zip" becomes apiServer + "/fw/1.2.0.zip".
                    if (!URLUtil.isNetworkUrl(frameworkDownUrl)) {
                        frameworkDownUrl = finStoreConfig.apiServer + frameworkDownUrl
                    }

                    val frameworkArchivesPath =
                            StorageUtil.getFrameworkDirPath(application, finStoreConfig.storeName)

                    // Events are emitted in order: download_framework_start,
                    // download_framework_done, unzip_framework_start, and, only if unzipping
                    // succeeds, unzip_framework_done.
                    eventListener?.onEvent("download_framework_start", preload)

                    downloadFramework(frameworkDownUrl, frameworkInfo.downMd5, version, frameworkInfo.sequence, frameworkArchivesPath, appId, appType, organId, object : FinCallback<File> {
                        override fun onSuccess(result: File) {
                            FinAppTrace.d(LOG_TAG, "downloadFramework onSuccess")
                            eventListener?.onEvent("download_framework_done", preload)
                            eventListener?.onEvent("unzip_framework_start", preload)
                            installFramework(frameworkInfo, object : UnzipCallback {
                                override fun onSuccess() {
                                    eventListener?.onEvent("unzip_framework_done", preload)
                                    onSuccess.invoke(frameworkInfo)
                                }

                                override fun onFailure() {
                                    onFailure.invoke("基础库解压失败")
                                }
                            })
                        }

                        // Only the message reaches the caller; the numeric code is logged here and
                        // dropped.
                        override fun onError(code: Int, error: String) {
                            FinAppTrace.e(LOG_TAG, "downloadFramework : $code, $error")
                            onFailure.invoke(error)
                        }

                        override fun onProgress(status: Int, info: String) {
                        }
                    })
                } else if (StorageUtil.getFrameworkDir(application, finStoreConfig.storeName, version).list().isNullOrEmpty()) {
                    // No newer archive is needed, but this version has no unzipped files yet, so
                    // the stored archive is unzipped without downloading.
                    installFramework(frameworkInfo, object : UnzipCallback {
                        override fun onSuccess() {
                            onSuccess.invoke(frameworkInfo)
                        }

                        override fun onFailure() {
                            onFailure.invoke("基础库解压失败")
                        }
                    })
                } else {
                    // The archive is current and the version directory already has files, so the
                    // result is reported with no events and no disk work.
                    onSuccess(frameworkInfo)
                }
            }
        }

        // The random id is sent with the encrypted request, and the decrypted payload must echo
        // it. This ties each response to this exact call.
        val requestId = UUID.randomUUID().toString()
        eventListener?.onEvent("get_framework_info_start", preload)
        if (finStoreConfig.encryptServerData) {
            // The whole store config is serialized to JSON as the first argument, and the SDK
            // version string is fixed.
            StoreApiHolder.getStoreApiV2().getLatestFrameworkInfoV2(gSon.toJson(finStoreConfig), "", organId, sdkVer = "2.36.3", uuid = requestId)
                    .enqueue(object : RetrofitCallback<ApiResponse<EncryptInfo<FrameworkInfo>>> {
                        override fun onResponse(call: RetrofitCall<ApiResponse<EncryptInfo<FrameworkInfo>>>, response: RetrofitResponse<ApiResponse<EncryptInfo<FrameworkInfo>>>) {
                            if (response.isSuccessful()) {
                                val apiResponse = response.body()!!
                                eventListener?.onEvent("get_framework_info_done", preload)
                                val decryptInfo = apiResponse.data?.decryptInfo(finStoreConfig.sdkSecret, FrameworkInfo::class.java)
                                // A payload that fails to decrypt and one whose uuid does not
                                // match are both reported as the same decryption failure.
                                if (decryptInfo != null && decryptInfo.uuid == requestId) {
                                    onComplete(decryptInfo.data)
                                } else {
                                    onFailure.invoke("数据解密失败")
                                }
                            } else {
                                FinAppTrace.d("RestUtil", "response is not successful:$response")
                                // The server's error field is preferred, with the raw error body
                                // as fallback, but it is only logged; the caller always gets the
                                // generic request-failure message.
                                val errorBody = response.errorBody()?.string()
                                val error = getResponseError(errorBody)?.error
                                val message = Throwable(if (error.isNullOrBlank()) errorBody else error)
                                FinAppTrace.e(LOG_TAG, "getFramework : ${message.localizedMessage}")
                                onFailure.invoke("基础库详情接口请求失败")
                            }
                        }

                        override fun onFailure(call: RetrofitCall<ApiResponse<EncryptInfo<FrameworkInfo>>>, t: Throwable) {
                            FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                            FinAppTrace.e(LOG_TAG, "getFramework : ${t.localizedMessage}")
                            onFailure.invoke("基础库详情接口请求失败")
                        }
                    })
        } else {
            // The plain endpoint carries no request id, so its data goes straight to onComplete
            // without a uuid check.
            StoreApiHolder.getStoreApi().getLatestFrameworkInfo(gSon.toJson(finStoreConfig), "", organId, sdkVer = "2.36.3")
                    .enqueue(object : RetrofitCallback<ApiResponse<FrameworkInfo>> {
                        override fun onResponse(call: RetrofitCall<ApiResponse<FrameworkInfo>>, response: RetrofitResponse<ApiResponse<FrameworkInfo>>) {
                            if (response.isSuccessful()) {
                                val apiResponse = response.body()!!
                                eventListener?.onEvent("get_framework_info_done", preload)
                                onComplete(apiResponse.data)
                            } else {
                                FinAppTrace.d("RestUtil", "response is not successful:$response")
                                val errorBody = response.errorBody()?.string()
                                val error = getResponseError(errorBody)?.error
                                val message = Throwable(if (error.isNullOrBlank()) errorBody else error)
                                FinAppTrace.e(LOG_TAG, "getFramework : ${message.localizedMessage}")
                                onFailure.invoke("基础库详情接口请求失败")
                            }
                        }

                        override fun onFailure(call: RetrofitCall<ApiResponse<FrameworkInfo>>, t: Throwable) {
                            FinAppTrace.d("RestUtil", "request onFailure:${t.localizedMessage}")
                            FinAppTrace.e(LOG_TAG, "getFramework : ${t.localizedMessage}")
                            onFailure.invoke("基础库详情接口请求失败")
                        }
                    })
        }
    }

    /**
     * Only the first file whose name matches the version decides the result: a matching MD5 gives
     * false (no download), a different MD5 gives true. A missing or empty directory, or no
     * matching name, also gives true. onComplete is called exactly once, on the doAsync thread.
     */
    fun checkFrameworkUpdate(frameworkVersion: String, downMd5: String, onComplete: (Boolean) -> Unit) {
        FinAppTrace.d(LOG_TAG, "checkFrameworkUpdate : $frameworkVersion")


        doAsync {
            val files = File(StorageUtil.getFrameworkDirPath(application, finStoreConfig.storeName)).listFiles()
            if (files != null && files.isNotEmpty()) {
                for (file in files) {
                    if (file.name.startsWith("framework-${frameworkVersion}-") || file.name == "framework-${frameworkVersion}.zip") {
                        if (FileUtil2.getMd5(file) == downMd5) {
                            FinAppTrace.d(LOG_TAG, "A framework with the same version already exists!")
                            onComplete(false)
                        } else {
                            FinAppTrace.d(LOG_TAG, "A framework with the same version md5 check failed")
                            onComplete(true)
                        }
                        return@doAsync
                    }
                }
            }
            // 有可用的新版本
            onComplete(true)

        }
    }

    /**
     * A null sequence gives "framework-<version>.zip", and a negative one is clamped to 0, so
     * version "1.2.0" with sequence -5 gives "framework-1.2.0-0.zip". Both forms match the name
     * tests in UnzipTask and checkFrameworkUpdate.
     */
    fun getFrameworkFileName(version: String, sequence: Int?): String {
        return when (sequence) {
            null -> "framework-${version}.zip"
            else -> "framework-$version-${Math.max(sequence, 0)}.zip"
        }
    }

    /**
     * Joins the two parts with a single "/" without normalizing, so a trailing slash on
     * archivePath produces "//".
     */
    fun buildArchivePath(archivePath: String, archiveFileName: String): String {
        return "${archivePath}/${archiveFileName}"
    }

}
