/*
 * Downloads applet archives and their sub-packages over OkHttp into per-applet storage
 * directories, verifies them by MD5 and manages the local copies. Each public download entry point
 * builds a FinRequest from the store's SDK settings plus an organId header. It then hands the
 * request to finRequestManager.enqueueRequest with a lambda that performs the transfer. The
 * transfer streams the body to disk, checks the file, and reports through onRequestSuccess or
 * onRequestFailure, whose retry lambda starts a fresh asynchronous download. Asynchronous
 * transfers write the file on OkHttp's callback thread and post the check to the main looper.
 * findLocalApplet, needsUpdate and removeOldArchives read the applet store and the archive
 * directory layout to decide what is present, stale or to be deleted.
 */
package com.syvonix.lib.applet.download

import android.app.Application
import android.os.Handler
import android.os.Looper
import com.syvonix.lib.applet.cache.StoreManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.db.entity.FinApplet
import com.syvonix.lib.applet.ui.ArchiveFiles
import com.syvonix.lib.applet.ui.RequestBuilder
import com.syvonix.lib.applet.ext.screen.orDefault as toVersionCode
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.load.ResultWrapper
import com.syvonix.lib.applet.modules.common.getEventRecorder
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.rest.model.ApiError
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.lib.applet.request.dedupe.FinRequest
import com.syvonix.lib.applet.request.dedupe.FinRequestManager
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.IoUtils
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.xlog.logDownloadResult
import com.syvonix.xlog.logDownloadStart
import java.io.File
import java.io.FileOutputStream
import java.io.FilenameFilter
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * application supplies storage roots and the store singleton. finStoreConfig supplies storeName
 * for paths, sdkKey, fingerprint and cryptType for request headers, and apiServer for event
 * reports. finAppConfig is read only for its debug flag when the client is built.
 */
class AppletDownloader(
        private val application: Application,
        private val finAppConfig: FinAppConfig,
        private val finStoreConfig: FinStoreConfig
) {

    /**
     * Used by the asynchronous paths to run the MD5 check, result logging and the success or retry
     * hand-off on the main thread; the file itself is fully written before anything is posted.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * Built on first use and shared by every download. Connect, read and write timeouts are each
     * 100 seconds, and the debug flag is applied before the builder passes through configureClient
     * and prepareClient.
     */
    private val client by lazy {
        RequestBuilder.prepareClient(
                RequestBuilder.configureClient(
                        RequestBuilder.withDebugMode(
                                OkHttpClient.Builder()
                                        .connectTimeout(100, TimeUnit.SECONDS)
                                        .readTimeout(100, TimeUnit.SECONDS)
                                        .writeTimeout(100, TimeUnit.SECONDS),
                                finAppConfig.isDebugMode
                        )
                )
        )
                .build()
    }

    /**
     * Every success, failure and retry in this class goes through this one instance, so applet,
     * sync and sub-package requests share its queue; each FinRequest is resolved with the
     * downloaded File.
     */
    private val finRequestManager by lazy { FinRequestManager<File>() }

    /**
     * A getter, so the singleton is looked up again on every access rather than held in a field.
     */
    private val storeManager
        get() = StoreManager.getInstance(application)

    private val appletDao
        get() = storeManager.appletStore

    /**
     * Blocking variant used only by downloadAppletSync: runs the call with execute() on the
     * caller's thread, reports to finRequestManager and also returns the outcome. Retry codes: -2
     * for any throwable from the call or its handling, -3 when writing failed, -4 for an MD5
     * mismatch, -5 for a non-200 status. If the manager invokes the retry lambda, the next attempt
     * goes through enqueueAppletDownload, so only this first try is synchronous.
     */
    private fun downloadAppletWithRequest(
            appId: String,
            appVersion: String,
            sequence: Int,
            appletType: String,
            md5: String,
            grayRelease: Boolean,
            frameworkVersion: String,
            groupId: String,
            url: String,
            finRequest: FinRequest<File>
    ): ResultWrapper<File?, ApiError> {
        FinAppTrace.d(TAG, "downloadApplet finRequest : $finRequest")
        var result: ResultWrapper<File?, ApiError> = ResultWrapper(null, null)
        try {
            logDownloadStart(appId, url)
            client.newCall(finRequest.request).execute().run {
                val statusCode = code()
                if (statusCode == 200) {
                    // Every value that identifies the build goes into the directory path, and the
                    // archive is written as appId.zip inside it.
                    val appletPath = StorageUtil.getAppletArchivePath(application, finStoreConfig.storeName, appId, appletType, appVersion, md5)
                    File(appletPath).apply {
                        if (!exists()) {
                            try {
                                // If the directory cannot be created, opening the FileOutputStream
                                // below throws FileNotFoundException, which lands in the
                                // IOException catch and ends in the -3 branch.
                                mkdirs()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }

                    // For appId "app1" and appletPath "/x/" this gives "/x/app1.zip".
                    val archiveFilePath = joinArchivePath(appletPath, getArchiveFileName(appId))
                    var file: File? = null
                    var inputStream: InputStream? = null
                    var output: FileOutputStream? = null
                    try {
                        // A null body makes !! throw outside the inner IOException catch, so that
                        // case reaches the outer Throwable catch and is retried with -2.
                        inputStream = body()!!.byteStream()
                        file = File(archiveFilePath)
                        output = FileOutputStream(file)
                        // Copies 4096-byte chunks until read returns -1; a read of 0 bytes simply
                        // loops again.
                        val buffer = ByteArray(4096)
                        var num = inputStream!!.read(buffer)
                        while (num >= 0) {
                            output.write(buffer, 0, num)
                            num = inputStream.read(buffer)
                        }
                        output.flush()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        logDownloadResult(false, appId, url, file?.name, e.localizedMessage)
                        file?.delete()
                        file = null
                    } finally {
                        // Runs on success and failure; either stream may still be null when the
                        // failure came before it was opened.
                        IoUtils.closeQuietly(inputStream, output)
                    }

                    if (file == null) {
                        val errorMessage = "Applet file is null"
                        retryAppletDownload(-3, errorMessage, appId, appVersion, sequence, appletType, md5, grayRelease, frameworkVersion, groupId, url, finRequest)
                        result = ResultWrapper(null, ApiError.withError(errorMessage))
                    } else if (md5.isNotEmpty() && md5 != FileUtil2.getMd5(file)) {
                        val msg = "md5 check failed"
                        logDownloadResult(false, appId, url, file!!.name, msg)
                        retryAppletDownload(-4, msg, appId, appVersion, sequence, appletType, md5, grayRelease, frameworkVersion, groupId, url, finRequest)
                        result = ResultWrapper(null, ApiError.withError(msg))
                    } else {
                        logDownloadResult(true, appId, url, file.name, null)
                        // Only this branch resolves the request as a success; the archive stays on
                        // disk at archiveFilePath.
                        saveDownloadedFile(finRequest, file)
                        result = ResultWrapper(file, null)
                    }
                } else {
                    // The error text is taken from the parsed response body, then the HTTP
                    // message, then "". It is then wrapped in an ApiError so that the status code
                    // can be attached.
                    val apiError = getResponseError(body()?.string())?.error ?: message() ?: ""
                    val apiErrorObject = ApiError.withError(apiError)
                    // Only this synchronous path attaches the HTTP status to the error; the
                    // asynchronous paths pass just the text.
                    apiErrorObject.httpStatusCode = statusCode
                    logDownloadResult(false, appId, url, null, apiError)
                    retryAppletDownload(-5, apiError, appId, appVersion, sequence, appletType, md5, grayRelease, frameworkVersion, groupId, url, finRequest)
                    // Only network and HTTP failures are recorded as access exceptions; write
                    // failures and MD5 mismatches are retried but not reported.
                    reportDownloadEvent(appId, appVersion, sequence, appletType, grayRelease, frameworkVersion, groupId, url, apiError)
                    result = ResultWrapper(null, apiErrorObject)
                }
            }
        } catch (t: Throwable) {
            // A throwable without a message yields an empty error text, which is still logged,
            // retried and reported.
            val errorMsg = t.message ?: ""
            logDownloadResult(false, appId, url, null, errorMsg)
            retryAppletDownload(-2, errorMsg, appId, appVersion, sequence, appletType, md5, grayRelease, frameworkVersion, groupId, url, finRequest)
            reportDownloadEvent(appId, appVersion, sequence, appletType, grayRelease, frameworkVersion, groupId, url, errorMsg)
            result = ResultWrapper(null, ApiError.withError(errorMsg))
        }
        return result
    }

    /**
     * Asynchronous counterpart used by downloadApplet and by every applet retry: it returns at
     * once and reports only through finRequestManager. It uses the same codes as
     * downloadAppletWithRequest (-2 network, -3 write, -4 MD5, -5 non-200).
     */
    private fun enqueueAppletDownload(
            appId: String,
            appVersion: String,
            sequence: Int,
            appletType: String,
            md5: String,
            grayRelease: Boolean,
            frameworkVersion: String,
            groupId: String,
            url: String,
            finRequest: FinRequest<File>
    ) {
        FinAppTrace.d(TAG, "downloadApplet finRequest : $finRequest")
        logDownloadStart(appId, url)
        client.newCall(finRequest.request).enqueue(object : Callback {
            // Connection, timeout and cancellation failures arrive here with no Response and are
            // retried with -2.
            override fun onFailure(call: Call, e: IOException) {
                val errorMsg = e.message ?: ""
                logDownloadResult(false, appId, url, null, errorMsg)
                retryAppletDownload(-2, errorMsg, appId, appVersion, sequence, appletType, md5, grayRelease, frameworkVersion, groupId, url, finRequest)
                reportDownloadEvent(appId, appVersion, sequence, appletType, grayRelease, frameworkVersion, groupId, url, errorMsg)
            }

            // Runs on an OkHttp worker thread, so the disk write below happens there before the
            // check is posted.
            override fun onResponse(call: Call, response: Response) {
                val statusCode = response.code()
                FinAppTrace.d(TAG, "statusCode : $statusCode")

                if (statusCode == 200) {
                    val appletPath = StorageUtil.getAppletArchivePath(application, finStoreConfig.storeName, appId, appletType, appVersion, md5)
                    File(appletPath).apply {
                        if (!exists()) {
                            try {
                                mkdirs()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }

                    val archiveFilePath = joinArchivePath(appletPath, getArchiveFileName(appId))
                    var file: File? = null
                    var inputStream: InputStream? = null
                    var output: FileOutputStream? = null
                    try {
                        inputStream = response.body()!!.byteStream()
                        file = File(archiveFilePath)
                        output = FileOutputStream(file)
                        val buffer = ByteArray(4096)
                        var num = inputStream!!.read(buffer)
                        while (num >= 0) {
                            output.write(buffer, 0, num)
                            num = inputStream.read(buffer)
                        }
                        output.flush()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        logDownloadResult(false, appId, url, file?.name, e.localizedMessage)
                        file?.delete()
                        file = null
                    } finally {
                        IoUtils.closeQuietly(inputStream, output)
                    }

                    // file is captured after the copy has finished. The branches mirror the
                    // synchronous ones but produce no return value.
                    mainHandler.post {
                        if (file == null) {
                            val msg = "Applet file is null"
                            retryAppletDownload(-3, msg, appId, appVersion, sequence, appletType, md5, grayRelease, frameworkVersion, groupId, url, finRequest)
                        } else if (md5.isNotEmpty() && md5 != FileUtil2.getMd5(file)) {
                            val msg = "md5 check failed"
                            logDownloadResult(false, appId, url, file.name, msg)
                            retryAppletDownload(-4, msg, appId, appVersion, sequence, appletType, md5, grayRelease, frameworkVersion, groupId, url, finRequest)
                        } else {
                            logDownloadResult(true, appId, url, file.name, null)
                            saveDownloadedFile(finRequest, file)
                        }
                    }
                } else {
                    val errorMsg = getResponseError(response.body()?.string())?.error ?: response.message() ?: ""
                    logDownloadResult(false, appId, url, null, errorMsg)
                    retryAppletDownload(-5, errorMsg, appId, appVersion, sequence, appletType, md5, grayRelease, frameworkVersion, groupId, url, finRequest)
                    reportDownloadEvent(appId, appVersion, sequence, appletType, grayRelease, frameworkVersion, groupId, url, errorMsg)
                }
            }
        })
    }

    /**
     * Hands the file and the value 10L to finRequestManager as the successful result;
     * saveDownloadedSubpackage does the same.
     */
    private fun saveDownloadedFile(finRequest: FinRequest<File>, file: File) {
        finRequestManager.onRequestSuccess(finRequest, file, 10L)
    }

    /**
     * Passes the error to finRequestManager with a lambda that restarts the download
     * asynchronously using whichever request the manager supplies. Whether and how often that
     * lambda runs is up to the manager. The applet details are captured unchanged, so each attempt
     * writes to the same path and checks the same MD5.
     */
    private fun retryAppletDownload(errorCode: Int, errorMsg: String, appId: String, appVersion: String, sequence: Int, appletType: String, md5: String, grayRelease: Boolean, frameworkVersion: String, groupId: String, url: String, finRequest: FinRequest<File>) {
        finRequestManager.onRequestFailure(errorCode, errorMsg, finRequest, { newRequest ->
            enqueueAppletDownload(appId, appVersion, sequence, appletType, md5, grayRelease, frameworkVersion, groupId, url, newRequest)
        })
    }

    /**
     * Shared by downloadPackage and downloadAppletPackage. Validation failures go straight to
     * callback.onError without reaching finRequestManager: -1 for a blank url, -2 for a blank file
     * name or one that would resolve outside the applet directory.
     */
    private fun downloadPackageRequest(
            appId: String,
            appVersion: String,
            sequence: Int,
            appletType: String,
            md5: String,
            grayRelease: Boolean,
            frameworkVersion: String,
            groupId: String,
            subPackage: Package,
            callback: FinCallback<File>
    ) {
        val url = subPackage.fileUrl ?: ""
        if (url.isNullOrBlank()) {
            callback.onError(-1, "File url is blank")
            return
        }

        // Prefers subPackage.filename and otherwise uses the sub-package name plus ".zip", e.g.
        // name "pages" gives "pages.zip". Because let is inline, the return inside it leaves
        // downloadPackageRequest itself.
        val filename = subPackage.filename.let { filenameNonNull ->
            if (filenameNonNull.isNullOrBlank()) {
                subPackage.name.let { nameNonNull ->
                    if (nameNonNull.isNullOrBlank()) {
                        callback.onError(-2, "Filename is blank")
                        return
                    } else "$nameNonNull.zip"
                }
            } else filenameNonNull
        }

        val appletPath = StorageUtil.getAppletArchivePath(application, finStoreConfig.storeName, appId, appletType, appVersion, md5)
        // With appletPath "/s/a", a filename of "../b.zip" resolves to "/s/b.zip", which is not
        // under "/s/a/", so the request is refused before any network call.
        if (!isInsideDir(appletPath, joinArchivePath(appletPath, filename))) {
            callback.onError(-2, "Filename is invalid")
            return
        }

        val request = RequestBuilder.applySdkConfig(Request.Builder(), finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
                .addHeader("organId", groupId)
                .url(url)
                .build()
        // Keyed by url like applet requests, and completed through the caller's own callback.
        val finRequest = FinRequest(url, request, callback)
        finRequestManager.enqueueRequest(finRequest) {
            downloadSubpackage(appId, appVersion, sequence, appletType, md5, grayRelease, frameworkVersion, groupId, subPackage, url, filename, finRequest)
        }
    }

    /**
     * Asynchronous download of one sub-package into the applet's directory under the already
     * validated filename. Its retry codes differ from the applet path: -3 network, -4 write, -5
     * MD5, -6 non-200. The directory comes from the applet's version and md5, while the file is
     * checked against subPackage.fileMd5.
     */
    private fun downloadSubpackage(
            appId: String,
            appletVersion: String,
            appletVersionCode: Int,
            appletType: String,
            appletMd5: String,
            grayVersion: Boolean,
            frameworkVersion: String,
            groupId: String,
            subPackage: Package,
            url: String,
            filename: String,
            finRequest: FinRequest<File>
    ) {
        FinAppTrace.d(TAG, "downloadSubpackage finRequest : $finRequest")
        logDownloadStart(appId, url)
        client.newCall(finRequest.request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                val errorMsg = e.message ?: ""
                logDownloadResult(false, appId, url, null, errorMsg)
                retrySubpackageDownload(-3, errorMsg, appId, appletVersion, appletVersionCode, appletType, appletMd5, grayVersion, frameworkVersion, groupId, subPackage, url, filename, finRequest)
                reportDownloadEvent(appId, appletVersion, appletVersionCode, appletType, grayVersion, frameworkVersion, groupId, url, errorMsg)
            }

            override fun onResponse(call: Call, response: Response) {
                val statusCode = response.code()
                FinAppTrace.d(TAG, "statusCode : $statusCode")

                if (statusCode == 200) {
                    val appletPath = StorageUtil.getAppletArchivePath(application, finStoreConfig.storeName, appId, appletType, appletVersion, appletMd5)
                    File(appletPath).apply {
                        if (!exists()) {
                            try {
                                mkdirs()
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        }
                    }

                    val archiveFilePath = joinArchivePath(appletPath, filename)
                    var file: File? = null
                    var inputStream: InputStream? = null
                    var output: FileOutputStream? = null
                    try {
                        inputStream = response.body()!!.byteStream()
                        file = File(archiveFilePath)
                        output = FileOutputStream(file)
                        val buffer = ByteArray(4096)
                        var num = inputStream!!.read(buffer)
                        while (num >= 0) {
                            output.write(buffer, 0, num)
                            num = inputStream.read(buffer)
                        }
                        output.flush()
                    } catch (e: IOException) {
                        e.printStackTrace()
                        logDownloadResult(false, appId, url, file?.name, e.localizedMessage)
                        file?.delete()
                        file = null
                    } finally {
                        IoUtils.closeQuietly(inputStream, output)
                    }
                    // Read on the worker thread before posting; a null fileMd5 becomes empty and
                    // turns the check off.
                    val packageMd5 = subPackage.fileMd5 ?: ""
                    mainHandler.post {
                        if (file == null) {
                            val msg = "Subpackage file is null"
                            retrySubpackageDownload(-4, msg, appId, appletVersion, appletVersionCode, appletType, appletMd5, grayVersion, frameworkVersion, groupId, subPackage, url, filename, finRequest)
                        } else if (packageMd5.isNotEmpty() && packageMd5 != FileUtil2.getMd5(file)) {
                            val msg = "Subpackage file md5 check failed"
                            logDownloadResult(false, appId, url, file.name, msg)
                            retrySubpackageDownload(-5, msg, appId, appletVersion, appletVersionCode, appletType, appletMd5, grayVersion, frameworkVersion, groupId, subPackage, url, filename, finRequest)
                        } else {
                            logDownloadResult(true, appId, url, file.name, null)
                            saveDownloadedSubpackage(finRequest, file)
                        }
                    }
                } else {
                    val errorMsg = getResponseError(response.body()?.string())?.error ?: response.message() ?: ""
                    logDownloadResult(false, appId, url, null, errorMsg)
                    retrySubpackageDownload(-6, errorMsg, appId, appletVersion, appletVersionCode, appletType, appletMd5, grayVersion, frameworkVersion, groupId, subPackage, url, filename, finRequest)
                    reportDownloadEvent(appId, appletVersion, appletVersionCode, appletType, grayVersion, frameworkVersion, groupId, url, errorMsg)
                }
            }
        })
    }

    /**
     * Same hand-off to finRequestManager as saveDownloadedFile.
     */
    private fun saveDownloadedSubpackage(finRequest: FinRequest<File>, file: File) {
        finRequestManager.onRequestSuccess(finRequest, file, 10L)
    }

    /**
     * Compares canonical paths, so "..", "." and symbolic links are resolved first. The separator
     * is stripped and re-added so "/s/ab/x" is not taken as inside "/s/a". A target equal to the
     * directory itself also fails. An IOException during resolution yields false, so the caller
     * rejects the name.
     */
    private fun isInsideDir(dirPath: String, filePath: String): Boolean {
        return try {
            val dir = File(dirPath).canonicalPath.removeSuffix(File.separator)
            val target = File(filePath).canonicalPath
            target.startsWith(dir + File.separator)
        } catch (e: IOException) {
            false
        }
    }

    /**
     * Same retry hand-off as retryAppletDownload, restarting downloadSubpackage with the same
     * sub-package and filename.
     */
    private fun retrySubpackageDownload(errorCode: Int, errorMsg: String, appId: String, appletVersion: String, appletVersionCode: Int, appletType: String, appletMd5: String, grayVersion: Boolean, frameworkVersion: String, groupId: String, subPackage: Package, url: String, filename: String, finRequest: FinRequest<File>) {
        finRequestManager.onRequestFailure(errorCode, errorMsg, finRequest, { newRequest ->
            downloadSubpackage(appId, appletVersion, appletVersionCode, appletType, appletMd5, grayVersion, frameworkVersion, groupId, subPackage, url, filename, newRequest)
        })
    }

    private fun reportDownloadEvent(appId: String, appletVersion: String, appletVersionCode: Int, appletType: String, grayVersion: Boolean, frameworkVersion: String, groupId: String, url: String, errorMsg: String) {
        // Only applets whose type is exactly "release" are recorded; the timestamp is taken when
        // the report is made.
        if (appletType != "release") return
        getEventRecorder().recordAccessException(
                appId,
                appletVersion,
                appletVersionCode,
                grayVersion,
                frameworkVersion,
                groupId,
                finStoreConfig.apiServer,
                url,
                errorMsg,
                System.currentTimeMillis()
        )
    }

    /**
     * Returns null when the applet, its id, type, version or fileMd5 is missing, or when the app
     * archive directory or its matching type directory is absent. Otherwise it returns the files
     * that ArchiveFiles.collectFiles gathers from the type directory using the filter below.
     */
    private fun listOldArchives(applet: FinApplet?): List<File>? {
        if (applet == null) return null
        val appId = applet.id
        if (appId.isNullOrBlank()) return null
        val appletParentDir = StorageUtil.getAppArchiveDir(
                application,
                finStoreConfig.storeName,
                appId
        )
        if (!appletParentDir.exists()) return null
        if (!appletParentDir.isDirectory) return null
        val appletType = applet.appletType
        if (appletType.isNullOrBlank()) return null
        // Only a child named exactly as appletType matches, so at most one directory results.
        val typeDirs = appletParentDir.listFiles(FilenameFilter { _, name -> name == appletType })
        if (typeDirs == null || typeDirs.isEmpty()) return null
        val version = applet.version
        if (version.isNullOrBlank()) return null
        val fileMd5 = applet.fileMd5
        if (fileMd5.isNullOrBlank()) return null
        val subPackages = applet.packages
        // The filter answers false for files of the applet's current version and md5 and true for
        // others. Without sub-packages, for version "1.0", md5 "ab" and appId "a1",
        // ".../1.0/ab/a1.zip" gets false and ".../0.9/cd/a1.zip" gets true. With sub-packages, a
        // file gets false if it matches "version/md5/name.zip" for any sub-package name. A null
        // path gets true in both cases.
        return typeDirs.map { typeDir ->
            ArchiveFiles.collectFiles(typeDir) { file ->
                val path = file?.absolutePath
                if (subPackages.isNullOrEmpty()) {
                    if (path == null) {
                        true
                    } else if (path.contains("$version/$fileMd5/$appId.zip")) {
                        false
                    } else {
                        true
                    }
                } else {
                    subPackages.none { subPackage ->
                        val packageId = subPackage.name
                        path != null && path.contains("$version/$fileMd5/$packageId.zip")
                    }
                }
            }
        }.flatten().apply {
            FinAppTrace.d(TAG, "getOldAppletArchiveFiles ${map { it.absolutePath }}")
        }
    }

    /**
     * 同步下载小程序文件
     * NOTE: 此方法不可在主线程上调用
     */
    internal fun downloadAppletSync(finApplet: FinApplet): ResultWrapper<File?, ApiError> {
        // A blank url returns an error directly, without involving finRequestManager or waiting on
        // the latch.
        val url = finApplet.url ?: ""
        if (url.isNullOrBlank()) {
            return ResultWrapper(null, ApiError.withError("Url is blank"))
        }

        val appId = finApplet.id ?: ""
        val appVersion = finApplet.version ?: ""
        // A null sequence uses -1 as the default.
        val sequence = finApplet.sequence.toVersionCode(-1)
        val appletType = finApplet.appletType ?: ""
        val md5 = finApplet.fileMd5 ?: ""
        val grayRelease = finApplet.inGrayRelease
        val frameworkVersion = finApplet.frameworkVersion ?: ""
        val groupId = finApplet.groupId ?: ""

        val request = RequestBuilder.applySdkConfig(Request.Builder(), finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
                .addHeader("organId", groupId)
                .url(url)
                .build()
        // May be written both by the enqueueRequest lambda and by the callbacks below; the value
        // read after await is whichever write happened last.
        var result: ResultWrapper<File?, ApiError>? = null
        // A request queued behind a download of the same url gets that download's outcome through
        // this callback, so the caller waits for it.
        val done = CountDownLatch(1)
        val finRequest = FinRequest(url, request, object : FinCallback<File> {
            override fun onSuccess(file: File) {
                result = ResultWrapper(file, null)
                done.countDown()
            }

            override fun onError(code: Int, error: String) {
                result = ResultWrapper(null, ApiError.withError(error))
                done.countDown()
            }
        })
        // The lambda's return value does not release the latch. The method continues only after
        // finRequestManager calls onSuccess or onError on this request, and it waits with no
        // timeout.
        finRequestManager.enqueueRequest(finRequest) {
            result = downloadAppletWithRequest(
                    appId = appId,
                    appVersion = appVersion,
                    sequence = sequence,
                    appletType = appletType,
                    md5 = md5,
                    grayRelease = grayRelease,
                    frameworkVersion = frameworkVersion,
                    groupId = groupId,
                    url = url,
                    finRequest = finRequest
            )
        }
        done.await()
        // Falls back to an error if nothing was stored before the latch opened.
        return result ?: ResultWrapper(null, ApiError.withError("Null file of downloadAppletSync"))
    }

    /**
     * Asynchronous entry point: a blank url fails at once with -1. Otherwise the request, carrying
     * callback, is queued, and the transfer runs through enqueueAppletDownload with the outcome
     * reported to finRequestManager.
     */
    fun downloadApplet(finApplet: FinApplet, callback: FinCallback<File>) {
        val url = finApplet.url ?: ""
        if (url.isNullOrBlank()) {
            callback.onError(-1, "Url is blank")
            return
        }

        val appId = finApplet.id ?: ""
        val appVersion = finApplet.version ?: ""
        val sequence = finApplet.sequence.toVersionCode(-1)
        val appletType = finApplet.appletType ?: ""
        val md5 = finApplet.fileMd5 ?: ""
        val grayRelease = finApplet.inGrayRelease
        val frameworkVersion = finApplet.frameworkVersion ?: ""
        val groupId = finApplet.groupId ?: ""

        val request = RequestBuilder.applySdkConfig(Request.Builder(), finStoreConfig.sdkKey, finStoreConfig.fingerprint, finStoreConfig.cryptType)
                .addHeader("organId", groupId)
                .url(url)
                .build()
        val finRequest = FinRequest(url, request, callback)
        finRequestManager.enqueueRequest(finRequest) {
            enqueueAppletDownload(appId, appVersion, sequence, appletType, md5, grayRelease, frameworkVersion, groupId, url, finRequest)
        }
    }

    /**
     * Name of the main archive; findLocalApplet and listOldArchives match on the same "appId.zip"
     * form.
     */
    fun getArchiveFileName(appId: String): String {
        return "$appId.zip"
    }

    /**
     * Strips one trailing slash before joining, so "/d/" and "/d" with "a.zip" both give
     * "/d/a.zip".
     */
    fun joinArchivePath(archivePath: String, archiveFileName: String): String {
        return archivePath.removeSuffix("/") + "/" + archiveFileName
    }

    /**
     * Null strings from FinAppInfo become empty and a null sequence uses -1 before the shared
     * sub-package path runs.
     */
    fun downloadPackage(finAppInfo: FinAppInfo, subPackage: Package, callback: FinCallback<File>) {
        val appId = finAppInfo.appId ?: ""
        val appVersion = finAppInfo.appVersion ?: ""
        val sequence = finAppInfo.sequence.toVersionCode(-1)
        val appletType = finAppInfo.appType ?: ""
        val md5 = finAppInfo.md5 ?: ""
        val grayRelease = finAppInfo.isGrayVersion
        val frameworkVersion = finAppInfo.frameworkVersion ?: ""
        val groupId = finAppInfo.groupId ?: ""
        downloadPackageRequest(appId, appVersion, sequence, appletType, md5, grayRelease, frameworkVersion, groupId, subPackage, callback)
    }

    /**
     * Same as downloadPackage, but the applet details are read from a stored FinApplet.
     */
    fun downloadAppletPackage(finApplet: FinApplet, subPackage: Package, callback: FinCallback<File>) {
        val appId = finApplet.id ?: ""
        val appVersion = finApplet.version ?: ""
        val sequence = finApplet.sequence.toVersionCode(-1)
        val appletType = finApplet.appletType ?: ""
        val md5 = finApplet.fileMd5 ?: ""
        val grayRelease = finApplet.inGrayRelease
        val frameworkVersion = finApplet.frameworkVersion ?: ""
        val groupId = finApplet.groupId ?: ""
        downloadPackageRequest(appId, appVersion, sequence, appletType, md5, grayRelease, frameworkVersion, groupId, subPackage, callback)
    }

    /**
     * Blank appId or appType, or no stored applet, gives null. Without sub-packages it needs a
     * non-null frameworkVersion and a path that contains "appId/appType", ends in "appId.zip" and
     * exists on disk, e.g. ".../a1/release/1.0/ab/a1.zip" for "a1" and "release". With
     * sub-packages only a non-null frameworkVersion is required, and no file is checked.
     */
    fun findLocalApplet(appId: String?, appType: String?): FinApplet? {
        if (appId.isNullOrBlank()) return null
        if (appType.isNullOrBlank()) return null
        val localApplet = appletDao.load(appId) ?: return null
        val subPackages = localApplet.packages
        if (subPackages.isNullOrEmpty()) {
            val path = localApplet.path
            if (path.isNullOrEmpty()) {
                return null
            } else {
                if (localApplet.frameworkVersion == null) {
                    return null
                }
                return if (path.contains("$appId/$appType")) {
                    if (path.endsWith("$appId.zip")) {
                        if (File(path).exists()) {
                            localApplet
                        } else {
                            null
                        }
                    } else {
                        null
                    }
                } else {
                    null
                }
            }
        } else {
            if (localApplet.frameworkVersion == null) {
                return null
            }
            return localApplet
        }
    }

    /**
     * False when no usable local applet exists, since there is nothing to compare. True when no
     * unzipped app info is found for its framework version. Otherwise true if the unzipped copy's
     * version, type or md5 differs from the stored applet.
     */
    fun needsUpdate(finAppInfo: FinAppInfo): Boolean {
        val appId = finAppInfo.appId
        val localApplet = findLocalApplet(appId, finAppInfo.appType) ?: return false
        val appletInfo = StorageUtil.getUnzippedAppInfo(
                application,
                finStoreConfig.storeName,
                localApplet.frameworkVersion ?: "",
                appId
        ) ?: return true
        return !(appletInfo.appVersion == localApplet.version
                && appletInfo.appType == localApplet.appletType
                && appletInfo.appMd5 == localApplet.fileMd5)
    }

    fun removeOldArchives(applet: FinApplet?) {
        // listOldArchives may return null for missing data or directories, and that null is passed
        // to deleteFiles unchanged.
        val oldAppletArchiveFile = listOldArchives(applet)
        FinAppTrace.d(TAG, "oldAppletArchiveFile : ${oldAppletArchiveFile?.map { it.absolutePath }}")
        ArchiveFiles.deleteFiles(oldAppletArchiveFile)
    }

    companion object {
        private const val TAG = "FinAppDownloader"
    }

}
