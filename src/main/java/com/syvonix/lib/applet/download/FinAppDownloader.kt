/*
 * Downloads applet archives and package zips over HTTP into a per-version directory, checks them
 * against an expected MD5 and hands the results to waiting callers through a FinRequestManager
 * keyed by URL. Each public download entry builds a request with common headers plus an organId
 * header, wraps it with its callback in a FinRequest, and enqueues it with a lambda that starts
 * the transfer. Asynchronous transfers stream the body on an OkHttp thread, then post the null and
 * MD5 checks to the main looper before dispatching success or failure. The synchronous path runs
 * the same checks on the calling thread. Transfer failures go to dispatchFailure with a lambda
 * that can restart the same download, and some failure paths also record an access exception for
 * the "release" applet type only; the remaining methods find a stored applet and list or delete
 * archive files that do not match its current version.
 */
package com.syvonix.lib.applet.download

import android.app.Application
import android.os.Handler
import android.os.Looper
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.ext.screen.addCommonHeaders
import com.syvonix.lib.applet.ext.screen.addHttpLoggingInterceptor
import com.syvonix.lib.applet.ext.screen.deleteFiles
import com.syvonix.lib.applet.ext.screen.listAllFiles
import com.syvonix.lib.applet.ext.screen.orDefault
import com.syvonix.lib.applet.ext.screen.setCookieJar
import com.syvonix.lib.applet.ext.screen.sslSocketCompat
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.loader.LoadResult
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.f.request.FinRequest
import com.syvonix.lib.applet.f.request.FinRequestManager
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.FinAppFileUtil
import com.syvonix.lib.applet.utils.IoUtil
import java.io.File
import java.io.FileFilter
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Each instance owns one OkHttp client, one main-thread handler and one request manager, so every
 * download started through the same instance shares them.
 */
@Suppress("unused")
internal class FinAppDownloader(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig
) {

    companion object {
        private const val TAG = "FinAppDownloader"
    }

    /**
     * Resolved on first use; appletStore below is read only by findLocalApplet.
     */
    private val storeManager by lazy {
        StoreManager.getInstance(application)
    }

    private val appletStore by lazy {
        storeManager.appletStore
    }

    /**
     * Built lazily on the first download with 100-second connect, read and write timeouts, so a
     * stalled transfer can hold a worker thread, or the synchronous caller, that long per phase
     * before it fails and reaches the -2 retry path.
     */
    private val client: OkHttpClient by lazy {
        val builder = OkHttpClient.Builder()
            .connectTimeout(100, TimeUnit.SECONDS)
            .readTimeout(100, TimeUnit.SECONDS)
            .writeTimeout(100, TimeUnit.SECONDS)

        // Request logging is switched on by finAppConfig.isDebugMode; SSL and cookie handling come
        // from the shared ext helpers.
        builder
            .addHttpLoggingInterceptor(finAppConfig.isDebugMode)
            .sslSocketCompat()
            .setCookieJar()
            .build()
    }

    /**
     * Created against the main looper at construction, so verification and dispatch for
     * asynchronous downloads run on the main thread rather than on OkHttp's callback threads.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Shared by applet and package downloads; the URL string is both the FinRequest key and the
     * key later given to dispatchSuccess.
     */
    private val finRequestManager by lazy { FinRequestManager<File>() }

    /**
     * 同步下载小程序
     */
    @Suppress("SpellCheckingInspection")
    fun downloadAppletSync(finApplet: FinApplet): LoadResult<File, ApiError> {
        // A null or blank url returns an error result at once, without a network call and without
        // touching the manager.
        val url = finApplet.url ?: ""
        if (url.isBlank()) {
            return LoadResult(null, ApiError.withError("Url is blank"))
        }

        // Missing fields fall back to empty strings, and sequence goes through orDefault(-1), so
        // the download and reporting code below receive no nulls.
        val appId = finApplet.id ?: ""
        val appVersion = finApplet.version ?: ""
        val sequence = finApplet.sequence.orDefault(-1)
        val appType = finApplet.appletType ?: ""
        val md5 = finApplet.fileMd5 ?: ""
        val gray = finApplet.inGrayRelease
        val frameworkVersion = finApplet.frameworkVersion ?: ""
        val organId = finApplet.groupId ?: ""

        // The organId header carries the applet's groupId, sent as an empty value when the applet
        // has none.
        val customerBuilder = Request.Builder()
            .addCommonHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            .addHeader("organId", organId)

        val request = customerBuilder
            .url(url)
            .build()

        // A request queued behind a download of the same url gets that download's outcome through
        // this callback, so the caller waits for it.
        var result: LoadResult<File, ApiError>? = null
        // Counted down by whichever callback method fires; the await below has no timeout, so the
        // caller stays blocked until the callback is invoked.
        val done = CountDownLatch(1)
        val finRequest = FinRequest(url, request, object : FinCallback<File> {
            override fun onSuccess(file: File) {
                result = LoadResult(file, null)
                done.countDown()
            }

            override fun onError(code: Int, error: String) {
                result = LoadResult(null, ApiError.withError(error))
                done.countDown()
            }
        })
        // The lambda runs the blocking transfer; the LoadResult it returns is also stored in
        // result, next to whatever the callback stores.
        finRequestManager.enqueue(finRequest) {
            result = downloadApplet(
                appId, appVersion, sequence, appType, md5, gray,
                frameworkVersion, organId, url, finRequest
            )
        }
        done.await()
        // A null result after the latch opens becomes an error result, so callers never receive a
        // null LoadResult.
        return result
            ?: LoadResult(null, ApiError.withError("Null file of downloadAppletSync"))
    }

    /**
     * 异步下载小程序
     */
    @Suppress("SpellCheckingInspection")
    fun downloadAppletAsync(finApplet: FinApplet, callback: FinCallback<File>) {
        // Asynchronous counterpart: the outcome reaches callback later, and a blank url is
        // reported immediately with code -1 on the caller's thread.
        val url = finApplet.url ?: ""
        if (url.isBlank()) {
            callback.onError(-1, "Url is blank")
            return
        }

        val appId = finApplet.id ?: ""
        val appVersion = finApplet.version ?: ""
        val sequence = finApplet.sequence.orDefault(-1)
        val appType = finApplet.appletType ?: ""
        val md5 = finApplet.fileMd5 ?: ""
        val gray = finApplet.inGrayRelease
        val frameworkVersion = finApplet.frameworkVersion ?: ""
        val organId = finApplet.groupId ?: ""

        val customerBuilder = Request.Builder()
            .addCommonHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            .addHeader("organId", organId)

        val request = customerBuilder
            .url(url)
            .build()

        // The caller's callback travels inside the FinRequest; success or failure reaches it only
        // through the manager's dispatch methods.
        val finRequest = FinRequest(url, request, callback)
        finRequestManager.enqueue(finRequest) {
            startAppletDownload(
                appId, appVersion, sequence, appType, md5, gray,
                frameworkVersion, organId, url, finRequest
            )
        }
    }

    /**
     * Executes the call on the current thread, writes the body to the version directory as
     * "<appId>.zip", verifies it, and both notifies the manager and returns a LoadResult. Codes
     * given to retryAppletDownload are -5 for a non-200 status, -3 for a failed write, -4 for an
     * MD5 mismatch and -2 for anything thrown.
     */
    private fun downloadApplet(
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        md5: String,
        gray: Boolean,
        frameworkVersion: String,
        organId: String,
        key: String,
        finRequest: FinRequest<File>
    ): LoadResult<File, ApiError> {
        FinAppTrace.d(TAG, "downloadApplet finRequest : $finRequest")
        try {
            val response = client.newCall(finRequest.request).execute()
            val statusCode = response.code()

            if (statusCode != HttpURLConnection.HTTP_OK) {
                // The body is parsed for a structured error whose text wins, then the HTTP reason
                // phrase, then an empty string; e.g. a 404 whose body yields no parsed error and
                // whose message is "Not Found" gives ApiError("", "Not Found") with httpStatusCode
                // 404.
                val responseError = response.body()?.string().getResponseError()
                val error = responseError?.error ?: response.message() ?: ""
                val apiError = ApiError(responseError?.errcode ?: "", error)
                apiError.httpStatusCode = statusCode
                // The manager is notified before the event is recorded and the error returned; it
                // may run the restart lambda, which restarts asynchronously even though this
                // attempt was synchronous.
                retryAppletDownload(
                    -5, error, appId, appVersion, sequence, appType, md5,
                    gray, frameworkVersion, organId, key, finRequest
                )
                reportDownloadResult(
                    appId, appVersion, sequence, appType,
                    gray, frameworkVersion, organId, key, error
                )
                return LoadResult(null, apiError)
            }

            var tarAppFile: File? = null
            // The directory depends on store name, appId, appType, version and md5, so each
            // version/MD5 pair gets its own folder; a failed mkdirs is only logged and then
            // surfaces as an IOException when the output stream is opened.
            val tarAppPath = FinAppFileUtil.getVersionDirPath(application, finStoreConfig.storeName, appId, appType, appVersion, md5)
            val file = File(tarAppPath)
            if (!file.exists()) {
                try {
                    file.mkdirs()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // The main archive is always named "<appId>.zip", e.g. appId "a1" and directory "d/"
            // give "d/a1.zip".
            val tarAppFilePath = getArchivePath(tarAppPath, getArchiveFileName(appId))

            var iStream: InputStream? = null
            var oStream: FileOutputStream? = null
            try {
                // A 200 response is assumed to carry a body; a null body throws outside the
                // IOException catch and lands in the outer Throwable handler as code -2.
                iStream = response.body()!!.byteStream()
                tarAppFile = File(tarAppFilePath)
                oStream = FileOutputStream(tarAppFile)

                // 将数据都读取出来保存到本地
                val bytes = ByteArray(4096)
                // Copies in chunks of up to 4096 bytes until read returns -1; a 10,000-byte body
                // could arrive as 4096, 4096 and 1808 bytes, though reads may return less.
                var len = iStream.read(bytes)

                while (len >= 0) {
                    oStream.write(bytes, 0, len)
                    len = iStream.read(bytes)
                }
                oStream.flush()
            } catch (e: IOException) {
                e.printStackTrace()
                tarAppFile?.delete()
                tarAppFile = null
            } finally {
                // Runs on both paths, so both streams are closed even when the copy fails.
                IoUtil.closeQuietly(iStream, oStream)
            }

            // Copied to a val so the null check smart-casts for the MD5 check and the success
            // path.
            val finalTarAppFile = tarAppFile
            if (finalTarAppFile == null) {
                retryAppletDownload(
                    -3, "Applet file is null", appId, appVersion, sequence, appType, md5,
                    gray, frameworkVersion, organId, key, finRequest
                )
                return LoadResult(null, ApiError.withError("Applet file is null"))
            } else if (md5.isNotEmpty() && FileUtil2.getMd5(finalTarAppFile) != md5) {
                retryAppletDownload(
                    -4, "md5 check failed", appId, appVersion, sequence, appType, md5,
                    gray, frameworkVersion, organId, key, finRequest
                )
                return LoadResult(null, ApiError.withError("md5 check failed"))
            }
            // The verified file is dispatched to the manager under the url key before it is
            // returned to the caller.
            cacheAppletFile(key, finalTarAppFile)
            return LoadResult(finalTarAppFile, null)
        } catch (e: Throwable) {
            val message = e.message ?: ""
            retryAppletDownload(
                -2, message, appId, appVersion, sequence, appType, md5,
                gray, frameworkVersion, organId, key, finRequest
            )
            reportDownloadResult(
                appId, appVersion, sequence, appType,
                gray, frameworkVersion, organId, key, message
            )
            return LoadResult(null, ApiError.withError(message))
        }
    }

    /**
     * All applet fields are copied into the callback so that a later retry can rebuild the same
     * download.
     */
    private fun startAppletDownload(
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        md5: String,
        gray: Boolean,
        frameworkVersion: String,
        organId: String,
        key: String,
        finRequest: FinRequest<File>
    ) {
        FinAppTrace.d(TAG, "downloadApplet finRequest : $finRequest")
        // enqueue returns at once; onFailure and onResponse run later on OkHttp's dispatcher
        // threads.
        client.newCall(finRequest.request).enqueue(
            AppletDownloadCallback(
                appId,
                appVersion,
                sequence,
                appType,
                md5,
                gray,
                frameworkVersion,
                organId,
                key,
                finRequest
            )
        )
    }

    /**
     * Used by both the synchronous and the asynchronous applet paths to hand a verified file to
     * the manager under the URL key.
     */
    private fun cacheAppletFile(key: String, file: File) {
        finRequestManager.dispatchSuccess(key, file, 10)
    }

    /**
     * Passes the failure to the manager with a restart lambda; if the manager runs it, the
     * download restarts asynchronously through startAppletDownload with the FinRequest the manager
     * supplies.
     */
    private fun retryAppletDownload(
        code: Int,
        message: String,
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        md5: String,
        gray: Boolean,
        frameworkVersion: String,
        organId: String,
        key: String,
        finRequest: FinRequest<File>
    ) {
        finRequestManager.dispatchFailure(code, message, finRequest) {
            startAppletDownload(
                appId, appVersion, sequence, appType, md5, gray,
                frameworkVersion, organId, key, it
            )
        }
    }

    /**
     * Handles the response for one asynchronous applet download; its fields are a snapshot of the
     * applet, so retries and reporting use the same values as the first attempt.
     */
    private inner class AppletDownloadCallback(
        private val appId: String,
        private val appVersion: String,
        private val sequence: Int,
        private val appType: String,
        private val md5: String,
        private val gray: Boolean,
        private val frameworkVersion: String,
        private val organId: String,
        private val key: String,
        private val finRequest: FinRequest<File>
    ) : Callback {

        /**
         * Connection-level failure: code -2 goes to the manager, then the message is recorded for
         * release applets.
         */
        override fun onFailure(call: Call, e: IOException) {
            val message = e.message ?: ""
            retryAppletDownload(
                -2, message, appId, appVersion, sequence, appType, md5,
                gray, frameworkVersion, organId, key, finRequest
            )
            reportDownloadResult(
                appId, appVersion, sequence, appType,
                gray, frameworkVersion, organId, key, message
            )
        }

        /**
         * Only status 200 counts as success; any other code, including other 2xx codes, goes to
         * the -5 branch.
         */
        override fun onResponse(call: Call, response: Response) {
            val statusCode = response.code()
            FinAppTrace.d(TAG, "statusCode : $statusCode")

            if (statusCode == HttpURLConnection.HTTP_OK) {
                // Same write logic as the synchronous path, but here it runs on an OkHttp thread.
                var tarAppFile: File? = null
                val tarAppPath = FinAppFileUtil.getVersionDirPath(application, finStoreConfig.storeName, appId, appType, appVersion, md5)
                val file = File(tarAppPath)
                if (!file.exists()) {
                    try {
                        file.mkdirs()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                val tarAppFilePath = getArchivePath(tarAppPath, getArchiveFileName(appId))

                var iStream: InputStream? = null
                var oStream: FileOutputStream? = null
                try {
                    iStream = response.body()!!.byteStream()
                    tarAppFile = File(tarAppFilePath)
                    oStream = FileOutputStream(tarAppFile)

                    // 将数据都读取出来保存到本地
                    val bytes = ByteArray(4096)
                    var len = iStream.read(bytes)

                    while (len >= 0) {
                        oStream.write(bytes, 0, len)
                        len = iStream.read(bytes)
                    }
                    oStream.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                    tarAppFile?.delete()
                    tarAppFile = null
                } finally {
                    IoUtil.closeQuietly(iStream, oStream)
                }

                // The file, or null after a failed write, is handed to the main looper, where the
                // MD5 is computed and the result dispatched.
                mainHandler.post(AppletDownloadPostTask(tarAppFile))
            } else {
                // Uses the same error-text fallback as the synchronous path, but no ApiError is
                // built; only the message reaches the manager.
                val responseError = response.body()?.string().getResponseError()
                val error = responseError?.error ?: response.message() ?: ""
                retryAppletDownload(
                    -5, error, appId, appVersion, sequence, appType, md5,
                    gray, frameworkVersion, organId, key, finRequest
                )
                reportDownloadResult(
                    appId, appVersion, sequence, appType,
                    gray, frameworkVersion, organId, key, error
                )
            }
        }

        /**
         * On the main looper: a null file gives -3, an MD5 mismatch gives -4, and otherwise the
         * file is dispatched as a success; none of these branches records an access exception.
         */
        private inner class AppletDownloadPostTask(private val file: File?) : Runnable {

            override fun run() {
                if (file == null) {
                    retryAppletDownload(
                        -3, "Applet file is null", appId, appVersion, sequence,
                        appType, md5, gray, frameworkVersion, organId, key, finRequest
                    )
                } else if (md5.isNotEmpty() && FileUtil2.getMd5(file) != md5) {
                    retryAppletDownload(
                        -4, "md5 check failed", appId, appVersion, sequence, appType, md5,
                        gray, frameworkVersion, organId, key, finRequest
                    )
                } else {
                    cacheAppletFile(key, file)
                }
            }
        }
    }

    /**
     * The md5 taken from FinAppInfo selects the version directory; the package's own checksum is
     * checked later, after download.
     */
    @Suppress("SpellCheckingInspection")
    fun downloadPackageFromInfo(finAppInfo: FinAppInfo, pack: Package, callback: FinCallback<File>) {
        val appId = finAppInfo.appId ?: ""
        val appVersion = finAppInfo.appVersion ?: ""
        val appSequence = finAppInfo.sequence.orDefault(-1)
        val appType = finAppInfo.appType ?: ""
        val md5 = finAppInfo.md5 ?: ""
        val gray = finAppInfo.isGrayVersion
        val frameworkVersion = finAppInfo.frameworkVersion ?: ""
        val organId = finAppInfo.groupId ?: ""
        downloadPackage(
            appId, appVersion, appSequence, appType,
            md5, gray, frameworkVersion, organId, pack, callback
        )
    }

    /**
     * Same mapping as downloadPackageFromInfo, but reading the fields of a stored FinApplet.
     */
    fun downloadAppletPackage(finApplet: FinApplet, pack: Package, callback: FinCallback<File>) {
        val appId = finApplet.id ?: ""
        val appVersion = finApplet.version ?: ""
        val appSequence = finApplet.sequence.orDefault(-1)
        val appType = finApplet.appletType ?: ""
        val md5 = finApplet.fileMd5 ?: ""
        val gray = finApplet.inGrayRelease
        val frameworkVersion = finApplet.frameworkVersion ?: ""
        val organId = finApplet.groupId ?: ""
        downloadPackage(
            appId, appVersion, appSequence, appType,
            md5, gray, frameworkVersion, organId, pack, callback
        )
    }

    /**
     * Checks the url and the file name before any network work; both problems go straight to
     * callback with -1 or -2 and never reach the manager.
     */
    private fun downloadPackage(
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        md5: String,
        gray: Boolean,
        frameworkVersion: String,
        organId: String,
        pack: Package,
        callback: FinCallback<File>
    ) {
        val url = pack.fileUrl ?: ""
        if (url.isBlank()) {
            callback.onError(-1, "File url is blank")
            return
        }

        val filename = pack.filename
        // Uses pack.filename when it is not blank, otherwise pack.name plus ".zip"; e.g. filename
        // null and name "sub1" gives "sub1.zip", while filename "sub1.zip" is used as it is.
        val name = if (filename.isNullOrBlank()) {
            val name = pack.name
            if (name.isNullOrBlank()) {
                callback.onError(-2, "Filename is blank")
                return
            }
            "$name.zip"
        } else {
            filename
        }

        val customerBuilder = Request.Builder()
            .addCommonHeaders(finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
            .addHeader("organId", organId)

        val request = customerBuilder
            .url(url)
            .build()

        // Keyed by the package URL, just as applet downloads are keyed by the applet URL.
        val finRequest = FinRequest(url, request, callback)
        finRequestManager.enqueue(finRequest) {
            downloadSubpackage(
                appId,
                appVersion,
                sequence,
                appType,
                md5,
                gray,
                frameworkVersion,
                organId,
                pack,
                url,
                name,
                finRequest
            )
        }
    }

    /**
     * Starts one asynchronous package transfer; the resolved file name travels with the callback
     * and decides the target path.
     */
    private fun downloadSubpackage(
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        md5: String,
        gray: Boolean,
        frameworkVersion: String,
        organId: String,
        pack: Package,
        key: String,
        filename: String,
        finRequest: FinRequest<File>
    ) {
        FinAppTrace.d(TAG, "downloadSubpackage finRequest : $finRequest")
        client.newCall(finRequest.request).enqueue(
            PackageDownloadCallback(
                appId,
                appVersion,
                sequence,
                appType,
                md5,
                gray,
                frameworkVersion,
                organId,
                pack,
                key,
                filename,
                finRequest
            )
        )
    }

    private fun cachePackageFile(key: String, file: File) {
        finRequestManager.dispatchSuccess(key, file, 10)
    }

    private fun retrySubpackageDownload(
        code: Int,
        message: String,
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        md5: String,
        gray: Boolean,
        frameworkVersion: String,
        organId: String,
        pack: Package,
        key: String,
        filename: String,
        finRequest: FinRequest<File>
    ) {
        finRequestManager.dispatchFailure(code, message, finRequest) {
            downloadSubpackage(
                appId,
                appVersion,
                sequence,
                appType,
                md5,
                gray,
                frameworkVersion,
                organId,
                pack,
                key,
                filename,
                it
            )
        }
    }

    /**
     * Unlike the applet handler, this one requires the target path to stay inside the version
     * directory and verifies the file against pack.fileMd5 rather than the applet md5.
     */
    private inner class PackageDownloadCallback(
        private val appId: String,
        private val appVersion: String,
        private val sequence: Int,
        private val appType: String,
        private val md5: String,
        private val gray: Boolean,
        private val frameworkVersion: String,
        private val organId: String,
        private val pack: Package,
        private val key: String,
        private val filename: String,
        private val finRequest: FinRequest<File>
    ) : Callback {

        /**
         * The manager receives code -3 with a "Download failed, " prefix, while the recorded event
         * gets the bare message; a null message becomes "Download failed, null" for the manager
         * but "" for the report.
         */
        override fun onFailure(call: Call, e: IOException) {
            val message = e.message
            retrySubpackageDownload(
                -3, "Download failed, $message", appId, appVersion, sequence, appType, md5,
                gray, frameworkVersion, organId, pack, key, filename, finRequest
            )
            reportDownloadResult(
                appId, appVersion, sequence, appType,
                gray, frameworkVersion, organId, key, message ?: ""
            )
        }

        override fun onResponse(call: Call, response: Response) {
            val statusCode = response.code()
            FinAppTrace.d(TAG, "statusCode : $statusCode")

            if (statusCode == HttpURLConnection.HTTP_OK) {
                var tarAppFile: File? = null
                val tarAppPath = FinAppFileUtil.getVersionDirPath(
                    application,
                    finStoreConfig.storeName,
                    appId,
                    appType,
                    appVersion,
                    md5
                )
                val file = File(tarAppPath)
                if (!file.exists()) {
                    try {
                        file.mkdirs()
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
                // The file name comes from the server's Package data and is joined as it is; the
                // check below confines it to the version directory.
                val tarAppFilePath = getArchivePath(tarAppPath, filename)

                var iStream: InputStream? = null
                var oStream: FileOutputStream? = null
                try {
                    iStream = response.body()!!.byteStream()
                    val targetFile = File(tarAppFilePath)
                    // A name that resolves outside the directory throws before tarAppFile is set,
                    // so the catch below leaves it null and the main-thread task reports code -4.
                    if (!isInsideDir(file, targetFile)) {
                        throw IOException("Invalid package filename: $filename")
                    }
                    tarAppFile = targetFile
                    oStream = FileOutputStream(tarAppFile)

                    // 将数据都读取出来保存到本地
                    val bytes = ByteArray(4096)
                    var len = iStream.read(bytes)

                    while (len >= 0) {
                        oStream.write(bytes, 0, len)
                        len = iStream.read(bytes)
                    }
                    oStream.flush()
                } catch (e: IOException) {
                    e.printStackTrace()
                    tarAppFile?.delete()
                    tarAppFile = null
                } finally {
                    IoUtil.closeQuietly(iStream, oStream)
                }

                // Verified against the package's own checksum; an empty or missing fileMd5 skips
                // the check.
                mainHandler.post(PackageDownloadPostTask(tarAppFile, pack.fileMd5 ?: ""))
            } else {
                // A non-200 status gives code -6 with a prefixed message to the manager, while the
                // report gets the bare error text.
                val responseError = response.body()?.string().getResponseError()
                val error = responseError?.error ?: response.message() ?: ""
                retrySubpackageDownload(
                    -6, "Download failed, $error", appId, appVersion, sequence,
                    appType, md5, gray, frameworkVersion, organId, pack, key, filename, finRequest
                )
                reportDownloadResult(
                    appId, appVersion, sequence, appType,
                    gray, frameworkVersion, organId, key, error
                )
            }
        }

        /**
         * On the main looper: a null file gives -4, a checksum mismatch gives -5, and otherwise
         * the file is dispatched as a success.
         */
        private inner class PackageDownloadPostTask(
            private val file: File?,
            private val fileMd5: String
        ) : Runnable {

            override fun run() {
                if (file == null) {
                    retrySubpackageDownload(
                        -4, "Download failed, Package file is null", appId,
                        appVersion, sequence, appType, md5, gray, frameworkVersion, organId, pack, key, filename, finRequest
                    )
                } else if (fileMd5.isNotEmpty() && FileUtil2.getMd5(file) != fileMd5) {
                    retrySubpackageDownload(
                        -5, "Download failed, Package file md5 check failed", appId,
                        appVersion, sequence, appType, md5, gray, frameworkVersion, organId, pack, key, filename, finRequest
                    )
                } else {
                    cachePackageFile(key, file)
                }
            }
        }
    }

    /**
     * Returns null when the applet is null, its id is blank, its store directory is missing, or
     * its type, version or md5 is blank, or when no subdirectory is named exactly after the type.
     * Otherwise it returns the files that listAllFiles yields with OldArchiveFilter under that
     * type directory.
     */
    private fun getOldAppletArchiveFiles(applet: FinApplet?): List<File>? {
        if (applet != null) {
            val appId = applet.id
            if (!appId.isNullOrBlank()) {
                val dir = FinAppFileUtil.getStoreSubDir(application, finStoreConfig.storeName, appId)
                if (dir.exists() && dir.isDirectory) {
                    val type = applet.appletType
                    if (type.isNullOrBlank()) {
                        return null
                    }

                    // listFiles may return null for an unreadable directory; isNullOrEmpty treats
                    // that the same as no match.
                    val typeDirs = dir.listFiles(FileNameFilter(type))
                    if (typeDirs.isNullOrEmpty()) {
                        return null
                    }

                    val appVersion = applet.version
                    if (appVersion.isNullOrBlank()) {
                        return null
                    }
                    val md5 = applet.fileMd5
                    if (md5.isNullOrBlank()) {
                        return null
                    }
                    val packages = applet.packages

                    val oldAppletArchiveFiles = typeDirs.map {
                        it.listAllFiles(OldArchiveFilter(packages, appVersion, md5, appId))
                    }.flatten()
                    FinAppTrace.d(TAG, "getOldAppletArchiveFiles ${oldAppletArchiveFiles.map { it.absolutePath }}")
                    return oldAppletArchiveFiles
                }
            }
        }
        return null
    }

    @Suppress("SpellCheckingInspection")
    private class FileNameFilter(private val expectedFileName: String) : FilenameFilter {
        override fun accept(dir: File?, name: String): Boolean {
            return expectedFileName == name
        }
    }

    /**
     * Accepts as "old" every file whose path lacks the current archive suffix; e.g. with version
     * "1.0", md5 "abc", appId "a1" and no packages, "/x/1.0/abc/a1.zip" is rejected and kept,
     * while "/x/0.9/def/a1.zip" is accepted. With packages named "p1" and "p2", a file is accepted
     * only when its path contains neither "1.0/abc/p1.zip" nor "1.0/abc/p2.zip". A null pathname
     * is accepted in both branches.
     */
    private class OldArchiveFilter(
        private val packages: List<Package>?,
        private val appVersion: String,
        private val md5: String,
        private val appId: String
    ) : FileFilter {

        override fun accept(pathname: File?): Boolean {
            if (packages.isNullOrEmpty()) {
                val absolutePath = pathname?.absolutePath
                if (pathname != null && absolutePath != null) {
                    if (absolutePath.contains("$appVersion/$md5/$appId.zip")) {
                        return false
                    }
                }
                return true
            } else {
                return packages.firstOrNull {
                    pathname?.absolutePath?.contains("$appVersion/$md5/${it.name}.zip") == true
                } == null
            }
        }
    }

    /**
     * The same "<appId>.zip" form is what findLocalApplet and OldArchiveFilter test paths against.
     */
    fun getArchiveFileName(appId: String): String {
        return "$appId.zip"
    }

    /**
     * Compares canonical paths with a separator appended; e.g. dir "/data/v1" gives prefix
     * "/data/v1/", so "/data/v1/../v10/a.zip", which resolves to "/data/v10/a.zip", fails, though
     * a bare "/data/v1" prefix would match it. canonicalPath can throw IOException, which the
     * caller's catch turns into a null file.
     */
    private fun isInsideDir(dir: File, target: File): Boolean {
        val dirPath = dir.canonicalPath.removeSuffix(File.separator) + File.separator
        return target.canonicalPath.startsWith(dirPath)
    }

    @Suppress("MemberVisibilityCanBePrivate")
    fun getArchivePath(archivePath: String, archiveFileName: String): String {
        return archivePath.removeSuffix("/") + "/" + archiveFileName
    }

    /**
     * Blank appId or appType yields null. An applet without packages is returned only if
     * frameworkVersion is set and its stored path contains "<appId>/<appType>", ends with
     * "<appId>.zip" and exists on disk. An applet with packages needs only a non-null
     * frameworkVersion; no file is checked.
     */
    fun findLocalApplet(appId: String?, appType: String?): FinApplet? {
        if (appId.isNullOrBlank()) {
            return null
        }
        if (appType.isNullOrBlank()) {
            return null
        }
        val applet = appletStore.getApplet(appId)
        if (applet != null) {
            val packages = applet.packages
            if (packages.isNullOrEmpty()) {
                val path = applet.path
                if (!path.isNullOrEmpty() && applet.frameworkVersion != null) {
                    if (path.contains("$appId/$appType")) {
                        if (path.endsWith("$appId.zip")) {
                            val file = File(path)
                            if (file.exists()) {
                                return applet
                            }
                        }
                    }
                }
                return null
            } else if (applet.frameworkVersion != null) {
                return applet
            }
        }
        return null
    }

    /**
     * True only when the stored applet qualifies and at least one file under its type directory
     * passes OldArchiveFilter.
     */
    fun hasLocalArchive(info: FinAppInfo): Boolean {
        val applet = findLocalApplet(info.appId, info.appType)
        if (applet != null) {
            val files = getOldAppletArchiveFiles(applet)
            return files != null && files.isNotEmpty()
        }
        return false
    }

    /**
     * Deletes the same set that hasLocalArchive checks; when nothing qualifies, null is passed on
     * to deleteFiles.
     */
    fun removeOldArchives(applet: FinApplet?) {
        val oldAppletArchiveFile = getOldAppletArchiveFiles(applet)
        FinAppTrace.d(TAG, "oldAppletArchiveFile : ${oldAppletArchiveFile?.map { it.absolutePath }}")
        deleteFiles(oldAppletArchiveFile)
    }

    /**
     * Records an access exception with the store's apiServer, the URL key and the current time in
     * milliseconds, but only when appType is exactly "release"; every other type is ignored.
     */
    private fun reportDownloadResult(
        appId: String,
        appVersion: String,
        sequence: Int,
        appType: String,
        gray: Boolean,
        frameworkVersion: String,
        organId: String,
        key: String,
        message: String
    ) {
        if (appType != "release") {
            return
        }
        eventRecorder.recordAccessException(
            appId, appVersion, sequence, gray,
            frameworkVersion, organId, finStoreConfig.apiServer,
            key, message, System.currentTimeMillis()
        )
    }
}
