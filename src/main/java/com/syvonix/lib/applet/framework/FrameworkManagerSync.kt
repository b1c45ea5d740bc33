/*
 * Downloads, verifies and unpacks the framework base library for the configured store, all on the
 * calling thread. fetchFrameworkInfo asks the store API for the latest framework metadata, in
 * plain or encrypted form, and passes it to handleInfo. handleInfo uses needsUpdate to compare the
 * local archive's MD5 with the advertised one and downloads only on a mismatch. Downloads go
 * through the shared FinRequestManager, which receives each success or failure. FrameworkUnzipper
 * then extracts the chosen archive into a per-version directory. Every step returns a LoadResult
 * that holds either a value or an ApiError, and progress is reported through the optional event
 * listener.
 */
package com.syvonix.lib.applet.framework

import android.app.Application
import android.content.Context
import android.webkit.URLUtil
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import okhttp3.OkHttpClient
import okhttp3.Request
import com.syvonix.lib.applet.main.event.FinAppletEventCallback
import com.syvonix.lib.applet.main.loader.LoadResult
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.ext.screen.addCommonHeaders
import com.syvonix.lib.applet.ext.screen.addHttpLoggingInterceptor
import com.syvonix.lib.applet.ext.screen.setCookieJar
import com.syvonix.lib.applet.ext.screen.sslSocketCompat
import com.syvonix.lib.applet.appstore.api.StoreApiHolder
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.f.request.FinRequest
import com.syvonix.lib.applet.f.request.FinRequestManager
import com.syvonix.lib.applet.utils.FinAppFileUtil
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.IoUtil
import com.syvonix.lib.applet.utils.Md5Util
import com.syvonix.lib.applet.utils.ZipCallback
import com.syvonix.lib.applet.utils.ZipUtils
import com.syvonix.uniplugins_mopsdk.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * 基础库同步获取、下载、校验与解压
 */
class FrameworkManagerSync(
        private val application: Application,
        private val finAppConfig: FinAppConfig,
        private val finStoreConfig: FinStoreConfig,
        private val eventListener: FinAppletEventCallback?
) {
    /**
     * One client is built on first use and reused for every download by this instance, with
     * 100-second connect, read and write timeouts; HTTP logging is added only when the app config
     * is in debug mode.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
                .connectTimeout(100, TimeUnit.SECONDS)
                .readTimeout(100, TimeUnit.SECONDS)
                .writeTimeout(100, TimeUnit.SECONDS)
                .addHttpLoggingInterceptor(finAppConfig.isDebugMode)
                .sslSocketCompat()
                .setCookieJar()
                .build()
    }
    /**
     * Shared by all downloads of this instance: requests are enqueued here, and successes and
     * failures are dispatched back to it.
     */
    private val finRequestManager by lazy {
        FinRequestManager<File>()
    }

    /**
     * Wraps the download in a FinRequest and runs it through the request manager. A blank URL
     * fails at once with the invalid-address error and no request is made.
     */
    private fun downloadFrameworkSync(
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        archivePath: String,
        appId: String,
        appType: String,
        organId: String
    ): LoadResult<File, ApiError> {
        FinAppTrace.d(TAG, "downloadFrameworkSync")

        if (url.isBlank()) {
            return LoadResult(null, ApiError("基础库下载地址无效", "基础库下载地址无效"))
        }

        val request = Request.Builder()
                .addCommonHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
                .addHeader("organId", organId)
                .url(url)
                .build()

        val finRequest = FinRequest<File>(url, request)

        // Only the enqueue callback writes this value; if that callback has not run by the time
        // enqueue returns, the fallback error below is returned.
        var result: LoadResult<File, ApiError>? = null
        finRequestManager.enqueue(finRequest) {
            result = downloadFrameworkWithRequest(url, md5, version, sequence, archivePath, appId, appType, finRequest)
        }

        return result ?: LoadResult(null, ApiError("Null file of downloadFrameworkSync", ""))
    }

    /**
     * Performs one download attempt and returns its outcome. Each failure is also passed to
     * retryWithNextRequest with a distinct code: -5 for a non-200 status, -3 for a write error, -4
     * for an MD5 mismatch and -6 for any other exception.
     */
    private fun downloadFrameworkWithRequest(
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        archivePath: String,
        appId: String,
        appType: String,
        request: FinRequest<File>
    ): LoadResult<File, ApiError> {

        try {
            val response = client.newCall(request.request).execute()
            val responseStatusCode = response.code()

            // Only exactly 200 counts as success, so other 2xx codes also take the failure path.
            // The body is read as text so it can be logged, reported and parsed as an ApiError.
            if (responseStatusCode != 200) {
                val responseString = response.body()?.string() ?: ""

                FinAppTrace.d(TAG, responseString)

                retryWithNextRequest(-5, "基础库下载失败，$responseString", url, md5, version, sequence, archivePath, appId, appType, request)

                reportEvent(url, responseString, appId, appType)

                // If the body is not ApiError JSON, the generic message is used; either way the
                // HTTP status is attached to the error.
                val apiError = try { gSon.fromJson(responseString, ApiError::class.java) } catch (e: Exception) { null }
                return LoadResult(null, (apiError ?: ApiError("基础库下载失败", "基础库下载失败")).also { it.httpStatusCode = responseStatusCode })
            }

            // The store's framework directory is created if needed, since handleInfo passes this
            // same directory as archivePath.
            val frameworkDir = File(FinAppFileUtil.getFrameworkDirPath(application, finStoreConfig.storeName))

            if (!frameworkDir.exists()) {
                try {
                    frameworkDir.mkdirs()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }

            val archiveName = buildArchiveName(version, sequence)
            // For example, version "2.1" with sequence 3 gives
            // "<archivePath>/framework-2.1-3.zip", which overwrites any earlier archive of the
            // same version and sequence.
            val archivePathName = joinPath(archivePath, archiveName)

            var ins: InputStream? = null
            var fos: FileOutputStream? = null

            var file: File? = null

            try {
                ins = response.body()!!.byteStream()

                file = File(archivePathName)
                fos = FileOutputStream(file)

                val buf = ByteArray(4096)
                var len = 0

                // The lambda stores each read count in len and yields it; read returns -1 at end
                // of stream, which ends the loop, while 0 writes nothing.
                while ({ len = ins.read(buf); len }() >= 0) {
                    fos.write(buf, 0, len)
                }

                fos.flush()
            } catch (e: IOException) {
                e.printStackTrace()

                // A partial file is deleted on an I/O error, and the null marks the failure for
                // the check below.
                file?.delete()

                file = null
            } finally {
                IoUtil.closeQuietly(ins, fos)
            }

            if (file == null) {
                val result = "基础库下载失败，基础库文件不存在"

                retryWithNextRequest(-3, result, url, md5, version, sequence, archivePath, appId, appType, request)

                return LoadResult(null, ApiError(result, result))
            }

            // The MD5 check is skipped when no digest was advertised. On a mismatch the written
            // file is not deleted.
            if (md5.isNotEmpty() && FileUtil2.getMd5(file) != md5) {
                val result = "基础库下载失败，MD5校验失败"

                retryWithNextRequest(-4, result, url, md5, version, sequence, archivePath, appId, appType, request)

                return LoadResult(null, ApiError(result, result))
            }

            // The download URL is the key under which the file is reported as a success to the
            // manager.
            cacheFramework(url, file)

            return LoadResult(file, null)
        } catch (e: Exception) {
            e.printStackTrace()
            val errorMsg = e.localizedMessage

            FinAppTrace.d(TAG, errorMsg)

            retryWithNextRequest(-6, "基础库下载失败，$errorMsg", url, md5, version, sequence, archivePath, appId, appType, request)

            // The caller receives a generic network message from resources, not the exception
            // text, which is only logged and handed to the retry dispatch.
            val msg = application.getString(R.string.fin_applet_launch_title_net_exception)

            return LoadResult(null, ApiError.withError(msg))
        }
    }


    /**
     * The meaning of the third argument is defined by FinRequestManager.
     */
    private fun cacheFramework(key: String, value: File) {
        finRequestManager.dispatchSuccess(key, value, 10)
    }

    /**
     * Reports the failure to the manager together with a lambda that repeats the download for the
     * next request the manager supplies. The result of that repeat is not returned to the current
     * caller, which still receives the failure.
     */
    private fun retryWithNextRequest(
        code: Int,
        msg: String,
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        archivePath: String,
        appId: String,
        appType: String,
        request: FinRequest<File>
    ) {
        finRequestManager.dispatchFailure(code, msg, request) { nextFinRequest ->
            downloadFrameworkWithRequest(url, md5, version, sequence, archivePath, appId, appType, nextFinRequest)
        }
    }

    private fun reportEvent(
        url: String,
        responseString: String,
        appId: String,
        appType: String
    ) {
        // Access exceptions are recorded only for the "release" app type; any other type returns
        // without recording.
        if (appType != "release") {
            return
        }

        eventRecorder
                .recordAccessException(appId, "",
                        0,
                        false,
                        "",
                        "",
                        finStoreConfig.apiServer,
                        url,
                        responseString,
                        System.currentTimeMillis())
    }

    /**
     * Builds a fresh unzipper each time with no callback, so only the returned Boolean carries the
     * outcome.
     */
    fun unzipFramework(frameworkInfo: FrameworkInfo): Boolean {
        return FrameworkUnzipper(application, finStoreConfig, frameworkInfo).unzip()
    }

    /**
     * Produces the latest framework info, downloaded and unpacked when needed, and converts any
     * thrown error into a failed LoadResult with the throwable's message.
     */
    internal fun fetchFrameworkInfo(
        appId: String,
        appType: String,
        organId: String,
        frameworkVersion: String,
        useFlag: Boolean
    ): LoadResult<FrameworkInfo, ApiError> {
        // In the encrypted path this UUID is sent with the request, and the decrypted reply must
        // carry the same value to be accepted.
        val uuid = UUID.randomUUID().toString()

        eventListener?.onEvent("get_framework_info_start", useFlag)

        try {
            // The store config is sent as JSON and the SDK version string is fixed. The plain path
            // reads the data field directly.
            if (!finStoreConfig.encryptServerData) {
                val frameworkInfoResp = StoreApiHolder.storeApi.getLatestFrameworkInfo(
                    gSon.toJson(finStoreConfig), "", organId, sdkVer = "2.36.3"
                ).execute()

                if (frameworkInfoResp.isSuccessful()) {
                    val frameworkInfo = frameworkInfoResp.body()?.data

                    if (frameworkInfo != null) {
                        eventListener?.onEvent("get_framework_info_done", useFlag)

                        return handleInfo(frameworkInfo, appId, appType, organId, useFlag)
                    } else {
                        return LoadResult(null, ApiError("基础库详情接口请求失败", "基础库详情接口请求失败"))
                    }
                } else {
                    val errorBodyString = frameworkInfoResp.errorBody()?.string()
                    // Error bodies are parsed as ApiError when possible; otherwise the generic
                    // info-request error is used, and the HTTP code is attached in both cases.
                    val er = (runCatching { gSon.fromJson(errorBodyString, ApiError::class.java) }.getOrNull()
                            ?: ApiError("基础库详情接口请求失败", "基础库详情接口请求失败")).also { it.httpStatusCode = frameworkInfoResp.code() }
                    return LoadResult(null, er)
                }
            } else {
                val frameworkInfoResp = StoreApiHolder.storeApiV2.getLatestFrameworkInfoV2(
                    gSon.toJson(finStoreConfig), "", organId, sdkVer = "2.36.3", uuid = uuid
                ).execute()
                val frameworkInfoData = frameworkInfoResp.body()

                // A successful status with an empty body is also treated as a failure here.
                if (!frameworkInfoResp.isSuccessful() || frameworkInfoData == null) {
                    val errorBodyString = frameworkInfoResp.errorBody()?.string()
                    val er = (runCatching { gSon.fromJson(errorBodyString, ApiError::class.java) }.getOrNull()
                            ?: ApiError("基础库详情接口请求失败", "基础库详情接口请求失败")).also { it.httpStatusCode = frameworkInfoResp.code() }
                    return LoadResult(null, er)
                } else {
                    eventListener?.onEvent("get_framework_info_done", useFlag)

                    // The payload is decrypted with the store's SDK secret; a missing payload, a
                    // failed decryption or a mismatched UUID all give the decryption-failure
                    // error.
                    val frameworkInfo = frameworkInfoData.data
                            ?.decryptInfo(finStoreConfig.sdkSecret, FrameworkInfo::class.java)

                    if (frameworkInfo != null && frameworkInfo.uuid == uuid) {
                        return handleInfo(frameworkInfo.data, appId, appType, organId, useFlag)
                    } else {
                        return LoadResult(null, ApiError("数据解密失败", "数据解密失败"))
                    }
                }
            }
        } catch (t: Throwable) {
            return LoadResult(null, ApiError(t.localizedMessage ?: "", t.localizedMessage ?: ""))
        }
    }

    /**
     * Validates the version and download URL, then either downloads and unzips, or reuses what is
     * already on disk. Start and done events are emitted in order: download start and done, then
     * unzip start and done; a failure stops the sequence.
     */
    private fun handleInfo(frameworkInfo: FrameworkInfo?, appId: String, appType: String, organId: String, useFlag: Boolean): LoadResult<FrameworkInfo, ApiError> {
        val version = frameworkInfo?.version

        if (version.isNullOrBlank()) {
            return LoadResult(null, ApiError("基础库版本号无效", "基础库版本号无效"))
        }

        // The blank-version check above guarantees frameworkInfo is non-null here.
        val downUrl = frameworkInfo!!.downUrl

        if (downUrl.isBlank()) {
            return LoadResult(null, ApiError("基础库下载地址无效", "基础库下载地址无效"))
        }

        val downMd5 = frameworkInfo.downMd5

        return if (needsUpdate(version, downMd5)) {
            // Relative paths are resolved against the store's API server; for example "/fw/a.zip"
            // becomes apiServer + "/fw/a.zip" with no separator added.
            val uri =
                    if (URLUtil.isNetworkUrl(downUrl)) downUrl else finStoreConfig.apiServer + downUrl

            val archivesPath = FinAppFileUtil.getFrameworkDirPath(application, finStoreConfig.storeName)

            eventListener?.onEvent("download_framework_start", useFlag)
            val downloadResult = downloadFrameworkSync(
                uri,
                downMd5,
                version,
                frameworkInfo.sequence,
                archivesPath,
                appId,
                appType,
                organId
            )

            if (downloadResult.isFailure()) {
                return LoadResult(null, downloadResult.error)
            }
            eventListener?.onEvent("download_framework_done", useFlag)

            eventListener?.onEvent("unzip_framework_start", useFlag)

            if (unzipFramework(frameworkInfo)) {
                eventListener?.onEvent("unzip_framework_done", useFlag)

                LoadResult(frameworkInfo, null)
            } else {
                LoadResult(null, ApiError("基础库解压失败", "基础库解压失败"))
            }
        } else {
            // If no update is needed, nothing is downloaded. The stored archive is unzipped only
            // when this version has no unzipped files yet.
            val frameworkDir = FinAppFileUtil.getFrameworkDir(application, finStoreConfig.storeName, version)
            // list() returns null for a missing directory, which counts as empty, so unzipping is
            // attempted then too.
            if (!frameworkDir.list().isNullOrEmpty() || unzipFramework(frameworkInfo)) {
                LoadResult(frameworkInfo, null)
            } else {
                LoadResult(null, ApiError("基础库解压失败", "基础库解压失败"))
            }
        }
    }

    /**
     * The first file whose name starts with "framework-<version>-" or equals
     * "framework-<version>.zip" decides the result by MD5
     * comparison. An empty or missing directory, or no matching file, means an update is needed.
     */
    fun needsUpdate(frameworkVersion: String, downMd5: String): Boolean {
        // For example, with version "1.2", files "framework-1.2-3.zip" and "framework-1.2.zip"
        // match, but "framework-1.20.zip" does not.
        val frameworkPath = FinAppFileUtil.getFrameworkDirPath(application, finStoreConfig.storeName)

        val frameworkDir = File(frameworkPath)
        val frameworkFiles = frameworkDir.listFiles()

        if (frameworkFiles != null && frameworkFiles.isNotEmpty()) {
            for (file in frameworkFiles) {
                if (file.name.startsWith("framework-$frameworkVersion-") || file.name == "framework-$frameworkVersion.zip") {
                    return FileUtil2.getMd5(file) != downMd5
                }
            }
        }

        return true
    }

    /**
     * A negative sequence is clamped to 0, so version "2.1" with -1 gives "framework-2.1-0.zip",
     * and null gives "framework-2.1.zip".
     */
    fun buildArchiveName(version: String, integer: Int?): String {
        return if (integer == null) {
            "framework-$version.zip"
        } else {
            "framework-$version-${max(integer, 0)}.zip"
        }
    }

    /**
     * Joins with a single "/" and does no normalisation of either part.
     */
    fun joinPath(archivePath: String, archiveFileName: String): String {
        return "$archivePath/$archiveFileName"
    }

    /**
     * 基础库解压工具
     *
     * @param context
     * @param finStoreConfig
     * @param frameworkInfo
     * @param callback 解压回调
     */
    private class FrameworkUnzipper constructor(
            context: Context,
            finStoreConfig: FinStoreConfig,
            frameworkInfo: FrameworkInfo,
            callback: FrameworkCallback? = null
    ) {

        /**
         * Optional listener told of the unzip outcome; unzip also returns the outcome as a
         * Boolean.
         */
        private val callback = callback
        private val frameworkInfo = frameworkInfo
        /**
         * Per-version destination directory that the archive is extracted into.
         */
        private val absolutePath: String
        /**
         * Store-level directory that holds the downloaded archives.
         */
        private val storeDirPath: String

        init {
            absolutePath = FinAppFileUtil.getFrameworkDir(context, finStoreConfig.storeName, frameworkInfo.version).absolutePath
            storeDirPath = FinAppFileUtil.getFrameworkDirPath(context, finStoreConfig.storeName)
        }

        /**
         * 找到基础库压缩包并解压
         *
         * @return true：解压成功，false：解压失败
         */
        fun unzip(): Boolean {
            var file: File? = null

            val result = File(storeDirPath)
            val list = result.listFiles()

            if (result.exists() && list != null && list.isNotEmpty()) {
                val version = frameworkInfo.version

                if (version.isNotBlank()) {
                    // The archive of this version and sequence is chosen; otherwise the first listed
                    // entry with the version prefix. File.listFiles gives no ordering guarantee.
                    file = list.firstOrNull { it.name == "framework-$version-${max(frameworkInfo.sequence, 0)}.zip" }
                        ?: list.firstOrNull() { it.name.startsWith("framework-$version-") || it.name == "framework-$version.zip" }
                }

                // If no archive matches the version, the first listed entry of the directory is
                // used, whatever its name.
                if (file == null) {
                    file = list[0]
                }
            }

            // Returns false without unzipping when the directory is missing, empty or cannot be
            // listed.
            if (file == null) {
                return false
            }

            FinAppTrace.d(TAG, "unzip start")

            // ZipUtils unzips on this thread and reports the outcome through the callback.
            var unzipped = false
            return try {
                // The key passed to ZipUtils is the MD5 of a fixed prefix plus the framework
                // version, so every archive of one version uses the same key.
                ZipUtils.unzip(file.absolutePath, absolutePath, Md5Util.md5OfString("miniprogram${frameworkInfo.version}"), null, object : ZipCallback {

                    override fun onStarted() {
                        FinAppTrace.d(TAG, "onStarted")
                    }

                    override fun onSuccess() {
                        FinAppTrace.d(TAG, "onSuccess")
                        unzipped = true
                        callback?.onSuccess()
                    }

                    override fun onFailure(error: String?) {
                        FinAppTrace.d(TAG, "onFailure : $error")
                        callback?.onFailure()
                    }

                })

                // Stays false unless onSuccess ran; a failure callback or any thrown error gives
                // false.
                unzipped
            } catch (t: Throwable) {
                false
            }

        }

    }

    /**
     * Listener for the unzip outcome; neither method receives details, and the failure message is
     * only logged.
     */
    interface FrameworkCallback {
        fun onSuccess()

        fun onFailure()
    }

    private companion object {
        /**
         * Log tag used by every trace call in this class and its nested unzipper.
         */
        const val TAG = "FrameworkManagerSync"
    }
}
