/*
 * Carries out the "chooseMedia" call: after the photo-album scope is granted, it opens a system
 * file picker, a capture screen, or a bottom sheet that offers the requested sources. When the
 * chosen activity returns, onActivityResult collects the picked or captured files and hands them
 * to assembleResult on a background executor. assembleResult copies each file into the app's temp
 * directory, optionally compresses it, and reports a JSON list of temp paths and sizes; videos
 * also get a thumbnail, a duration and dimensions. handleChooseMedia sets maxCount and
 * compressEnabled, and result assembly reads them later, so each call's settings hold until the
 * next call replaces them.
 */
package com.syvonix.lib.applet.api.audio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.util.Log
import android.view.MenuItem
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.capture.builder.CaptureLauncher
import com.syvonix.lib.applet.capture.result.CaptureResultParser
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ui.ArchiveFiles
import com.syvonix.lib.applet.ui.StringUtils
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.media.compress.CompressConfig
import com.syvonix.lib.applet.media.compress.VideoCompressor
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.utils.AsyncTaskFactory
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.Md5Utils
import com.syvonix.lib.applet.utils.ThemeUtil
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors

class ChooseMediaApi(
    private val mActivity: Activity,
    private val mApiListener: ApiListener
) : BaseApi(mActivity) {

    /**
     * Only the "chooseMedia" event is registered; invoke fails any other name.
     */
    override fun apis() = arrayOf("chooseMedia")

    /**
     * A single worker thread, so assembly for successive activity results runs one at a time and
     * off the thread that delivered the result.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Holds the most recent captured file, from the time the capture result is parsed until the
     * executor task reads it.
     */
    private var pendingFile: FileInfo? = null
    /**
     * Set on every call from sizeType. It decides whether images are recompressed and videos
     * transcoded, and which waiting text is shown.
     */
    private var compressEnabled = false

    private val contentResolver by lazy {
        mActivity.contentResolver
    }

    /**
     * One retriever is shared by every buildVideoResult call and is pointed at a new source with
     * setDataSource each time.
     */
    private val mRetriever = MediaMetadataRetriever()

    /**
     * Taken from "count" (default 9). assembleResult keeps only the first maxCount files, and a
     * value of 0 or below keeps them all.
     */
    private var maxCount = 0

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("MediaModule", "invoke event=$event param=$param callback=$callback")
        if (event == "chooseMedia") {
            // When the runtime has no app id, an empty string is passed as the id. The chooser
            // opens only when the scope callback reports allowed.
            AppletScopeManager(context, AppletHolder.AppRuntime.getAppId() ?: "").requestScope(
                AppletScopeBean.getBean(context, "scope.writePhotosAlbum")!!,
                object : AppletScopeRequestCallback {
                    override fun allow(allowed: Boolean) {
                        if (allowed) {
                            handleChooseMedia(event, param, callback)
                        } else {
                            authDeny(callback, event)
                        }
                    }
                }
            )
        } else {
            callback.onFail()
        }
    }

    /**
     * Fills in defaults for absent keys: count 9, mediaType image and video, sourceType album and
     * camera, maxDuration 10 seconds and camera "back".
     */
    private fun handleChooseMedia(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("MediaModule", "chooseMedia event=$event param=$param")
        maxCount = param.optInt("count", 9)
        val mediaType = param.optJSONArray("mediaType")
            ?.let { 0.until(it.length()).map { index -> it.optString(index) } }
            ?: listOf("image", "video")
        val sourceType = param.optJSONArray("sourceType")
            ?.let { 0.until(it.length()).map { index -> it.optString(index) } }
            ?: listOf("album", "camera")
        val maxDuration = param.optInt("maxDuration", 10)
        val sizeType = param.optJSONArray("sizeType")
            ?.let { 0.until(it.length()).mapTo(ArrayList()) { index -> it.optString(index) } }
        // Compression is off only when sizeType is exactly ["original"]. For example,
        // ["original","compressed"], an empty array or a missing key all leave it on.
        compressEnabled = sizeType?.let { it.size != 1 || it[0] != "original" } ?: true
        val camera = param.optString("camera", "back")
        // A single source skips the sheet. Any single value other than "album", even an unknown
        // one, opens the camera.
        if (sourceType.size == 1) {
            if (sourceType[0] == "album") {
                pickFromGallery(event, mediaType, maxCount, callback)
            } else {
                captureWithCamera(event, mediaType, maxDuration, camera, callback)
            }
        } else {
            // Each album or camera item takes its position in sourceType as its id, and unknown
            // types add nothing, so ids can have gaps. Cancel takes sourceType.size, which no
            // source item can use.
            val menuItem = ArrayList<BottomSheetMenuItem>()
            for ((index, type) in sourceType.withIndex()) {
                when (type) {
                    "album" -> {
                        menuItem.add(
                            BottomSheetMenuItem(
                                mActivity,
                                index,
                                mActivity.getString(R.string.fin_applet_album),
                                null
                            )
                        )
                    }
                    "camera" -> {
                        menuItem.add(
                            BottomSheetMenuItem(
                                mActivity,
                                index,
                                mActivity.getString(R.string.fin_applet_camera),
                                null
                            )
                        )
                    }
                    else -> { /*ignore*/
                    }
                }
            }
            menuItem.add(
                BottomSheetMenuItem(
                    mActivity,
                    sourceType.size,
                    mActivity.getString(R.string.fin_applet_cancel),
                    null
                )
            )
            // 底部 BottomSheet
            val uiConfig = AppletHolder.AppRuntime.getFinAppConfig().uiConfig
            // The dark sheet style is used only when the config allows auto-adapting and the
            // system theme reads "dark".
            val isDarkMode = ThemeUtil.getSystemThemeMode(mActivity) == "dark"
            BottomSheet.Builder(
                mActivity,
                if (uiConfig?.isAutoAdaptDarkMode == true && isDarkMode) {
                    R.style.FinAppletTheme_BottomSheet_Dark
                } else {
                    R.style.FinAppletTheme_BottomSheet
                }
            )
                .setMenuItems(menuItem)
                .setListener(object : BottomSheetListener {
                    // Ensures the callback gets exactly one outcome, because dismissing the sheet
                    // after a selection must not also report cancel.
                    private var handled = false

                    override fun onSheetShown(bottomSheet: BottomSheet, tag: Any?) {
                    }

                    override fun onSheetItemSelected(
                        bottomSheet: BottomSheet,
                        menuItem: MenuItem,
                        tag: Any?
                    ) {
                        if (handled) return
                        // The choice is matched by title text, not by item id. The cancel item, or
                        // any title matching neither string, reports cancel.
                        val title = menuItem.title.toString()
                        when {
                            mActivity.getString(R.string.fin_applet_album) == title -> {
                                pickFromGallery(event, mediaType, maxCount, callback)
                            }
                            mActivity.getString(R.string.fin_applet_camera) == title -> {
                                captureWithCamera(event, mediaType, maxDuration, camera, callback)
                            }
                            else -> {
                                callback.onCancel()
                            }
                        }
                        handled = true
                    }

                    override fun onSheetDismissed(
                        bottomSheet: BottomSheet,
                        tag: Any?,
                        dismissEvent: Int
                    ) {
                        // Closing the sheet without picking an item reports cancel once.
                        if (!handled) {
                            handled = true
                            callback.onCancel()
                        }
                    }
                })
                .show()
        }
    }

    private fun pickFromGallery(
        event: String,
        mediaType: List<String>,
        maxCount: Int,
        callback: ICallback
    ) {
        // Storage read and write permissions must be granted before the picker opens. A denial, or
        // a block by the applet's own settings, goes to the matching error helper.
        askForPermissions(
            mActivity,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        ).onGranted {
            val mimes = LinkedHashSet<String>()
            mediaType.forEach {
                when (it) {
                    "mix" -> mimes.addAll(listOf("image/*", "video/*"))
                    "image" -> mimes.add("image/*")
                    "video" -> mimes.add("video/*")
                    else -> {
                        /*ignore*/
                    }
                }
            }
            // setType gets the one type, or "*/*" when there are several, and the full list goes
            // in EXTRA_MIME_TYPES so pickers that read the extra can offer each type.
            val intent = Intent(Intent.ACTION_GET_CONTENT).setType(mimes.singleOrNull() ?: "*/*")
            intent.putExtra(Intent.EXTRA_MIME_TYPES, mimes.toTypedArray())
            // Only whether several files may be picked is sent to the picker, not the count
            // itself, so the count limit is applied later in assembleResult.
            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
            mActivity.startActivityForResult(intent, REQUEST_CODE_CHOOSE_MEDIA)
        }.onDenied {
            unauthorized(callback, event, it)
        }.onDisallowByApplet {
            disableAuthorized(callback, event)
        }.go()
    }

    private fun captureWithCamera(
        event: String,
        mediaType: List<String>,
        maxDuration: Int,
        camera: String,
        callback: ICallback
    ) {
        // Camera and microphone permissions are both needed, even for photo-only capture.
        askForPermissions(
            mActivity,
            Manifest.permission.CAMERA,
            Manifest.permission.RECORD_AUDIO
        ).onGranted {
            val builder = CaptureLauncher(mActivity)
            // && binds tighter than ||, so ALL is chosen when both image and video are listed or
            // when mix is listed. Video alone gives VIDEO, and anything else, including an empty
            // list, gives IMAGE.
            if (mediaType.contains("image") && mediaType.contains("video") || mediaType.contains("mix")) {
                builder.setCaptureType("ALL")
            } else if (mediaType.contains("video")) {
                builder.setCaptureType("VIDEO")
            } else {
                builder.setCaptureType("IMAGE")
            }
            // Converts seconds to milliseconds, so the default 10 becomes 10000.
            builder.setMaxDuration(maxDuration * 1000)
            // Only the exact string "front" selects the front camera.
            builder.setUseFrontCamera("front" == camera)
            // Captures go to the same per-user temp directory that assembled results are written
            // into.
            builder.setStoredDirPath(
                mApiListener.getAppConfig().getMiniAppTempPathWithUserId(
                    mActivity
                )
            )
            builder.start(REQUEST_CODE_TAKE_PHOTO)
        }.onDenied {
            unauthorized(callback, event, it)
        }.onDisallowByApplet {
            disableAuthorized(callback, event)
        }.go()
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback
    ) {
        // Any result other than RESULT_OK reports cancel before the request code is checked,
        // whichever screen returned it.
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel()
            return
        }
        when (requestCode) {
            REQUEST_CODE_CHOOSE_MEDIA -> {
                if (data == null) {
                    callback.onFail()
                    return
                }
                // A multi-select result arrives in clipData, and a single pick arrives in
                // data.data.
                val fileInfoList = data.clipData?.let {
                    val size = it.itemCount
                    val chosenImages = ArrayList<FileInfo>(size)
                    for (index in 0 until size) {
                        val imageUri = it.getItemAt(index).uri
                        // The resolved path may be null. Such entries are dropped later, because
                        // both result builders return null without a path.
                        val path = FileUtil2.getPathFromUri(mActivity, imageUri)
                        chosenImages.add(FileInfo(imageUri, path))
                    }
                    return@let chosenImages
                }
                    ?: run {
                        val imageUri = data.data
                        val path = FileUtil2.getPathFromUri(mActivity, imageUri)
                        listOf(FileInfo(data.data, path))
                    }
                executor.execute {
                    assembleResult(fileInfoList, callback)
                }
            }
            REQUEST_CODE_TAKE_PHOTO -> {
                val photo =
                    CaptureResultParser.parse(
                        data
                    )
                // A capture result that cannot be parsed reports failure.
                if (photo == null) {
                    callback.onFail()
                    return
                }
                val file = File(photo.path)
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileUtil2.getUriForFile(
                        mActivity,
                        file
                    )
                } else {
                    Uri.fromFile(file)
                }
                pendingFile = FileInfo(uri, file.absolutePath)
                executor.execute {
                    assembleResult(listOf(pendingFile), callback)
                }
            }
            else -> callback.onCancel()
        }
    }

    private fun assembleResult(fileInfoList: List<FileInfo?>, callback: ICallback) {
        val list = JSONArray()
        // For example, 12 picked files with count 9 keep only the first 9.
        val splitList =
            if (maxCount > 0) fileInfoList.take(maxCount) else fileInfoList
        val mediaTypeArray = LinkedHashSet<String>()

        AsyncTaskFactory.runAsync {
            splitList.forEach { fileInfo ->
                if (fileInfo == null) return@forEach
                val path = fileInfo.path
                // A path ending in "mp4" counts as video without a lookup. Otherwise the
                // resolver's MIME type must start with "video".
                val isVideo = if (path != null && path.endsWith("mp4")) {
                    true
                } else {
                    val type = contentResolver.getType(fileInfo.uri!!)
                    type != null && type.startsWith("video")
                }
                if (isVideo) {
                    mediaTypeArray.add("video")
                    // Files that return a null result (no uri or path) are skipped, so the output
                    // can hold fewer entries than were picked.
                    buildVideoResult(fileInfo)?.let { result -> list.put(result) }
                } else {
                    mediaTypeArray.add("image")
                    buildImageResult(fileInfo)?.let { result -> list.put(result) }
                }
            }
            list
        }.onStart {
            // The waiting dialog is posted through HANDLER. It shows the compression tip whenever
            // compression is on and the loading tip otherwise, and it needs the activity to be a
            // FinAppHomeActivity.
            HANDLER.post {
                (mActivity as FinAppHomeActivity).showStickyWaitingDialog(if (compressEnabled) R.string.fin_applet_compress_video_tip else R.string.fin_applet_loading_tip)
            }
        }.onSuccess {
            FinAppTrace.d("MediaModule", "handleResult onSuccess thread=${Thread.currentThread().name}")
            val resultData = JSONObject()
            resultData.put("tempFiles", it)
            // "mix" is reported when both images and videos were seen. Otherwise the one type that
            // was seen is reported.
            resultData.put("type", if (mediaTypeArray.size > 1) "mix" else mediaTypeArray.elementAt(0))
            Log.v("MediaModule", "resultData=$resultData")
            callback.onSuccess(resultData)
        }.onError {
            FinAppTrace.d("MediaModule", "handleResult onError thread=${Thread.currentThread().name}")
            // Any exception from assembly ends with a single onFail. No partial list is returned.
            it.printStackTrace()
            FinAppTrace.e("MediaModule", "chooseMedia assemble result exception!")
            callback.onFail()
        }.onComplete {
            // Dismissing the dialog is posted in onComplete, so the call that showed it in onStart
            // is paired with this one.
            HANDLER.post {
                (mActivity as FinAppHomeActivity).dismissStickyWaitingDialog()
            }
        }.executeWithInput()
    }

    /**
     * Returns null when the uri is missing or the path is blank. The caller drops such entries.
     */
    private fun buildImageResult(fileInfo: FileInfo): JSONObject? {
        val uri = fileInfo.uri ?: return null
        val path = fileInfo.path
        if (path.isNullOrBlank()) {
            return null
        }
        val result = JSONObject()
        // The name hashes "chooseImage_" plus the source path and keeps its suffix, so picking the
        // same path again overwrites the same temp file.
        val tmpFileName =
            "tmp_${Md5Utils.md5("chooseImage_$path")}${FileUtil2.getFileSuffix(path)}"
        var targetFile =
            File(mApiListener.getAppConfig().getMiniAppTempPathWithUserId(mActivity), tmpFileName)
        // On Android Q and later, the file is read through the content resolver stream. Earlier
        // versions copy it directly from the file path.
        val copyResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            FileUtil2.copyStreamToFile(contentResolver.openInputStream(uri), targetFile.absolutePath)
        } else {
            FileUtil2.copyFile(path, targetFile.absolutePath)
        }
        if (copyResult) {
            val originLength = targetFile.length()
            if (compressEnabled) {
                targetFile = compressImage(targetFile)
            }
            val compressResultLength = targetFile.length()
            result.put("tempFilePath", "finfile://${targetFile.name}")
            // The reported size is measured after any compression.
            result.put("size", FileUtil2.getFileSize(targetFile.absolutePath))
            result.put("fileType", "image")
        } else {
            result.put("tempFilePath", "file:${path}")
            result.put("size", FileUtil2.getFileSize(path))
            result.put("fileType", "image")
        }
        return result
    }

    /**
     * Returns null when the uri or path is missing. Any other failure is logged and rethrown so
     * that assembleResult's error path handles it.
     */
    private fun buildVideoResult(fileInfo: FileInfo): JSONObject? {
        val uri = fileInfo.uri ?: return null
        val path = fileInfo.path
        if (path.isNullOrEmpty()) {
            return null
        }
        val page = (mActivity as FinAppHomeActivity).currentPage
        try {
            // The same hash names the video as tmp_<md5><suffix> and its thumbnail as
            // tmp_<md5>.png, so both are overwritten when the same path is picked again.
            val md5 = Md5Utils.md5("chooseVideo_$path")
            val tmpFileName = "tmp_$md5${FileUtil2.getFileSuffix(path)}"
            val parentDir = mApiListener.getAppConfig().getMiniAppTempPathWithUserId(mActivity)
            val videoFile = File(parentDir, tmpFileName)
            ArchiveFiles.makeDirs(videoFile.parentFile)
            // When compression is on, the compressor writes its output straight to videoFile. Its
            // config is built from the uri on Q and later, and from the path before Q. copyResult
            // is true only if that step succeeds.
            val copyResult = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (compressEnabled) {
                    VideoCompressor.compress(context, CompressConfig.createConfigFromUri(context, uri, videoFile.absolutePath)).isSuccess
                } else {
                    FileUtil2.copyStreamToFile(contentResolver.openInputStream(uri), videoFile.absolutePath)
                }
            } else {
                if (compressEnabled) {
                    VideoCompressor.compress(context, CompressConfig.createConfigFromPath(path, videoFile.absolutePath)).isSuccess
                } else {
                    FileUtil2.copyFile(path, videoFile.absolutePath)
                }
            }
            // If the copy or compression failed, the original file is reported and metadata is
            // read from the source uri instead of the temp copy.
            val videoPath = if (copyResult) "finfile://$tmpFileName" else "file:$path"
            if (copyResult) mRetriever.setDataSource(videoFile.absolutePath) else mRetriever.setDataSource(context, uri)
            // A negative time asks the retriever for any representative frame, not the frame at a
            // specific time.
            val originBitmap = mRetriever.getFrameAtTime(-1)
            val width = originBitmap.width
            val height = originBitmap.height
            // The thumbnail is a quarter of the frame in each dimension, so 1920x1080 becomes
            // 480x270. The reported width and height are the full frame's.
            val bitmap = Bitmap.createScaledBitmap(originBitmap, width / 4, height / 4, false)
            val thumbFileName = "tmp_$md5.png"
            val thumbFile = File(parentDir, thumbFileName)
            // PNG is lossless, so the quality value 50 does not change the output.
            FileUtil2.saveBitmap(thumbFile, bitmap, Bitmap.CompressFormat.PNG, 50)
            val thumbPath = "finfile://$thumbFileName"
            val resultData = JSONObject()
            resultData.put("tempFilePath", videoPath)
            resultData.put("thumbTempFilePath", thumbPath)
            val duration = mRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
            // Converts the duration from milliseconds to whole seconds by integer division, so
            // "12345" becomes 12.
            resultData.put("duration", duration.toInt() / 1000)
            resultData.put("size", FileUtil2.getFileSize(videoFile.absolutePath))
            resultData.put("width", width)
            resultData.put("height", height)
            resultData.put("fileType", "video")
            return resultData
        } catch (e: Exception) {
            FinAppTrace.e("MediaModule", "chooseVideo assemble result exception!")
            throw e
        }
    }

    /**
     * Compresses the file in place, aiming for 512 KiB. Files with a png or PNG extension stay
     * PNG, and every other extension is written as JPEG.
     */
    private fun compressImage(file: File): File {
        when(StringUtils.getFileExtension(file.name)) {
            "png", "PNG" -> ArchiveFiles.compressImageFile(
                file.absolutePath,
                file.absolutePath,
                Bitmap.CompressFormat.PNG,
                512 * 1024L
            )
            else -> ArchiveFiles.compressImageFile(
                file.absolutePath,
                file.absolutePath,
                Bitmap.CompressFormat.JPEG,
                512 * 1024L
            )
        }
        return file
    }

    companion object {
        /**
         * Links each startActivityForResult call to its branch in onActivityResult. Any other
         * request code reports cancel.
         */
        private const val REQUEST_CODE_CHOOSE_MEDIA = 1021
        private const val REQUEST_CODE_TAKE_PHOTO = 1022
    }
}
