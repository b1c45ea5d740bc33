package com.syvonix.lib.applet.api.audio

import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.compressImageToTargetSize
import com.syvonix.lib.applet.ext.screen.fileExt
import com.syvonix.lib.applet.ext.screen.toBase64 as fileToBase64
import com.syvonix.lib.applet.ext.screen.isEmpty
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.Md5Util
import com.syvonix.lib.applet.utils.ThemeUtil
import com.syvonix.lib.applet.utils.downloadTo
import com.syvonix.lib.applet.utils.isRemoteUrl
import com.syvonix.lib.applet.utils.normalizeUrl
import com.syvonix.uniplugins_mopsdk.R
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.InputStream
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class ImageModuleHandler(
    private val activity: Activity,
    private val apiListener: ApiListener
) {

    companion object {
        private const val TAG = "ImageModuleHandler"

    }

    /**
     * Set only by the camera branch of chooseImage just before the capture intent starts, so the
     * 1018 result can find the photo's URI and path; it keeps the last value between calls.
     */
    private var selectedFile: FileInfo? = null
    /**
     * Set by chooseImage and read later on the executor thread by buildChooseImageResult, so it
     * must be set before the picker result arrives.
     */
    private var compressImage: Boolean = false
    /**
     * Upper bound on returned images. Zero or a negative value means no limit in
     * buildChooseImageResult; a value of 1 or less also stops the gallery from allowing
     * multi-select.
     */
    private var maxCount: Int = 0
    /**
     * A single worker thread, so results from successive picks are built one after another and
     * never overlap while writing temp files.
     */
    private val executor: ExecutorService = Executors.newSingleThreadExecutor()
    private val contentResolver: ContentResolver by lazy { activity.contentResolver }
    /**
     * Converts a picker or camera result into callbacks. Any result code other than RESULT_OK, or
     * an unknown request code, is reported as a cancel, not a failure.
     */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        when (resultCode) {
            Activity.RESULT_OK -> {
                when (requestCode) {
                    // Gallery result. Multi-select returns items in clipData; a single pick comes
                    // only in data.data, so both shapes are normalised into one list of FileInfo.
                    1017 -> {
                        if (data == null) {
                            callback.onFail()
                        } else {
                            val clipData = data.clipData
                            val list = if (clipData == null)
                                listOf(FileInfo(data.data, FileUtil2.getFileName(activity, data.data)))
                            else {
                                val num = clipData.itemCount
                                val listFiles = ArrayList<FileInfo?>(num)
                                for (i in 0 until num) {
                                    val itemUri = clipData.getItemAt(i).uri
                                    listFiles += FileInfo(itemUri, FileUtil2.getFileName(activity, itemUri))
                                }
                                listFiles
                            }
                            // Copying and compressing touch the disk, so they run off the UI
                            // thread; the callback is posted back to the UI thread inside
                            // buildChooseImageResult.
                            executor.execute {
                                buildChooseImageResult(list, callback)
                            }
                        }
                    }
                    1018 -> {
                        // The camera writes to the URI prepared in chooseImage and returns no
                        // data, so the stored selectedFile is the only link to the photo.
                        if (selectedFile == null) {
                            callback.onFail()
                        } else {
                            executor.execute {
                                buildChooseImageResult(listOf(selectedFile), callback)
                            }
                        }
                    }
                    else -> callback.onCancel()
                }
            }
            else -> callback.onCancel()
        }
    }

    /**
     * Shows a bottom sheet built from "sourceType" and launches the chosen picker after the
     * matching permission check. A missing or empty sourceType fails at once; the result is
     * delivered later through onActivityResult.
     */
    fun chooseImage(event: String, data: JSONObject, callback: ICallback) {
        val sourceType = data.optJSONArray("sourceType")
        if (sourceType == null) {
            callback.onFail()
            return
        }
        val sourceTypeLength = sourceType.length()
        if (sourceTypeLength < 1) {
            callback.onFail()
            return
        }
        val items = mutableListOf<BottomSheetMenuItem>()
        for (i in 0 until sourceTypeLength) {
            // Unknown source strings add no menu item but still use up an index. So for
            // ["album","video","camera"] the ids are 0 and 2, and cancel gets id 3.
            val source = sourceType.optString(i)
            when (source) {
                "album" -> {
                    items += BottomSheetMenuItem(activity, i, activity.getString(R.string.fin_applet_album), null)
                }
                "camera" -> {
                    items += BottomSheetMenuItem(activity, i, activity.getString(R.string.fin_applet_camera), null)
                }
            }
        }
        // Cancel always gets the id just past the last source index, so it cannot clash with a
        // source item's id.
        items += BottomSheetMenuItem(activity, sourceTypeLength, activity.getString(R.string.fin_applet_cancel), null)
        val sizeType = data.optJSONArray("sizeType")
        // Compression is turned off only when sizeType is exactly ["original"]. A missing
        // sizeType, ["compressed"] or ["original","compressed"] all leave compression on.
        compressImage = !(sizeType != null &&
                sizeType.length() == 1 && sizeType[0] == "original")
        maxCount = data.optInt("count", 9)
        val uiConf = FinAppDataSource.finAppConfig.uiConfig
        val isDark = ThemeUtil.getSystemThemeMode(activity) == "dark"
        BottomSheet.Builder(activity, if (uiConf?.isAutoAdaptDarkMode == true && isDark) {
            R.style.FinAppletTheme_BottomSheet_Dark
        } else {
            R.style.FinAppletTheme_BottomSheet
        })
                .setMenuItems(items)
                .setListener(object : BottomSheetListener {
                    override fun onSheetShown(bottomSheet: BottomSheet, tag: Any?) {
                    }

                    // Items are matched by their localized title, not by id. Cancel matches
                    // neither title and falls through to the empty branch, so the callback is
                    // never invoked in that case.
                    override fun onSheetItemSelected(bottomSheet: BottomSheet, item: MenuItem, tag: Any?) {
                        when (item.title.toString()) {
                            activity.getString(R.string.fin_applet_album) -> {
                                val checkAlbumPermissions = {
                                    val pickIntent = Intent(Intent.ACTION_GET_CONTENT)
                                    pickIntent.type = "image/*"
                                    val mimeTypes = arrayOf("image/*")
                                    pickIntent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                                    pickIntent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
                                    activity.startActivityForResult(pickIntent, 1017)
                                }
                                // The picker starts only once both storage permissions are
                                // granted. A refusal is passed to unauthorized, and the last
                                // lambda is passed on to disableAuthorized.
                                activity.checkPermissions(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE), checkAlbumPermissions, null, {
                                    unauthorized(callback, event, it)
                                }, {
                                    disableAuthorized(callback, event)
                                })
                            }
                            activity.getString(R.string.fin_applet_camera) -> {
                                // Each branch picks a URI form the camera app can write to. From Q
                                // on it uses a media store URI whose name comes from the resolver,
                                // from N on it uses a FileProvider URI for a file, and older
                                // versions use a plain file URI. The file path is recorded for use
                                // on pre-Q copying.
                                val checkCameraPermissions = {
                                    val sdkINT = Build.VERSION.SDK_INT
                                    val cameraUri = if (sdkINT >= Build.VERSION_CODES.Q) {
                                        val uri = FileUtil2.createImageUri(activity, "${System.currentTimeMillis()}.jpg", "image/jpg")
                                        selectedFile = FileInfo(uri, FileUtil2.getFileName(activity, uri))
                                        uri
                                    } else {
                                        if (sdkINT >= Build.VERSION_CODES.N) {
                                            val file = FileUtil2.createCameraFile("${System.currentTimeMillis()}.jpg")
                                            val uri = FileUtil2.getFileProviderUri(activity, file)
                                            selectedFile = FileInfo(uri, file.absolutePath)
                                            uri
                                        } else {
                                            val file = FileUtil2.createCameraFile("${System.currentTimeMillis()}.jpg")
                                            val uri = Uri.fromFile(file)
                                            selectedFile = FileInfo(uri, file.absolutePath)
                                            uri
                                        }
                                    }
                                    val photoIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT,
                                            cameraUri)
                                    activity.startActivityForResult(photoIntent, 1018)
                                }
                                activity.checkPermissions(arrayOf(android.Manifest.permission.CAMERA, android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE), checkCameraPermissions, null, {
                                    unauthorized(callback, event, it)
                                }, {
                                    disableAuthorized(callback, event)
                                })
                            }
                            else -> {
                                // Do nothing.
                            }
                        }
                    }

                    override fun onSheetDismissed(bottomSheet: BottomSheet, tag: Any?,
                                                  dismissEvent: Int) {
                    }
                })
                .show()
    }

    /**
     * Runs on the executor thread. The input list is truncated to maxCount when that is positive,
     * and entries without a URI or path are skipped. Each remaining image is copied to the temp
     * folder and the path and size arrays are assembled from it. Any exception fails the whole
     * call rather than returning a partial list.
     */
    private fun buildChooseImageResult(list: List<FileInfo?>, callback: ICallback) {
        val tempFilePaths = JSONArray()
        val tempFiles = JSONArray()
        val files = if (maxCount > 0) {
            list.take(maxCount)
        } else {
            list
        }
        try {
            files.forEach { fileInfo ->
                if (fileInfo == null) return@forEach
                val uri = fileInfo.uri
                val srcFilePath = fileInfo.path
                if (uri == null || srcFilePath.isNullOrBlank()) {
                    return@forEach
                }
                val fileItem = JSONObject()
                // The name is derived from the source path, so picking the same image twice reuses
                // and overwrites the same temp file instead of piling up copies.
                val fileName = "tmp_${Md5Util.md5OfString("chooseImage_$srcFilePath")}" +
                        FileUtil2.getFileExtension(srcFilePath)
                val destFile = File(apiListener.getAppConfig().getMiniAppTempPath(activity), fileName)
                // From Q on, the path may not be directly readable, so the content is streamed
                // through the resolver; earlier versions copy by file path.
                val copied: Boolean = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    val input: InputStream? = contentResolver.openInputStream(uri)
                    FileUtil2.writeStreamToFile(input, destFile.absolutePath)
                } else {
                    FileUtil2.copyFile(srcFilePath, destFile.absolutePath)
                }
                if (copied) {
                    val srcSize = destFile.length()
                    FinAppTrace.d(TAG, "handleResult compressWhenChooseImage : $compressImage")
                    // Compression rewrites destFile in place, so srcSize and dstSize in the log
                    // below show the before and after sizes of the same file.
                    val finalFile = if (compressImage) compressFile(destFile) else destFile
                    val dstSize = finalFile.length()
                    FinAppTrace.d(TAG, "result: file:${destFile.absolutePath} dstFile:${finalFile.absolutePath}")
                    FinAppTrace.d(TAG, "result: size:$srcSize dstSize:$dstSize")
                    FinAppTrace.d(TAG, "handleResult tempFilePaths1=$tempFilePaths destFile=$finalFile")
                    tempFilePaths.put("finfile://${finalFile.name}")
                    FinAppTrace.d(TAG, "handleResult tempFilePaths2=$tempFilePaths")
                    fileItem.put("path", "finfile://${finalFile.name}")
                    fileItem.put("size", FileUtil2.getFileSize(finalFile.absolutePath))
                } else {
                    // When the copy fails, the original source path is returned with a "file:"
                    // prefix, and the image is left uncompressed.
                    tempFilePaths.put("file:$srcFilePath")
                    fileItem.put("path", "file:$srcFilePath")
                    fileItem.put("size", FileUtil2.getFileSize(srcFilePath))
                }
                tempFiles.put(fileItem)
            }
            val resultData = JSONObject()
            resultData.put("tempFilePaths", tempFilePaths)
            resultData.put("tempFiles", tempFiles)
            Log.v(TAG, "resultData=$resultData")
            // Callbacks are posted to the UI thread, because this method runs on the executor.
            activity.runOnUiThread(SuccessCallbackRunnable(callback, resultData))
        } catch (e: Exception) {
            FinAppTrace.e(TAG, "chooseImage assemble result exception!")
            activity.runOnUiThread(FailCallbackRunnable(callback))
        }
    }

    /**
     * Overwrites the file with a compressed version of itself and returns the same File. The
     * format follows the extension: only png/PNG stays PNG, and any other extension is re-encoded
     * as JPEG.
     */
    private fun compressFile(destFile: File): File {
        val destFileName = destFile.name
        // 压缩到512K
        when (destFileName.fileExt) {
            "png", "PNG" -> {
                compressImageToTargetSize(destFile.absolutePath, destFile.absolutePath, Bitmap.CompressFormat.PNG, 1024 * 512L)
            }
            else -> {
                compressImageToTargetSize(destFile.absolutePath, destFile.absolutePath, Bitmap.CompressFormat.JPEG,
                        1024 * 512L)
            }
        }
        return destFile
    }

    /**
     * Resolves each entry of "urls" to a viewable path and opens the media viewer at the entry
     * equal to "current". Remote images are downloaded by downloadTo, called directly on the
     * calling thread, before the viewer starts.
     */
    fun previewImage(data: JSONObject, callback: ICallback) {
        val current = data.optString("current", "")
        val urls = data.optJSONArray("urls")
        if (urls == null || urls.length() == 0) {
            FinAppTrace.w(TAG, "urls is null")
            callback.onFail()
            return
        }
        val enableMenu = data.optBoolean("showmenu", true)
        var initIndex = 0
        val length = urls.length()
        val urlList = ArrayList<String?>(length)
        for (index in 0 until length) {
            val uriString = urls.optString(index)
            // Empty entries are dropped, so the start index counts only kept entries. For ["",
            // "a", "b"] with current "b", initIndex becomes 1; if current appears twice, the later
            // position wins.
            if (TextUtils.isEmpty(uriString)) {
                continue
            }
            if (uriString == current) {
                initIndex = urlList.size
            }
            var url: String? = uriString
            when {
                uriString.startsWith("finfile://usr/") -> {
                    url = apiListener.getAppConfig().getLocalFileAbsolutePath(activity, uriString)
                }
                uriString.startsWith("finfile://") -> {
                    url = apiListener.getAppConfig().getFinFileAbsolutePath(activity, uriString)
                }
                uriString.isRemoteUrl() -> {
                    // Hashing the URL gives each remote image a stable temp name, so previewing
                    // the same URL again targets the same file.
                    val fileName = "tmp_${Md5Util.md5OfString("previewImage_$uriString")}"
                    val dstPath = "${apiListener.getAppConfig().getMiniAppTempPath(activity)}$fileName"
                    val destFile =
                        downloadTo(uriString.normalizeUrl(), dstPath)
                    // If the download returns null, a null entry is still added, which keeps the
                    // list aligned with initIndex.
                    url = destFile?.absolutePath
                }
            }
            urlList.add(url)
        }
        val mediaViewerData = ArrayList<MediaViewerData>()
        for (url in urlList) {
            mediaViewerData.add(MediaViewerData(1, url, enableMenu))
        }

        val storePath = apiListener.getAppConfig().getMiniAppStorePath(activity)
        MediaViewerActivity.start(activity, mediaViewerData, initIndex, null, storePath)
        callback.onSuccess(null)
    }

    /**
     * Like previewImage, but each source object carries its own type and poster, and "current" is
     * an index into the raw "sources" array. Entries that are not JSON objects are skipped without
     * shifting that index.
     */
    fun previewMedia(data: JSONObject, callback: ICallback) {
        val sources = data.optJSONArray("sources")
        if (sources == null) {
            callback.onFail()
            return
        }
        val sourcesLength = sources.length()
        if (sourcesLength < 1) {
            callback.onFail()
            return
        }
        val enableMenu = data.optBoolean("showmenu", true)
        val current = data.optInt("current")
        val mediaList = arrayListOf<MediaViewerData>()
        for (i in 0 until sourcesLength) {
            val source = sources[i] as? JSONObject
            if (source != null) {
                var url = source.optString("url")
                val type = source.optString("type", "image")
                val poster = source.optString("poster")
                when {
                    url.startsWith("finfile://usr/") -> {
                        url = apiListener.getAppConfig().getLocalFileAbsolutePath(activity, url)
                    }
                    url.startsWith("finfile://") -> {
                        url = apiListener.getAppConfig().getFinFileAbsolutePath(activity, url)
                    }
                    url.isRemoteUrl() -> {
                        val fileName = "tmp_${Md5Util.md5OfString("previewMedia_$url")}"
                        val dstPath = "${apiListener.getAppConfig().getMiniAppTempPath(activity)}$fileName"
                        val destFile = downloadTo(url.normalizeUrl(), dstPath)
                        // A failed download leaves an empty URL rather than null, unlike
                        // previewImage.
                        url = destFile?.absolutePath ?: ""
                    }
                }
                // "image" maps to viewer type 1; every other type string, including video or an
                // unknown value, maps to 2.
                val mediaType = when (type) {
                    "image" -> 1
                    else -> 2
                }
                mediaList += MediaViewerData(mediaType, url, poster, enableMenu)
            }
        }

        val storePath = apiListener.getAppConfig().getMiniAppStorePath(activity)
        MediaViewerActivity.start(activity, mediaList, current, null, storePath)
        callback.onSuccess(null)
    }

    fun compressImage(data: JSONObject, callback: ICallback) {
        val src = data.optString("src")
        if (src.isNullOrBlank()) {
            callback.onFail()
            return
        }
        val fileExt = src.fileExt
        val mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExt)
        if (mimeType == null || !mimeType.startsWith("image/")) {
            callback.onFail()
            return
        }
        val apiFile = apiListener.getAppConfig().let {
            when {
                src.startsWith("finfile://usr/") -> {
                    it.getUserDataFileAbsolutePath(activity, src)
                }
                src.startsWith("finfile://") -> {
                    it.getFinFileAbsolutePath(activity, src)
                }
                else -> {
                    // Any other src is read as relative to the mini-app source folder. The joined
                    // path is rejected if it falls outside that folder, so "../" segments cannot
                    // reach files elsewhere.
                    val sourcePath = it.getMiniAppSourcePath(activity)
                    val path = sourcePath + src.removePrefix("/")
                    if (FileUtil2.isInsideFolder(sourcePath, path)) path else null
                }
            }
        }
        if (apiFile == null) {
            callback.onFail()
            return
        }
        // The temp name hashes the resolved absolute path, so compressing the same source again
        // overwrites one output file.
        val fileName = "tmp_${Md5Util.md5OfString("compressImage_$apiFile")}.$fileExt"
        val destFile = File(apiListener.getAppConfig().getMiniAppTempPath(activity), fileName)
        when (fileExt) {
            "png", "PNG" -> {
                FileUtil2.saveScaledBitmap(apiFile, destFile.absolutePath, Bitmap.CompressFormat.PNG, 2)
            }
            else -> {
                // Without a quality the API compresses at its documented default, 80.
                val quality = data.optInt("quality", 80)
                FileUtil2.compressImageFile(apiFile, destFile.absolutePath, Bitmap.CompressFormat.JPEG, quality)
            }
        }
        callback.onSuccess(JSONObject().put("tempFilePath", "finfile://$fileName"))
    }

    /**
     * Copies a mini-app file into the public DCIM/Camera folder. All checks and the export run
     * inside the permission callback, so nothing happens until storage permission is granted.
     */
    fun saveImageToAlbum(event: String, data: JSONObject, callback: ICallback) {
        val saveImage = saveImage@{
            if (data.isEmpty()) {
                callback.onFail()
            } else {
                val filePath = data.optString("filePath")
                if (filePath.isNullOrBlank()) {
                    callback.onFail()
                } else {
                    val localFile = apiListener.getAppConfig().getLocalFile(activity, filePath)
                    if (!localFile.exists()) {
                        callback.onFail()
                        return@saveImage
                    }
                    // The MIME type is taken from the file URI rather than trusted from the
                    // caller, and non-image files fail before anything is written.
                    val mimeType = FileUtil2.getMimeType(activity, Uri.fromFile(localFile))
                    if (mimeType.isNullOrBlank() || !mimeType.startsWith("image/")) {
                        callback.onFail()
                        return@saveImage
                    }
                    val dstDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM)
                    var destDir = File(dstDir, "/Camera")
                    if (!destDir.exists()) {
                        destDir.mkdirs()
                    }
                    // A timestamp name avoids clashing with existing gallery files; the extension
                    // comes from the caller's filePath, not the resolved file.
                    val fileName = "${System.currentTimeMillis()}${FileUtil2.getFileExtension(filePath)}"
                    val result = FileUtil2.exportFile(activity, localFile, destDir, fileName, mimeType)
                    if (result) {
                        callback.onSuccess(null)
                    } else {
                        callback.onFail()
                    }
                }
            }
        }
        activity.checkPermissions(arrayOf(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE), saveImage, null, {
            unauthorized(callback, event, it)
        }, {
            disableAuthorized(callback, event)
        })
    }

    /**
     * Returns the file as a data URL whose subtype is the path's extension. For "a.png" that is
     * "data:image/png;base64,..."; with no extension the subtype is "*".
     */
    fun getImageBase64Data(data: JSONObject, callback: ICallback) {
        val path = data.optString("path")
        if (path.isNullOrBlank()) {
            callback.onFail()
            return
        }
        val localFile = apiListener.getAppConfig().getLocalFile(activity, path)
        if (!localFile.exists()) {
            callback.onFail(JSONObject().put("errMsg", "图片不存在, path:$path"))
            return
        }
        val extName = path.fileExt?.takeIf { it.isNotBlank() } ?: "*"
        callback.onSuccess(JSONObject()
                .put("localData", "data:image/$extName;base64,${localFile.fileToBase64()}"))
    }

    /**
     * Both runnable classes wrap one callback invocation so that buildChooseImageResult can hand
     * it to runOnUiThread from the executor thread.
     */
    private class SuccessCallbackRunnable(
        private val callback: ICallback,
        private val result: JSONObject
    ) : Runnable {
        override fun run() {
            callback.onSuccess(result)
        }

    }

    private class FailCallbackRunnable(
        private val callback: ICallback
    ) : Runnable {
        override fun run() {
            callback.onFail()
        }
    }

}
