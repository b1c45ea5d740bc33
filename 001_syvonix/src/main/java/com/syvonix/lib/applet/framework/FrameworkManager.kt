/*
 * Fetches the framework package description for an applet from the store server, downloads the
 * archive when no matching local copy exists, and unzips it before returning. Control runs from
 * getFrameworkInfo to fetchFrameworkInfo, which uses an encrypted or a plain API call. It then
 * goes to onFrameworkInfo, which validates the description, checks local archives, downloads
 * through downloadFrameworkSync and downloadFramework, and extracts with FrameworkUnzipper. All
 * work is synchronous and blocks the calling thread, and progress is reported through the optional
 * StateListener as paired start/done events. Failures come back as a ResultWrapper whose error is
 * set, and failures on release applets are also recorded through eventRecorder.
 */
package com.syvonix.lib.applet.framework

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.webkit.URLUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.externallib.okhttp3.OkHttpClient
import com.syvonix.lib.applet.externallib.okhttp3.Request
import com.syvonix.lib.applet.externallib.retrofit2.Response
import com.syvonix.lib.applet.main.event.StateListener
import com.syvonix.lib.applet.main.load.ResultWrapper
import com.syvonix.lib.applet.modules.common.eventRecorder
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.ui.RequestBuilder
import com.syvonix.lib.applet.rest.api.RequestFactory
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.request.dedupe.FinRequest
import com.syvonix.lib.applet.request.dedupe.FinRequestManager
import com.syvonix.lib.applet.utils.CloseableUtils
import com.syvonix.lib.applet.utils.FileUtils2
import com.syvonix.lib.applet.utils.Md5Utils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ZipCallback
import com.syvonix.lib.applet.utils.ZipTaskRegistry
import com.syvonix.xlog.logCallRequest
import com.syvonix.xlog.logDownloadResult
import com.syvonix.xlog.logDownloadStart
import com.syvonix.xlog.logResponse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Holds no mutable state of its own apart from the two lazily built helpers below, so each call
 * works from the arguments and the files currently in the framework archives directory.
 */
class FrameworkManager(
    private val application: Application,
    private val finAppConfig: FinAppConfig,
    private val finStoreConfig: FinStoreConfig,
    private val listener: StateListener?
) {

    /**
     * Built on first use with three 100-second settings, then passed in order through
     * RequestBuilder's debug-mode, network and client configuration before build; only
     * downloadFramework uses it, while the info calls go through RequestFactory.
     */
    private val client: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .a(
                100, TimeUnit.SECONDS
            )
            .c(
                100, TimeUnit.SECONDS
            )
            .d(
                100, TimeUnit.SECONDS
            ).let {
                RequestBuilder.applyDebugMode(it, finAppConfig.isDebugMode)
            }.let {
                RequestBuilder.configureNetwork(it)
            }.let {
                RequestBuilder.configureClient(it).build()
            }
    }

    /**
     * The single manager that every framework download goes through: downloadFrameworkSync
     * enqueues into it, keepFrameworkFile reports success to it and retryDownload reports failure
     * to it, always with the same FinRequest object for one download.
     */
    private val finRequestManager: FinRequestManager<File> by lazy {
        FinRequestManager<File>()
    }

    /**
     * Entry point. It flattens the applet into plain values, turning a null id, version, type,
     * group or framework version into an empty string, and returns the result of
     * fetchFrameworkInfo unchanged.
     */
    @SuppressLint("CheckResult")
    fun getFrameworkInfo(
        finApplet: FinApplet,
        isAppletTest: Boolean
    ): ResultWrapper<FrameworkInfo, ApiError> {
        val appId = finApplet.id ?: ""
        val appletVersion = finApplet.version ?: ""
        val sequence = finApplet.sequence
        val releaseType = finApplet.appletType ?: ""
        val grayscaleRelease = finApplet.inGrayRelease
        val groupId = finApplet.groupId ?: ""
        val frameworkVersion = finApplet.frameworkVersion ?: ""
        return fetchFrameworkInfo(
            appId,
            appletVersion,
            sequence,
            releaseType,
            grayscaleRelease,
            groupId,
            frameworkVersion,
            isAppletTest
        )
    }

    /**
     * Chooses between the encrypted and the plain info endpoint from
     * finStoreConfig.encryptServerData. Both requests carry the serialized store config and the
     * groupId, and both run synchronously with execute(). Non-success HTTP responses go to
     * errorResult. Any Throwable, including network failures, is caught at the bottom, reported
     * and turned into an error result.
     */
    private fun fetchFrameworkInfo(
        appId: String,
        appletVersion: String,
        sequence: Int,
        releaseType: String,
        grayscaleRelease: Boolean,
        groupId: String,
        frameworkVersion: String,
        isAppletTest: Boolean
    ): ResultWrapper<FrameworkInfo, ApiError> {
        // A fresh id per call, sent only on the encrypted path and compared with the id inside the
        // decrypted reply.
        val requestId = UUID.randomUUID().toString()
        // The matching "get_framework_info_done" event fires only when a successful body arrives,
        // so a listener sees an unmatched start on every failure path.
        listener?.onStateChanged("get_framework_info_start", isAppletTest)
        try {
            return if (finStoreConfig.encryptServerData) {
                val encryptRequest = RequestFactory.encryptedApi().getEncryptedFrameworkInfo(
                    gSon.toJson(finStoreConfig),
                    "",
                    groupId,
                    version = "2.38.3",
                    uuid = requestId
                )
                logCallRequest(encryptRequest, appId)
                val response = encryptRequest.execute()
                val urlString = encryptRequest.request().url().toString()
                logResponse(response, appId, urlString)
                val encryptResult = response.body()
                // Both a 2xx status and a non-null body are required; a 2xx with an empty body is
                // handled by errorResult like an HTTP failure.
                if (response.isSuccessful && encryptResult != null) {
                    listener?.onStateChanged("get_framework_info_done", isAppletTest)
                    // The payload is decrypted with the SDK secret into a wrapper that carries
                    // both the uuid and the FrameworkInfo; a null data field gives a null wrapper.
                    val decryptInfo = encryptResult.data?.decryptInfo(
                        finStoreConfig.sdkSecret,
                        FrameworkInfo::class.java
                    )
                    // A reply counts only if its decrypted uuid equals this call's requestId. A
                    // null or mismatched wrapper, for example one left by a failed decryption,
                    // gives the decryption-failure error instead of being used.
                    if (decryptInfo?.uuid == requestId) {
                        onFrameworkInfo(
                            decryptInfo?.data,
                            appId,
                            appletVersion,
                            sequence,
                            releaseType,
                            grayscaleRelease,
                            frameworkVersion,
                            groupId,
                            isAppletTest
                        )
                    } else {
                        ResultWrapper(
                            null,
                            ApiError("数据解密失败", "数据解密失败")
                        )
                    }
                } else {
                    errorResult(
                        response,
                        appId,
                        appletVersion,
                        sequence,
                        releaseType,
                        grayscaleRelease,
                        frameworkVersion,
                        groupId
                    )
                }
            } else {
                // The plain path sends the same query without a uuid, so no reply matching is done
                // here.
                val plainRequest = RequestFactory.api().getFrameworkInfo(
                    gSon.toJson(finStoreConfig),
                    "",
                    groupId,
                    version = "2.38.3"
                )
                logCallRequest(plainRequest, appId)
                val response = plainRequest.execute()
                val urlString = plainRequest.request().url().toString()
                logResponse(response, appId, urlString);
                if (response.isSuccessful) {
                    val result = response.body()
                    // A successful response with a null body or null data falls through the elvis
                    // to the generic info-request failure.
                    result?.data?.let { frameworkInfo ->
                        listener?.onStateChanged("get_framework_info_done", isAppletTest)
                        onFrameworkInfo(
                            frameworkInfo,
                            appId,
                            appletVersion,
                            sequence,
                            releaseType,
                            grayscaleRelease,
                            frameworkVersion,
                            groupId,
                            isAppletTest
                        )
                    } ?: ResultWrapper(
                        null,
                        ApiError("基础库详情接口请求失败", "基础库详情接口请求失败")
                    )
                } else {
                    errorResult(
                        response,
                        appId,
                        appletVersion,
                        sequence,
                        releaseType,
                        grayscaleRelease,
                        frameworkVersion,
                        groupId
                    )
                }
            }
        } catch (t: Throwable) {
            // Every exception is reported against the latest-basic-pack endpoint URL, built by
            // appending that path to apiServer, whichever endpoint was actually called.
            reportDownloadEvent(
                appId,
                appletVersion,
                sequence,
                releaseType,
                grayscaleRelease,
                frameworkVersion,
                groupId,
                finStoreConfig.apiServer + "runtime/latest-basic-pack",
                t.message ?: ""
            )
            // Both fields of the returned error carry the exception's localized message, or an
            // empty string when it has none.
            val reportMessage = t.localizedMessage ?: ""
            return ResultWrapper(
                null,
                ApiError(reportMessage, reportMessage)
            )
        }
    }

    /**
     * Turns a failed info response into an error result and records it. The error body is read
     * only once, because it is a stream.
     */
    private fun errorResult(
        response: Response<*>,
        appId: String,
        appletVersion: String,
        sequence: Int,
        releaseType: String,
        grayscaleRelease: Boolean,
        frameworkVersion: String,
        groupId: String
    ): ResultWrapper<FrameworkInfo, ApiError> {
        val errorBody = response.errorBody()?.string()
        // The server's error body is used when it parses as ApiError JSON. Empty or non-JSON text
        // gives the generic info-request failure instead.
        val apiError = runCatching { gSon.fromJson(errorBody, ApiError::class.java) }.getOrNull()
            ?: ApiError("基础库详情接口请求失败", "基础库详情接口请求失败")
        // The HTTP status is attached whatever the parsing gave, so callers can tell, for example,
        // a 401 from a 500.
        apiError.httpStatusCode = response.code()
        reportDownloadEvent(
            appId,
            appletVersion,
            sequence,
            releaseType,
            grayscaleRelease,
            frameworkVersion,
            groupId,
            finStoreConfig.apiServer + "runtime/latest-basic-pack",
            apiError.error
        );
        return ResultWrapper(null, apiError)
    }

    /**
     * Validates a received FrameworkInfo and, when needed, downloads and unzips it. A successful
     * result always carries the same frameworkInfo object that came in.
     */
    private fun onFrameworkInfo(
        frameworkInfo: FrameworkInfo?,
        appId: String,
        appletVersion: String,
        sequence: Int,
        releaseType: String,
        grayscaleRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        isAppletTest: Boolean
    ): ResultWrapper<FrameworkInfo, ApiError> {
        val version = frameworkInfo?.version
        // A missing info object and a blank version fail the same way, and both checks come before
        // anything touches the disk.
        if (frameworkInfo == null || version.isNullOrBlank()) {
            return ResultWrapper(
                null,
                ApiError("基础库版本号无效", "基础库版本号无效")
            )
        }
        val downUrl = frameworkInfo.downUrl
        // downUrl is checked for blankness only; whether it is absolute is resolved below.
        if (downUrl.isBlank()) {
            return ResultWrapper(
                null,
                ApiError("基础库下载地址无效", "基础库下载地址无效")
            )
        }
        // The download is skipped when needsFrameworkDownload finds a local archive for this
        // version whose MD5 equals downMd5. In that case the info is returned without unzipping
        // again.
        return if (needsFrameworkDownload(version, frameworkInfo.downMd5)) {
            // An http or https URL is used as given; anything else is treated as a path on the
            // store server, so "runtime/fw.zip" becomes apiServer followed by "runtime/fw.zip".
            val frameworkUrl = when {
                URLUtil.isNetworkUrl(downUrl) -> downUrl
                else -> finStoreConfig.apiServer + downUrl
            };
            // The archives directory for this store; the downloaded zip is written here under the
            // name from buildFrameworkFileName.
            val filePath = StorageUtil.getFrameworkArchivesPath(
                application,
                finStoreConfig.storeName
            )
            listener?.onStateChanged("download_framework_start", isAppletTest)
            val result = downloadFrameworkSync(
                frameworkUrl,
                frameworkInfo.downMd5,
                version,
                frameworkInfo.sequence,
                filePath,
                appId,
                appletVersion,
                sequence,
                releaseType,
                grayscaleRelease,
                groupId
            )
            // A download error is passed back unchanged, so the listener gets no done or unzip
            // events for it.
            if (result.isFailure()) {
                return ResultWrapper(null, result.error)
            }
            listener?.onStateChanged("download_framework_done", isAppletTest)
            // 下载完成后解压
            listener?.onStateChanged("unzip_framework_start", isAppletTest)
            // Unzipping reads from the archives directory, not from the File returned by the
            // download, and picks its file by name again.
            if (unzipFramework(frameworkInfo)) {
                listener?.onStateChanged("unzip_framework_done", isAppletTest)
                ResultWrapper(
                    frameworkInfo,
                    null
                )
            } else {
                ResultWrapper(
                    null,
                    ApiError("基础库解压失败", "基础库解压失败")
                )
            }
        } else {
            ResultWrapper(
                frameworkInfo,
                null
            )
        }
    }

    /**
     * Wraps downloadFramework in a FinRequest and hands it to finRequestManager. The return value
     * is whatever the enqueue block stored in resultWrapper before this method returns.
     */
    private fun downloadFrameworkSync(
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        filePath: String,
        appId: String,
        appletVersion: String,
        appletSequence: Int,
        releaseType: String,
        grayscaleRelease: Boolean,
        groupId: String
    ): ResultWrapper<File, ApiError> {
        FinAppTrace.d("FrameworkManagerSync", "downloadFrameworkSync")
        // A nullable var lets the lambda below write the result; it stays null if the block has
        // not run by the return.
        var resultWrapper: ResultWrapper<File, ApiError>? = null

        // This method is public to its class's callers only through onFrameworkInfo, which already
        // rejected blank URLs; the check also covers a blank URL built from a blank apiServer.
        if (url.isBlank()) {
            resultWrapper = ResultWrapper(
                null, ApiError("基础库下载地址无效", "基础库下载地址无效")
            )
        } else {
            // The request carries the SDK key, fingerprint and crypt type from the store config,
            // plus an organId value taken from groupId, and is built for the resolved url.
            val downloadRequest = RequestBuilder.applySdkCredentials(
                Request.Builder(), finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType
            ).a("organId", groupId).b(url).build()
            // The same FinRequest object is later given to keepFrameworkFile or retryDownload, so
            // the manager can match success or failure to this enqueue.
            val finRequest = FinRequest<File>(url, downloadRequest)

            finRequestManager.enqueueRequest(finRequest) {
                resultWrapper = downloadFramework(
                    url,
                    md5,
                    version,
                    sequence,
                    filePath,
                    appId,
                    appletVersion,
                    appletSequence,
                    releaseType,
                    grayscaleRelease,
                    groupId,
                    finRequest
                )
            }
        }
        // Fallback used when the enqueue block left no result.
        return resultWrapper ?: ResultWrapper(
            null, ApiError("Null file of downloadFrameworkSync", "")
        )
    }

    /**
     * Performs one download attempt. It checks for HTTP 200, streams the body to the archives
     * directory, checks the MD5, and on each failure kind calls retryDownload with its own code
     * before returning an error.
     */
    private fun downloadFramework(
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        filePath: String,
        appId: String,
        appletVersion: String,
        appletSequence: Int,
        releaseType: String,
        grayscaleRelease: Boolean,
        groupId: String,
        request: FinRequest<File>
    ): ResultWrapper<File, ApiError> {
        return try {
            logDownloadStart(appId, url)
            // This is a blocking call on the lazily built client. Exceptions thrown here or in
            // later unguarded steps land in the outer catch.
            val response = client.newCall(request.request).execute()

            // Only exactly 200 is accepted, so other 2xx codes such as 206 are treated as failures
            // too.
            if (response.code() != 200) {
                val errorBody = response.message() ?: ""
                // The body is closed before retrying so the failed response does not keep its
                // connection.
                response.body()?.close()
                logDownloadResult(false, appId, url, null, errorBody)
                FinAppTrace.d("FrameworkManagerSync", errorBody)
                retryDownload(
                    -5,
                    "基础库下载失败，$errorBody",
                    url,
                    md5,
                    version,
                    sequence,
                    filePath,
                    appId,
                    appletVersion,
                    appletSequence,
                    releaseType,
                    grayscaleRelease,
                    groupId,
                    request
                )
                reportDownloadEvent(
                    appId,
                    appletVersion,
                    appletSequence,
                    releaseType,
                    grayscaleRelease,
                    version,
                    groupId,
                    url,
                    errorBody
                )
                // The status message is tried as ApiError JSON. For plain text such as "Not Found"
                // parsing fails, and the fallback embeds the message in the download-failure text.
                val apiError = runCatching { gSon.fromJson(errorBody, ApiError::class.java) }.getOrNull()
                    ?: ApiError("基础库下载失败，$errorBody", "基础库下载失败，$errorBody")
                apiError.httpStatusCode = response.code()
                return ResultWrapper(null, apiError)
            }

            // The directory is created before writing, because FileOutputStream cannot create
            // missing parent directories.
            val fileStore = File(
                StorageUtil.getFrameworkArchivesPath(
                    application,
                    finStoreConfig.storeName
                )
            )
            if (!fileStore.exists()) {
                try {
                    fileStore.mkdirs();
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            // For example, filePath "/data/fw", version "1.2.3" and sequence 7 give
            // "/data/fw/framework-1.2.3-7.zip".
            val frameworkPath = buildArchivePath(
                filePath,
                buildFrameworkFileName(version, sequence)
            )

            var file: File? = null
            var inputStream: InputStream? = null
            var outputStream: FileOutputStream? = null
            try {
                // A null body throws NullPointerException, which is not an IOException, so it
                // skips the inner catch and reaches the outer one after the finally closes the
                // streams.
                inputStream = response.body()!!.byteStream()
                file = File(frameworkPath)
                outputStream = FileOutputStream(file)
                val buffer = ByteArray(4096)
                var length = 0
                // read returns -1 at end of stream. The assignment inside also stores each chunk
                // size so that exactly that many bytes are written.
                while (inputStream.read(buffer).also { length = it } >= 0) {
                    outputStream.write(buffer, 0, length)
                }
                outputStream.flush()
            } catch (e: IOException) {
                // On an I/O error the partial file is deleted and file is set to null, which the
                // check below turns into the code -3 failure.
                e.printStackTrace()
                logDownloadResult(false, appId, url, file?.name, e.localizedMessage)
                // Drop the partially written archive
                file?.delete()
                file = null
            } finally {
                CloseableUtils.closeQuietly(inputStream, outputStream)
            }

            // Reached only when the copy failed, since a successful copy always leaves file set.
            if (file == null) {
                val errorMessage = "基础库下载失败，基础库文件不存在"
                retryDownload(
                    -3,
                    errorMessage,
                    url,
                    md5,
                    version,
                    sequence,
                    filePath,
                    appId,
                    appletVersion,
                    appletSequence,
                    releaseType,
                    grayscaleRelease,
                    groupId,
                    request
                )
                return ResultWrapper(
                    null, ApiError(errorMessage, errorMessage)
                )
            }

            // An empty md5 skips verification. Otherwise a mismatching file is kept on disk, and
            // needsFrameworkDownload will ask for it again because its MD5 still differs.
            if (md5.isNotEmpty() && FileUtils2.getFileMd5(file) != md5) {
                val errorMessage = "基础库下载失败，MD5校验失败"
                logDownloadResult(false, appId, url, file.name, errorMessage)
                retryDownload(
                    -4,
                    errorMessage,
                    url,
                    md5,
                    version,
                    sequence,
                    filePath,
                    appId,
                    appletVersion,
                    appletSequence,
                    releaseType,
                    grayscaleRelease,
                    groupId,
                    request
                )
                return ResultWrapper(
                    null, ApiError(errorMessage, errorMessage)
                )
            }

            logDownloadResult(true, appId, url, file.name, null)
            // Only a verified file is handed to the manager as the request's result.
            keepFrameworkFile(request, file)
            ResultWrapper(file, null)
        } catch (e: Exception) {
            e.printStackTrace()
            val localizedMessage = e.localizedMessage
            logDownloadResult(false, appId, url, null, localizedMessage)
            FinAppTrace.d("FrameworkManagerSync", localizedMessage)
            retryDownload(
                -6,
                "基础库下载失败，$localizedMessage",
                url,
                md5,
                version,
                sequence,
                filePath,
                appId,
                appletVersion,
                appletSequence,
                releaseType,
                grayscaleRelease,
                groupId,
                request
            )
            // Unlike the other failure paths, this error carries no HTTP status code.
            ResultWrapper(
                null,
                ApiError.withError(application.getString(R.string.fin_applet_launch_title_net_exception))
            )
        }
    }

    /**
     * Reports the finished file to the manager for this request, passing 10 as the third argument.
     */
    private fun keepFrameworkFile(request: FinRequest<File>, file: File) {
        finRequestManager.onRequestSuccess(request, file, 10)
    }

    /**
     * Reports a failed attempt to the manager with its code and message, and gives it a block that
     * repeats downloadFramework with the same arguments and whatever request the manager passes
     * back.
     */
    private fun retryDownload(
        code: Int,
        errorMessage: String,
        url: String,
        md5: String,
        version: String,
        sequence: Int,
        filePath: String,
        appId: String,
        appletVersion: String,
        appletSequence: Int,
        releaseType: String,
        grayscaleRelease: Boolean,
        groupId: String,
        request: FinRequest<File>
    ) {
        // Whether and when the block runs is up to onRequestFailure; the caller returns its own
        // error result right after this call either way.
        finRequestManager.onRequestFailure(
            code,
            errorMessage,
            request
        ) {
            downloadFramework(
                url,
                md5,
                version,
                sequence,
                filePath,
                appId,
                appletVersion,
                appletSequence,
                releaseType,
                grayscaleRelease,
                groupId,
                it
            )
        }
    }

    /**
     * Records a failure event, but only for applets whose type is exactly "release"; the time
     * stamp is taken at the moment of reporting.
     */
    private fun reportDownloadEvent(
        appId: String,
        appletVersion: String,
        sequence: Int,
        releaseType: String,
        grayscaleRelease: Boolean,
        frameworkVersion: String,
        groupId: String,
        url: String,
        errorMessage: String
    ) {
        // 目前只需要统计线上版小程序基础库下载情况
        if (releaseType != "release") {
            return
        }
        // apiServer is passed along with the specific failing url, so both the store and the
        // endpoint appear in the event.
        eventRecorder.recordFrameworkEvent(
            appId,
            appletVersion,
            sequence,
            grayscaleRelease,
            frameworkVersion,
            groupId,
            finStoreConfig.apiServer,
            url,
            errorMessage,
            System.currentTimeMillis()
        );
    }

    /**
     * Returns false only when a local archive for this version exists and its MD5 equals downMd5.
     * A missing directory, an empty one, or one without a matching name all return true.
     */
    fun needsFrameworkDownload(frameworkVersion: String, downMd5: String): Boolean {
        val dirPath = StorageUtil.getFrameworkArchivesPath(application, finStoreConfig.storeName)
        val dirFile = File(dirPath)
        // listFiles gives null when the directory does not exist, which isNullOrEmpty treats like
        // an empty one.
        val files = dirFile.listFiles()
        if (files.isNullOrEmpty()) {
            return true
        }
        // The first matching file in listing order decides, so another file for the same version
        // with a different sequence is not checked.
        for (file in files) {
            if (matches(file.name, frameworkVersion)) {
                // A blank downMd5 never equals a real file hash, so in that case an existing
                // archive is always downloaded again.
                return FileUtils2.getFileMd5(file) != downMd5
            }
        }
        return true
    }

    /**
     * A null sequence gives the short form, so "1.2.3" becomes "framework-1.2.3.zip". A negative
     * one is clamped, so -2 becomes "framework-1.2.3-0.zip".
     */
    fun buildFrameworkFileName(frameworkVersion: String, integer: Int?): String {
        if (integer == null) {
            return "framework-$frameworkVersion.zip"
        }
        return "framework-$frameworkVersion-${maxOf(integer, 0)}.zip"
    }

    /**
     * Joins with a single "/" without normalizing, so a trailing slash on archivePath leaves a
     * double slash.
     */
    fun buildArchivePath(archivePath: String, archiveFileName: String): String {
        return "$archivePath/${archiveFileName}"
    }

    /**
     * Builds a new unzipper each time without a callback and blocks until the extraction ends.
     */
    fun unzipFramework(frameworkInfo: FrameworkInfo): Boolean {
        val unzipper = FrameworkUnzipper(application, finStoreConfig, frameworkInfo)
        return unzipper.unzip()
    }

    /**
     * Optional observer for FrameworkUnzipper, called after the result flag is set and the waiting
     * thread is released.
     */
    interface UnzipCallback {
        fun onSuccess()
        fun onFailure()
    }

    /**
     * Picks the zip for frameworkInfo.version from the archives directory and extracts it into
     * that version's framework directory, turning the asynchronous ZipTaskRegistry callback into a
     * Boolean return.
     */
    private class FrameworkUnzipper(
        context: Context,
        finStoreConfig: FinStoreConfig,
        private val frameworkInfo: FrameworkInfo,
        private val listener: UnzipCallback? = null
    ) {

        /**
         * Extraction target: the per-version framework directory from StorageUtil, fixed when the
         * unzipper is built.
         */
        private val archivePath: String =
            StorageUtil.getFrameworkDir(
                context,
                finStoreConfig.storeName,
                frameworkInfo.version
            ).absolutePath

        /**
         * Source directory: the same archives directory that downloadFramework writes to.
         */
        private val storePath: String =
            StorageUtil.getFrameworkArchivesPath(
                context,
                finStoreConfig.storeName
            )

        /**
         * Returns false when no candidate zip exists or the unzip throws. Otherwise it returns
         * whichever result the callback reported.
         */
        fun unzip(): Boolean {
            val dir = File(storePath)
            val files = if (dir.exists()) dir.listFiles() else null
            val file = if (!files.isNullOrEmpty()) {
                // The preferred match is the exact name with the clamped sequence, then any name
                // matching the version. A blank version, or no match at all, falls back to the
                // first file in the listing.
                frameworkInfo.version.takeIf {
                    it.isNotBlank()
                }?.let {
                    files.firstOrNull { file ->
                        file.name == "framework-$it-${maxOf(frameworkInfo.sequence, 0)}.zip"
                    } ?: files.firstOrNull { file ->
                        matches(file.name, it)
                    }
                } ?: files[0]
            } else {
                null
            }

            if (file == null) {
                return false
            }

            FinAppTrace.d("FrameworkManagerSync", "unzip start")

            try {
                // The latch lets this thread wait for whichever callback ends the unzip, and the
                // atomic flag carries the outcome across threads.
                val done = CountDownLatch(1)
                val succeeded = AtomicBoolean(false)
                // The third argument is the MD5 of "miniprogram" followed by the version, so
                // version "1.2.3" hashes "miniprogram1.2.3"; the fourth is left null.
                ZipTaskRegistry.unzip(
                    file.absolutePath,
                    archivePath,
                    Md5Utils.md5("miniprogram${frameworkInfo.version}"),
                    null,
                    object : ZipCallback {
                        override fun onStarted() {
                            FinAppTrace.d("FrameworkManagerSync", "onStarted")
                        }

                        override fun onSuccess() {
                            FinAppTrace.d("FrameworkManagerSync", "onSuccess")
                            // The flag is set before countDown, so the waiting thread sees true
                            // once await returns. onFailure leaves it false.
                            succeeded.set(true)
                            done.countDown()
                            listener?.onSuccess()
                        }

                        override fun onFailure(reason: String?) {
                            FinAppTrace.d("FrameworkManagerSync", "onFailure : $reason")
                            done.countDown()
                            listener?.onFailure()
                        }
                    }
                )
                // await has no timeout, so unzip returns only after onSuccess or onFailure counts
                // down, or after an interrupt, which the catch turns into false.
                done.await()
                return succeeded.get()
            } catch (t: Throwable) {
                return false
            }
        }

    }

    /**
     * A version-only name is matched exactly. A sequenced name is cut at its last "-", so
     * "framework-1.2.3-7.zip" becomes "framework-1.2.3", while "framework-1.2.3.zip" would become
     * just "framework".
     */
    private companion object {

        // Accepts both "framework-<version>.zip" and "framework-<version>-<sequence>.zip"
        fun matches(fileName: String, frameworkVersion: String): Boolean {
            return fileName == "framework-$frameworkVersion.zip" ||
                    fileName.substringBeforeLast("-") == "framework-$frameworkVersion"
        }

    }
}
