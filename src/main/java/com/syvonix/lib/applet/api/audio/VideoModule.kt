package com.syvonix.lib.applet.api.audio

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.view.MenuItem
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.invalidScope
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.capture.builder.CaptureLauncher
import com.syvonix.lib.applet.capture.result.CaptureResultParser
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ui.ParamUtils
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
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.utils.AsyncTaskFactory
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.Md5Utils
import java.io.File
import java.io.FileNotFoundException
import java.util.ArrayList
import java.util.concurrent.Executors
import org.json.JSONObject

/**
 * Every result is delivered through the ICallback given to invoke or onActivityResult; no method
 * returns a value to its caller.
 */
class VideoModule(private val activity: Activity, private val apiListener: ApiListener) : BaseApi(activity) {

    /**
     * Used only on Android Q and later, where the chosen video is read through its content Uri
     * rather than its file path.
     */
    private val contentResolver = activity.contentResolver


    /**
     * Set only for recorded videos, just before processing is queued; picked videos pass their
     * FileInfo straight to processChosenVideo.
     */
    private var fileInfo: FileInfo? = null

    /**
     * One worker thread, so processChosenVideo calls from successive activity results are started
     * one at a time in arrival order.
     */
    private val executor = Executors.newSingleThreadExecutor()

    /**
     * Builds the chooseVideo result for a picked or recorded file. It fails at once when the uri
     * or path is missing; otherwise the work runs in an async task whose result or error reaches
     * callback.
     */
    private fun processChosenVideo(fileInfo: FileInfo, callback: ICallback) {
        val uri = fileInfo.uri
        val path = fileInfo.path
        if (uri == null || TextUtils.isEmpty(path)) {
            callback.onFail()
            return
        }

        AsyncTaskFactory.runAsync {
            // Hashing the path makes the temp name stable: choosing the same source path again
            // targets the same tmp_ video and cover file.
            val md5 = Md5Utils.md5("chooseVideo_$path")
            // The extension is appended with no separator of its own, so it is used exactly as
            // FileUtil2 returns it.
            val fileName = "tmp_$md5${FileUtil2.getFileExtension(path)}"
            val tempPath = apiListener.getAppConfig().getMiniAppTempPathWithUserId(activity)
            val dstFile = File(tempPath, fileName)

            val isCopySuccess: Boolean
            // From Q on the file is read through the content Uri; before Q it is read straight
            // from the path.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                try {
                    // compressed comes from the request that opened the picker or camera, so it
                    // must be set before this task runs.
                    isCopySuccess = if (compressed) {
                        val compressConfig = CompressConfig
                            .createConfigFromUri(context, uri, dstFile.absolutePath)
                        VideoCompressor.compress(context, compressConfig).isSuccess
                    } else {
                        val inputStream = contentResolver.openInputStream(uri)
                        FileUtil2.copyStreamToFile(inputStream, dstFile.absolutePath)
                    }
                } catch (ex: FileNotFoundException) {
                    // Wrapping turns a missing source into an error, which onError reports as
                    // onFail.
                    throw IllegalStateException(ex)
                }
            } else {
                isCopySuccess = if (compressed) {
                    val config = CompressConfig
                        .createConfigFromPath(path!!, dstFile.absolutePath)
                    VideoCompressor.compress(context, config).isSuccess
                } else {
                    FileUtil2.copyFile(path, dstFile.absolutePath)
                }
            }

            // On copy failure the result falls back to the original file, e.g. path /sdcard/a.mp4
            // gives file:/sdcard/a.mp4, and metadata is read from that original.
            val tempFilePath = if (isCopySuccess) "finfile://$fileName" else "file:$path"

            val sourcePath = if (isCopySuccess) dstFile.absolutePath else path!!
            // The shared retriever is pointed at whichever file tempFilePath names, so duration,
            // frame and size all describe the returned file.
            retriever.setDataSource(sourcePath)

            // A negative time lets the retriever return any frame it considers representative.
            val originBitmap = retriever.getFrameAtTime(-1)
            val width = originBitmap.width
            val height = originBitmap.height
            // The cover is a quarter size per side, e.g. a 1920x1080 frame gives a 480x270 PNG,
            // while width and height in the result stay at the full frame size.
            val bitmap = Bitmap.createScaledBitmap(originBitmap, width / 4, height / 4, false)
            val coverFileName = "tmp_$md5.png"
            val coverFile = File(tempPath, coverFileName)
            FileUtil2.saveBitmap(coverFile, bitmap, Bitmap.CompressFormat.PNG, 50)
            val coverImageFilePath = "finfile://$coverFileName"

            try {
                val result = JSONObject()
                result.put("tempFilePath", tempFilePath)
                result.put("coverImagePath", coverImageFilePath)
                // Duration is the metadata string in milliseconds; if it is missing or not
                // numeric, parsing throws and the catch turns it into onFail.
                val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                result.put("duration", Integer.parseInt(duration))
                val fileSize = FileUtil2.getFileSize(sourcePath)
                result.put("size", fileSize)
                result.put("width", width)
                result.put("height", height)
                return@runAsync result
            } catch (ex: Throwable) {
                throw IllegalStateException(ex)
            }
        }.onStart {
            // These handlers require the host activity to be a FinAppHomeActivity; the dialog
            // stays up until onComplete dismisses it.
            val activity = this.activity as FinAppHomeActivity
            // The wait text mentions compression only when this request asked for it.
            val resId = if (compressed) R.string.fin_applet_compress_video_tip else R.string.fin_applet_loading_tip
            activity.showStickyWaitingDialog(resId)
        }.onSuccess {
            callback.onSuccess(it)
        }.onError {
            // Every failure, including the wrapped ones above, ends in a bare onFail with no
            // message.
            it.printStackTrace()
            callback.onFail()
        }.onComplete {
            val activity = this.activity as FinAppHomeActivity
            activity.dismissStickyWaitingDialog()
        }.executeWithInput()
    }

    /**
     * Reused by every processChosenVideo run; each setDataSource replaces the previous source.
     */
    private val retriever = MediaMetadataRetriever()

    /**
     * The event names invoke handles; each maps to one branch below.
     */
    override fun apis(): Array<String> {
        return arrayOf("chooseVideo", "previewVideo", "saveVideoToPhotosAlbum", "compressVideo")
    }

    @SuppressLint("InlinedApi")
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke event=$event param=$param")
        when (event) {
            "chooseVideo" -> {
                chooseVideo(event, param, callback)
            }

            "previewVideo" -> {
                previewVideo(param, callback)
            }

            "saveVideoToPhotosAlbum" -> {
                // The return inside this inline run exits invoke itself.
                run {
                    val appId = AppletHolder.AppRuntime.getAppInfo().appId
                    val appletScopeManager = AppletScopeManager(context, appId)
                    // Without a registered scope bean the call fails as invalid scope before any
                    // prompt appears.
                    val bean = AppletScopeBean.getBean(context, "scope.writePhotosAlbum")
                    if (bean == null) {
                        invalidScope(callback, event)
                        return
                    }
                    // Saving starts only after the applet scope is granted; saveVideoToAlbum then
                    // checks storage permissions separately.
                    appletScopeManager.requestScope(bean, object : AppletScopeRequestCallback {
                        override fun allow(allow: Boolean) {
                            if (allow) {
                                saveVideoToAlbum(event, param, callback)
                            } else {
                                authDeny(callback, event)
                            }
                        }
                    })
                }
            }

            "compressVideo" -> {
                compressVideo(param, callback)
            }

        }
    }

    /**
     * Set by pickVideo and recordVideo from the request's compressed flag and read later by
     * processChosenVideo; it holds the value of the most recent choose request.
     */
    private var compressed = false

    @SuppressLint("InlinedApi")
    private fun chooseVideo(event: String, param: JSONObject?, callback: ICallback) {
        // An empty param, a missing sourceType array or an empty array all fail without a message.
        if (param == null || ParamUtils.isEmpty(param)) {
            callback.onFail()
            return
        }

        val sourceType = param.optJSONArray("sourceType")
        if (sourceType == null) {
            callback.onFail()
            return
        }

        val len = sourceType.length()
        if (len < 1) {
            callback.onFail()
            return
        }

        val appId = AppletHolder.AppRuntime.getCurrentAppId() ?: ""
        val appletScopeManager = AppletScopeManager(activity, appId)
        // With one entry, anything other than album, for example camera or an unknown string,
        // takes the camera path.
        if (len == 1) {
            val type = sourceType.optString(0)
            if ("album" == type) {
                // Picking from the album is gated by the writePhotosAlbum scope, the same scope
                // saving uses.
                appletScopeManager.requestScope("scope.writePhotosAlbum") { allow: Boolean ->
                    if (allow) {
                        pickVideo(event, param, callback)
                    } else {
                        authDeny(callback, event)
                    }
                }
            } else {
                appletScopeManager.requestScope("scope.camera") { allow: Boolean ->
                    if (allow) {
                        recordVideo(event, param, callback)
                    } else {
                        authDeny(callback, event)
                    }
                }
            }
            return
        }

        val menuItems = ArrayList<BottomSheetMenuItem>()
        // Item ids are the sourceType index and unknown types get no item, e.g. [album, foo,
        // camera] yields ids 0 and 2 plus cancel.
        for (i in 0 until len) {
            val type = sourceType.optString(i)
            if ("album" == type) {
                menuItems.add(BottomSheetMenuItem(context, i, activity.getString(R.string.fin_applet_album), null))
            } else if ("camera" == type) {
                menuItems.add(BottomSheetMenuItem(context, i, activity.getString(R.string.fin_applet_camera), null))
            }
        }

        // Cancel's id is len, one past any source index, so it cannot clash with them.
        menuItems.add(BottomSheetMenuItem(context, len, activity.getString(R.string.fin_applet_cancel), null))

        BottomSheet.Builder(context)
            .setMenuItems(menuItems)
            .setListener(object : BottomSheetListener {
                override fun onSheetShown(bottomSheet: BottomSheet, tag: Any?) {

                }

                override fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, tag: Any?) {
                    // The selection is matched by displayed title, not by id, so these strings
                    // must equal those used when building the items.
                    val text = menuItem.title.toString()
                    if (activity.getString(R.string.fin_applet_album) == text) {
                        appletScopeManager.requestScope("scope.writePhotosAlbum") { allow: Boolean ->
                            if (allow) {
                                pickVideo(event, param, callback)
                            } else {
                                authDeny(callback, event)
                            }
                        }
                    } else if (activity.getString(R.string.fin_applet_camera) == text) {
                        appletScopeManager.requestScope("scope.camera") { allow: Boolean ->
                            if (allow) {
                                recordVideo(event, param, callback)
                            } else {
                                authDeny(callback, event)
                            }
                        }
                    } else {
                        // Anything that is neither album nor camera, i.e. the cancel item, reports
                        // onCancel.
                        callback.onCancel()
                    }
                }

                override fun onSheetDismissed(bottomSheet: BottomSheet, tag: Any?, dismissEvent: Int) {

                }
            }).show()
    }

    @SuppressLint("InlinedApi")
    private fun pickVideo(event: String, param: JSONObject, callback: ICallback) {
        checkPermissions(
            activity,
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
            { // granted
                val mimeTypes = arrayOf("video/*")
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT).apply {
                    type = mimeTypes[0]
                    putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                    putExtra(Intent.EXTRA_ALLOW_MULTIPLE, false)
                }
                activity.startActivityForResult(intent, REQUEST_CODE_CHOOSE_VIDEO)
                // Set here so that processChosenVideo sees this request's choice when the picked
                // file comes back.
                compressed = param.optBoolean("compressed")
            },
            null,
            { // deny
                // Denial reports unauthorized with the denial detail; a block by the applet scope
                // reports disableAuthorized instead.
                unauthorized(callback, event, it)
            },
            { // disableAuthorized by applet scope
                disableAuthorized(callback, event)
            })
    }

    /**
     * Configures the capture screen from camera, maxDuration and compressed; the recorded file
     * comes back under REQUEST_CODE_RECORD_VIDEO.
     */
    private fun recordVideo(event: String, param: JSONObject, callback: ICallback) {
        val camera = param.optString("camera", "back")
        // maxDuration is in seconds and defaults to 60; it is multiplied by 1000 below, so 60
        // becomes 60000.
        val maxDuration = param.optInt("maxDuration", 60)
        // 是否压缩视频
        compressed = param.optBoolean("compressed")
        askForPermissions(activity, Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
            .onGranted {
                val captureLauncher = CaptureLauncher(activity)
                captureLauncher.setCaptureType("VIDEO")
                // Only the exact string front selects the front camera; any other value uses the
                // back one.
                captureLauncher.setUseFrontCamera(camera == "front")
                captureLauncher.setMaxDuration(maxDuration * 1000)
                // Recordings are stored in the same per-user temp directory that
                // processChosenVideo writes into.
                captureLauncher.setStoredDirPath(apiListener.getAppConfig().getMiniAppTempPathWithUserId(activity))
                captureLauncher.start(REQUEST_CODE_RECORD_VIDEO)
            }
            .onDenied { // deny
                unauthorized(callback, event, it)
            }
            .onDisallowByApplet { // disableAuthorized by applet scope
                disableAuthorized(callback, event)
            }
            .go()
    }

    /**
     * Resolves url to a local path or keeps it as a network URL, then opens the media viewer on
     * that single item.
     */
    private fun previewVideo(param: JSONObject?, callback: ICallback) {
        if (param == null || ParamUtils.isEmpty(param)) {
            callback.onFail()
            return
        }
        val urls = param.optString("url", "")
        if (TextUtils.isEmpty(urls)) {
            FinAppTrace.w(TAG, "urls is null")
            callback.onFail()
            return
        }

        val autoplay = param.optBoolean("autoplay", false)

        var filePath: String? = null
        if (urls.startsWith("finfile://")) {
            filePath = if (urls.startsWith("finfile://usr/")){
                apiListener.getAppConfig().getUserDataFileAbsolutePath(activity, urls)
            } else{
                apiListener.getAppConfig().getFinFileAbsolutePath(activity, urls)
            }
            if (filePath == null) {
                callback.onFail(apiFail("previewVideo", "url not exist"))
                return
            }
            if (!File(filePath).exists()) {
                FinAppTrace.d(TAG, "The url($urls) is not exists.")
                callback.onFail(apiFail("previewVideo", "url not exist"))
                return
            }
        } else if (StringUtils.isNetworkUrl(urls)) {
            filePath = urls
        } else {
            // Any other value is treated as a path inside the applet's source package and must
            // exist there.
            val finFile = apiListener.getAppConfig().getMiniAppSourcePendingFile(activity, urls)
            if (finFile.exists()) {
                filePath = finFile.absolutePath
            }
            if (filePath == null) {
                callback.onFail(apiFail("previewVideo", "url not exist"))
                return
            }
        }

        val list = ArrayList<MediaViewerData>()
        val data = MediaViewerData(2, filePath)
        list.add(data)
        val storePath = apiListener.getAppConfig().getMiniAppStorePath(activity)
        MediaViewerActivity.start(activity, list, 0, null, storePath)
        // Success is reported once the viewer is started, not when playback ends.
        callback.onSuccess(null)
    }

    @SuppressLint("InlinedApi")
    private fun saveVideoToAlbum(event: String, param: JSONObject?, callback: ICallback) {
        checkPermissions(
            activity,
            arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE),
            {
                if (param == null || ParamUtils.isEmpty(param)) {
                    callback.onFail()
                    return@checkPermissions
                }

                val filePath = param.optString("filePath")
                if (TextUtils.isEmpty(filePath)) {
                    callback.onFail()
                    return@checkPermissions
                }

                if (!filePath.startsWith("finfile://")) {
                    callback.onFail()
                    return@checkPermissions
                }

                val file = apiListener.getAppConfig().getLocalFile(activity, filePath)
                if (!file.exists()) {
                    callback.onFail()
                    return@checkPermissions
                }

                val mimeType = FileUtil2.getMimeType(activity, Uri.fromFile(file))

                // The file must resolve to a video/ MIME type such as video/mp4; images or unknown
                // types fail.
                if (!TextUtils.isEmpty(mimeType) && mimeType!!.startsWith("video/")) {
                    val dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                    if (!dir.exists()) {
                        dir.mkdirs()
                    }

                    // The name is the current time in milliseconds plus the source extension, so
                    // the saved copy does not reuse the source's name.
                    val newName = System.currentTimeMillis().toString() + FileUtil2.getFileExtension(filePath)

                    val result = FileUtil2.copyFileToDirectory(activity, file, dir, newName, mimeType)
                    if (result) {
                        callback.onSuccess(null)
                    } else {
                        callback.onFail()
                    }
                } else {
                    callback.onFail()
                }
            },
            null,
            {
                unauthorized(callback, event, it)
            },
            {
                disableAuthorized(callback, event)
            })
    }

    /**
     * Picks a compression config from quality, else from explicit bitrate, fps or resolution, else
     * skips compression, and writes output into the temp pending area.
     */
    private fun compressVideo(param: JSONObject, callback: ICallback) {
        try {
            // getString throws when src is absent; the outer catch turns that into a compressVideo
            // failure.
            val path = param.getString("src")
            val quality = param.optString("quality")
            var srcFile: File? = null
            if (path.startsWith("finfile://")) {
                srcFile = File(apiListener.getAppConfig().getFinFileAbsolutePath(context, path))
            }
            if (srcFile == null || !srcFile.exists()) {
                callback.onFail(apiFail("compressVideo", "src path not be supported"))
                return
            }

            // The output name is the hash of the source path, so compressing the same source again
            // targets the same file, e.g. a.mp4 becomes tmp_<hash>.mp4.
            val fileName = Md5Utils.md5(srcFile.absolutePath)
            val outputPath = "tmp_$fileName.${srcFile.extension}"
            val dstFile = apiListener.getAppConfig().getMiniAppTempPendingFile(context, outputPath)

            val bitrate: Int
            val fps: Int
            val resolution: Float

            val config: CompressConfig.Builder
            if (!TextUtils.isEmpty(quality)) {
                // Any quality string other than medium or low, e.g. ultra, gets the same settings
                // as high.
                when (quality) {
                    "high" -> {
                        config = CompressConfig.createPresetConfig(srcFile.absolutePath)
                            .setResolution(0.8f).setBitrate(1280000).setFps(25)
                    }

                    "medium" -> {
                        config = CompressConfig.createPresetConfig(srcFile.absolutePath)
                            .setResolution(0.5f).setBitrate(1000000).setFps(25)
                    }

                    "low" -> {
                        config = CompressConfig.createPresetConfig(srcFile.absolutePath)
                            .setResolution(0.3f).setBitrate(650000).setFps(25)
                    }

                    else -> {
                        config = CompressConfig.createPresetConfig(srcFile.absolutePath)
                            .setResolution(0.8f).setBitrate(1280000).setFps(25)
                    }
                }
            } else if (param.has("bitrate") || param.has("fps") || param.has("resolution")) {
                bitrate = param.optInt("bitrate", -1)
                fps = param.optInt("fps", -1)
                resolution = param.optDouble("resolution", -1.0).toFloat()

                // Fails only when none of the three is positive; e.g. bitrate 0 with fps 30 still
                // compresses, changing fps alone.
                if (bitrate <= 0 && fps <= 0 && resolution <= 0f) {
                    callback.onFail(apiFail("compressVideo", "Invalid data"))
                    return
                }
                val builder = CompressConfig.createConfig(srcFile.absolutePath)

                if (bitrate > 0) {
                    // bitrate is taken in thousands, e.g. 800 becomes 800000.
                    builder.setBitrate(bitrate * 1000)
                }

                if (fps > 0) {
                    builder.setFps(fps)
                }

                if (resolution > 0) {
                    builder.setResolution(resolution)
                }

                config = builder
            } else {
                val result = JSONObject()
                result.put("tempFilePath", "finfile://${srcFile.name}")
                // Sizes are whole KB by integer division, e.g. 5242880 bytes gives 5120 and 1500
                // bytes gives 1.
                result.put("size", srcFile.length() / 1024)
                callback.onSuccess(result)
                return
            }

            // The output path is set on the chosen builder just before build, so every compressing
            // branch writes to dstFile.
            VideoCompressor.compressAsync(context, config.setOutputPath(dstFile.absolutePath).build())
                .onStart {
                    val activity = this.activity as FinAppHomeActivity
                    activity.showStickyWaitingDialog(R.string.fin_applet_compress_video_tip)
                }.onSuccess {
                    val result = JSONObject()
                    result.put("tempFilePath", "finfile://${it.output.name}")
                    result.put("size", it.output.length() / 1024)
                    callback.onSuccess(result)
                }.onError {
                    callback.onFail(apiFail("compressVideo", it))
                }.onComplete {
                    val activity = this.activity as FinAppHomeActivity
                    activity.dismissStickyWaitingDialog()
                }.executeWithInput()

        } catch (ex: Throwable) {
            ex.printStackTrace()
            callback.onFail(apiFail("compressVideo", ex))
        }

    }

    /**
     * Any non-OK result cancels, whichever request it answers; OK results are routed by request
     * code.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel()
            return
        }
        when (requestCode) {
            REQUEST_CODE_CHOOSE_VIDEO -> {
                if (data == null) {
                    callback.onFail()
                    return
                }
                val uri: Uri?
                val clipData = data.clipData
                if (clipData == null) {
                    uri = data.data
                } else {
                    val count = clipData.itemCount
                    if (count < 1) {
                        callback.onFail()
                        return
                    }

                    var item: ClipData.Item? = null
                    for (i in 0 until count) {
                        item = clipData.getItemAt(i)
                        if (item != null) {
                            break
                        }
                    }

                    if (item == null) {
                        // 没有找到可用的
                        callback.onFail()
                        return
                    }

                    uri = item.uri
                }

                // A Uri that cannot be turned into a file path fails here rather than in
                // processChosenVideo.
                val path = FileUtil2.getPathFromUri(activity, uri)
                if (uri == null || TextUtils.isEmpty(path)) {
                    callback.onFail()
                    return
                }
                val fileInfo = FileInfo(uri, path)
                // The work is queued on the single executor so this result handler returns at
                // once.
                executor.execute { processChosenVideo(fileInfo, callback) }
            }

            REQUEST_CODE_RECORD_VIDEO -> {
                // A missing or unparseable capture result fails without a message.
                val captureMedia = CaptureResultParser.parse(data)
                if (captureMedia == null) {
                    callback.onFail()
                    return
                }

                val videoFile = File(captureMedia.path)
                // From N on the file is exposed through FileUtil2's content Uri; earlier versions
                // use a plain file Uri.
                @SuppressLint("InlinedApi") val videoUri =
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        FileUtil2.getUriForFile(activity, videoFile)
                    } else {
                        Uri.fromFile(videoFile)
                    }
                val fileInfo = FileInfo(videoUri, videoFile.absolutePath)
                // Stored in the field before queuing; the queued task reads it back from the
                // field.
                this.fileInfo = fileInfo
                executor.execute { processChosenVideo(this.fileInfo!!, callback) }
            }
        }
    }

    companion object {
        private const val TAG = "VideoModule"
        /**
         * Distinct request codes let onActivityResult tell picker results from capture results.
         */
        private const val REQUEST_CODE_CHOOSE_VIDEO = 1019
        private const val REQUEST_CODE_RECORD_VIDEO = 1020
    }

}
