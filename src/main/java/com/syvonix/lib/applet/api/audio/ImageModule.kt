package com.syvonix.lib.applet.api.audio

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.text.TextUtils
import android.util.Log
import android.view.MenuItem
import android.webkit.MimeTypeMap
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.capture.builder.CaptureLauncher
import com.syvonix.lib.applet.capture.result.CaptureResultParser
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ui.ArchiveFiles
import com.syvonix.lib.applet.ui.ParamUtils
import com.syvonix.lib.applet.ui.StringUtils
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.model.FileInfo
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.modules.permission.askForPermissions
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.utils.Base64Utils
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.Md5Utils
import com.syvonix.lib.applet.utils.ThemeUtil
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.concurrent.Executors

/**
 * Per-request state lives in fields, so one instance serves one chooseImage flow at a time; a new
 * chooseImage call overwrites the count and compression settings that a pending result will read.
 */
class ImageModule(private val mActivity: Activity, private val mApiListener: ApiListener) {

    /**
     * Resolved lazily from the activity and read only on API 29 and up, where the picked URI is
     * opened as a stream.
     */
    private val contentResolver by lazy {
        mActivity.contentResolver
    }

    /**
     * Set only for camera results, right before the captured file is queued for assembleResult.
     */
    private var currentFile: FileInfo? = null
    /**
     * Written by chooseImage on the calling thread and read later by assembleResult on the
     * executor thread; it is true unless sizeType is exactly ["original"].
     */
    private var compressWhenChoose = false
    /**
     * A single worker thread, so the copies for successive results run one after another and never
     * in parallel.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * Cap on how many picked files are returned, set from the count parameter with a default of 9;
     * zero or a negative value means no cap in assembleResult.
     */
    private var maxCount = 0

    /**
     * Runs on the executor thread. It builds two parallel arrays: tempFilePaths holds plain path
     * strings, and tempFiles holds objects carrying path and size.
     */
    private fun assembleResult(list: List<FileInfo?>, callback: ICallback) {
        val tempFilePaths = JSONArray()
        val tempFiles = JSONArray()
        // Example: with count 9 and 12 picked images, only the first 9 are kept. The picker itself
        // is told only whether multiple selection is allowed, not the exact count.
        val medias = if (maxCount > 0) {
            list.take(maxCount)
        } else {
            list
        }
        try {
            medias.forEach {
                // Null entries, entries without a URI and entries whose path could not be resolved
                // are skipped silently, so the result may hold fewer items than were picked.
                val info = it ?: return@forEach
                val uri = info.uri ?: return@forEach
                val path = info.path
                if (path.isNullOrBlank()) {
                    return@forEach
                }

                val data = JSONObject()
                // The name is derived from the source path: /sdcard/a.jpg becomes tmp_ plus the
                // MD5 of chooseImage_/sdcard/a.jpg plus .jpg. Choosing the same file again
                // therefore writes to the same temp file.
                val name = "tmp_" + Md5Utils.md5("chooseImage_$path") + FileUtil2.getSuffix(path)
                val destFile = File(mApiListener.getAppConfig().getMiniAppTempPathWithUserId(mActivity), name)
                // From API 29 the bytes are read through the content resolver by URI; older
                // versions copy straight from the resolved file path.
                val success = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    FileUtil2.copyStream(contentResolver.openInputStream(uri), destFile.absolutePath)
                } else {
                    FileUtil2.copyFile(path, destFile.absolutePath)
                }
                FinAppTrace.d("ImageModuleHandler", "handleResult copy result=${success}")
                if (success) {
                    val size = destFile.length()
                    FinAppTrace.d(
                        "ImageModuleHandler",
                        "handleResult compressWhenChooseImage : $compressWhenChoose"
                    )
                    // compressFile overwrites destFile in place and returns it, so dstFile is the
                    // same file, and size and dstSize are its length before and after compression.
                    val dstFile = if (compressWhenChoose) compressFile(destFile) else destFile
                    val dstSize = dstFile.length()
                    FinAppTrace.d(
                        "ImageModuleHandler",
                        "result: file:${destFile.absolutePath} dstFile:${dstFile.absolutePath}"
                    )
                    FinAppTrace.d(
                        "ImageModuleHandler",
                        "result: size:$size dstSize:$dstSize"
                    )
                    FinAppTrace.d(
                        "ImageModuleHandler",
                        "handleResult tempFilePaths1=$tempFilePaths destFile=$dstFile"
                    )
                    tempFilePaths.put("finfile://${dstFile.name}")
                    FinAppTrace.d("ImageModuleHandler", "handleResult tempFilePaths2=$tempFilePaths")
                    data.put("path", "finfile://${dstFile.name}")
                    data.put(
                        "size",
                        FileUtil2.getFileSize(dstFile.absolutePath)
                    )
                } else {
                    // If the copy fails, the original path is reported under a file: prefix
                    // together with its own size, so the item still appears in the result.
                    tempFilePaths.put("file:$path")
                    data.put("path", "file:$path")
                    data.put(
                        "size",
                        FileUtil2.getFileSize(path)
                    )
                }
                tempFiles.put(data)
            }

            val resultData = JSONObject()
            resultData.put("tempFilePaths", tempFilePaths)
            resultData.put("tempFiles", tempFiles)
            Log.v("ImageModuleHandler", "resultData=$resultData")
            // Both outcomes are posted to the UI thread because this method runs on the executor
            // thread.
            mActivity.runOnUiThread {
                callback.onSuccess(resultData)
            }
        } catch (e: Exception) {
            FinAppTrace.e("ImageModuleHandler", "chooseImage assemble result exception!")
            mActivity.runOnUiThread {
                callback.onFail()
            }
        }
    }

    /**
     * Overwrites the image in place, passing a limit of 512 * 1024 = 524288 bytes to the helper.
     * PNG output is used only when the extension is png or PNG; every other extension gets JPEG
     * output. The same File object is returned.
     */
    private fun compressFile(file: File): File {
        val ext = StringUtils.getFileExtension(file.name)
        if (ext == "png" || ext == "PNG") {
            ArchiveFiles.compressToMaxSize(
                file.absolutePath,
                file.absolutePath,
                Bitmap.CompressFormat.PNG,
                512 * 1024L
            ) // 将原图直接覆盖保存
        } else {
            ArchiveFiles.compressToMaxSize(
                file.absolutePath,
                file.absolutePath,
                Bitmap.CompressFormat.JPEG,
                512 * 1024L
            )
        }
        return file
    }

    /**
     * Asks for the storage permissions, then opens the system content picker for images under
     * request code 1017; the result comes back through onActivityResult. Multiple selection is
     * allowed only when maxCount is above 1, so count 1 gives a single-choice picker. Denial and
     * refusal at the applet level report through the callback without launching anything.
     */
    private fun pickFromAlbum(event: String, callback: ICallback) {
        askForPermissions(
            mActivity,
            "android.permission.READ_EXTERNAL_STORAGE",
            "android.permission.WRITE_EXTERNAL_STORAGE"
        ).onGranted {
            val intent = Intent(Intent.ACTION_GET_CONTENT)
            intent.type = "image/*"
            intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("image/*"))
                .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, maxCount > 1)
            mActivity.startActivityForResult(intent, 1017)
        }.onDenied {
            unauthorized(callback, event, it)
        }.onDisallowByApplet {
            disableAuthorized(callback, event)
        }.go()
    }

    /**
     * Asks for the camera permission and starts a photo capture under request code 1018, storing
     * the photo in the applet's temp folder. A camera value of front selects the front camera; any
     * other value does not.
     */
    private fun captureWithCamera(event: String, camera: String, callback: ICallback) {
        askForPermissions(
            mActivity,
            "android.permission.CAMERA"
        ).onGranted {
            val launcher = CaptureLauncher(mActivity)
            launcher.setCaptureType("IMAGE")
            launcher.setUseFrontCamera(camera == "front")
            launcher.setStoredDirPath(mApiListener.getAppConfig().getMiniAppTempPathWithUserId(mActivity))
            launcher.start(1018)
        }.onDenied {
            unauthorized(callback, event, it)
        }.onDisallowByApplet {
            disableAuthorized(callback, event)
        }.go()
    }

    /**
     * Must receive the host activity's results for codes 1017 and 1018 launched above. Any non-OK
     * result code reports a cancel first, whatever the request code. Unknown request codes also
     * report a cancel.
     */
    fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback
    ) {
        if (resultCode != Activity.RESULT_OK) {
            callback.onCancel()
            return
        }
        when (requestCode) {
            // album picker
            1017 -> {
                // With no result intent there is nothing to read, so this case fails rather than
                // cancels.
                if (data == null) {
                    callback.onFail()
                    return
                }

                val files: List<FileInfo>
                // A single pick arrives in data.data with clipData null, while a multiple pick
                // lists every URI in clipData. A path may be null when its URI cannot be resolved,
                // and assembleResult drops such items.
                val clipData = data.clipData
                if (clipData == null) {
                    val path = FileUtil2.getPathFromUri(mActivity, data.data)
                    files = listOf(FileInfo(data.data, path))
                } else {
                    val count = clipData.itemCount

                    files = ArrayList(count)
                    for (i in 0 until count) {
                        val item = clipData.getItemAt(i)
                        val uri = item.uri
                        val path = FileUtil2.getPathFromUri(mActivity, uri)
                        files.add(FileInfo(uri, path))
                    }
                }

                // Copying runs off the calling thread, and assembleResult posts the callback back
                // to the UI thread.
                executor.execute {
                    assembleResult(files, callback)
                }
            }
            // camera capture
            1018 -> {
                // When parsing yields no photo, the call fails without queuing any work.
                val photo = CaptureResultParser.parse(data)
                if (photo == null) {
                    callback.onFail()
                    return
                }
                val imgFile = File(photo.path)
                // From API 24 a content URI is built for the file; older versions use a plain file
                // URI. assembleResult reads this URI only on API 29 and up and otherwise copies by
                // path.
                val uri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileUtil2.getUriForFile(mActivity, imgFile)
                } else {
                    Uri.fromFile(imgFile)
                }
                currentFile = FileInfo(uri, imgFile.absolutePath)
                executor.execute {
                    assembleResult(listOf(currentFile), callback)
                }
            }
            else -> {
                callback.onCancel()
            }
        }
    }

    /**
     * sourceType is required and must have at least one entry; otherwise the call fails without
     * showing anything.
     */
    fun chooseImage(event: String, param: JSONObject, callback: ICallback) {
        val sourceType = param.optJSONArray("sourceType") ?: run {
            callback.onFail()
            return
        }
        val mCount = sourceType.length()
        if (mCount < 1) {
            callback.onFail()
            return
        }

        val sizeType = param.optJSONArray("sizeType")

        // Compression is skipped only when sizeType is exactly ["original"]. A missing sizeType,
        // or ["original", "compressed"], turns compression on.
        val only = sizeType?.let { it.length() == 1 && it[0] == "original" } ?: false
        compressWhenChoose = !only

        maxCount = param.optInt("count", 9)
        val camera = param.optString("camera", "back")

        // With one source the launch happens at once, with no scope request. album opens the
        // album, and any other value, camera or not, opens the camera.
        if (mCount == 1) {
            if (sourceType.optString(0) == "album") {
                pickFromAlbum(event, callback)
            } else {
                captureWithCamera(event, camera, callback)
            }
        } else {
            // Menu ids follow sourceType positions, and unknown entries get no item. For example,
            // ["album","video","camera"] gives ids 0 and 2, and Cancel always takes id mCount,
            // here 3.
            val mItems: MutableList<BottomSheetMenuItem> = ArrayList()
            for (i in 0 until mCount) {
                val item = sourceType.optString(i)
                if ("album" == item) {
                    mItems.add(
                        BottomSheetMenuItem(
                            mActivity,
                            i,
                            mActivity.getString(R.string.fin_applet_album),
                            null
                        )
                    )
                } else if ("camera" == item) {
                    mItems.add(
                        BottomSheetMenuItem(
                            mActivity,
                            i,
                            mActivity.getString(R.string.fin_applet_camera),
                            null
                        )
                    )
                }
            }
            mItems.add(BottomSheetMenuItem(mActivity, mCount, mActivity.getString(R.string.fin_applet_cancel), null))

            val uiConfig = AppletHolder.AppRuntime.getFinAppConfig().uiConfig

            // The dark sheet style applies only when the runtime UI config exists, asks to follow
            // dark mode, and the system reports dark.
            val isDarkMode = ThemeUtil.getSystemThemeMode(mActivity) == "dark"
            val style = if (uiConfig != null && uiConfig.isAutoAdaptDarkMode && isDarkMode) {
                R.style.FinAppletTheme_BottomSheet_Dark
            } else {
                R.style.FinAppletTheme_BottomSheet
            }
            BottomSheet.Builder(mActivity, style)
                .setMenuItems(mItems)
                .setListener(object : BottomSheetListener {
                    // Stops a second selection on the same sheet from producing a second callback.
                    private var handled = false
                    override fun onSheetShown(bottomSheet: BottomSheet, tag: Any?) {
                    }

                    override fun onSheetItemSelected(
                        bottomSheet: BottomSheet,
                        menuItem: MenuItem,
                        tag: Any?
                    ) {
                        if (handled) {
                            return
                        }
                        // The choice is matched by item title against the same string resources
                        // used to build the items, not by item id.
                        val name: String = menuItem.title.toString()
                        val appId = AppletHolder.AppRuntime.getAppId() ?: ""
                        val appletScopeManager = AppletScopeManager(mActivity, appId)
                        if (mActivity.getString(R.string.fin_applet_album) == name) {
                            // The menu path first asks the applet scope layer,
                            // scope.writePhotosAlbum for the album and scope.camera for the
                            // camera. Only then come the permission requests inside pickFromAlbum
                            // or captureWithCamera.
                            appletScopeManager.requestScope("scope.writePhotosAlbum") { authorized ->
                                if (authorized) {
                                    pickFromAlbum(event, callback)
                                } else {
                                    authDeny(callback, event)
                                }
                            }
                        } else if (mActivity.getString(R.string.fin_applet_camera) == name) {
                            appletScopeManager.requestScope("scope.camera") { authorized ->
                                if (authorized) {
                                    captureWithCamera(event, camera, callback)
                                } else {
                                    authDeny(callback, event)
                                }
                            }
                        } else {
                            // Cancel, and any other title, reports onCancel.
                            callback.onCancel()
                        }
                        handled = true
                    }

                    // Left empty, so closing the sheet without choosing leaves the callback
                    // uncalled.
                    override fun onSheetDismissed(
                        bottomSheet: BottomSheet,
                        tag: Any?,
                        dismissEvent: Int
                    ) {

                    }
                })
                .show()
        }
    }

    /**
     * Resolves each URL to a local path or a network URL, drops the ones that do not exist, and
     * opens the media viewer with all remaining items as images.
     */
    fun previewImage(param: JSONObject, callback: ICallback) {

        // current is compared with the raw URL strings, not with the resolved paths.
        val current = param.optString("current", "")
        val urls = param.optJSONArray("urls")
        if (null == urls || 0 == urls.length()) {
            FinAppTrace.w(
                "ImageModuleHandler",
                "urls is null"
            )
            callback.onFail()
            return
        }

        val showMenu = param.optBoolean("showmenu", true)

        var mIndex = 0
        val paths = ArrayList<String>(urls.length())
        for (i in 0 until urls.length()) {
            val uriString = urls.optString(i)
            if (TextUtils.isEmpty(uriString)) {
                continue
            }
            val path = when {
                uriString.startsWith("finfile://usr/") -> {
                    mApiListener.getAppConfig().getLocalFileAbsolutePath(mActivity, uriString)
                }
                uriString.startsWith("finfile://") -> {
                    mApiListener.getAppConfig().getFinFileAbsolutePath(mActivity, uriString)
                }
                Base64Utils.isBase64Image(uriString) -> {
                    val fileName = "tmp_" + Md5Utils.md5("previewImage_$uriString")
                    val pendingFile = mApiListener.getAppConfig().getMiniAppTempPendingFile(mActivity, fileName)
                    val data = Base64Utils.extractBase64Data(uriString)
                    val dstFile =
                        Base64Utils.base64ToFile(data, pendingFile.absolutePath)
                    dstFile?.absolutePath
                }
                StringUtils.isNetUrl(uriString) -> {
                    uriString
                }
                else -> {
                    val sourceFile = mApiListener.getAppConfig().getMiniAppSourcePendingFile(mActivity, uriString)
                    if (sourceFile.exists()) {
                        sourceFile.absolutePath
                    } else {
                        val file = File(uriString)
                        if (file.exists()) {
                            file.absolutePath
                        } else {
                            null
                        }
                    }
                }
            }
            // Network URLs pass without a check, while local results must exist. An item that
            // cannot be resolved or is missing is skipped with no error.
            if (path == null || !(StringUtils.isNetUrl(path) || File(path).exists())) {
                continue
            }
            // mIndex is the position in the kept list. With urls [a, b, c], b missing and current
            // c, paths is [a, c] and mIndex is 1. An unmatched current leaves mIndex at 0.
            if (uriString == current) {
                mIndex = paths.size
            }
            paths.add(path)
        }

        // Fails with an error object only when every URL was dropped.
        if (paths.isEmpty()) {
            callback.onFail(
                apiFail(
                    "previewImage",
                    "No medias, sources may not exist."
                )
            )
            return
        }

        val list = ArrayList<MediaViewerData>()
        paths.forEach {
            // 1: image
            list.add(MediaViewerData(1, it, showMenu))
        }
        MediaViewerActivity.start(
            mActivity,
            list,
            mIndex,
            null,
            mApiListener.getAppConfig().getMiniAppStorePath(mActivity)
        )
        // Success here means the viewer activity was started.
        callback.onSuccess(null)
    }

    /**
     * Resolves sources the same way previewImage does, but each source is an object with url, type
     * and poster, and video items are allowed.
     */
    fun previewMedia(param: JSONObject, callback: ICallback) {
        val sources = param.optJSONArray("sources") ?: run {
            callback.onFail()
            return
        }
        val length = sources.length()
        if (length < 1) {
            callback.onFail()
            return
        }

        val showMenu = param.optBoolean("showmenu", true)
        // current defaults to 0 and is passed through unchanged, so it indexes the list after
        // skipped sources have been removed.
        val currentPos = param.optInt("current")

        val list = ArrayList<MediaViewerData>(length)
        for (i in 0 until length) {
            // Entries that are not JSON objects are skipped.
            val item = sources[i] as? JSONObject ?: continue
            val url = item.optString("url")
            val mediaType = item.optString("type", "image")
            val poster = item.optString("poster")

            val path = when {
                url.startsWith("finfile://usr/") -> {
                    mApiListener.getAppConfig().getLocalFileAbsolutePath(mActivity, url)
                }
                url.startsWith("finfile://") -> {
                    mApiListener.getAppConfig().getFinFileAbsolutePath(mActivity, url)
                }
                Base64Utils.isBase64Image(url) -> {
                    val fileName = "tmp_" + Md5Utils.md5("previewMedia_$url")
                    val pendingFile = mApiListener.getAppConfig().getMiniAppTempPendingFile(mActivity, fileName)
                    val data = Base64Utils.extractBase64Data(url)
                    val dstFile =
                        Base64Utils.base64ToFile(data, pendingFile.absolutePath)
                    // A failed decode yields an empty path, which the existence check below then
                    // drops.
                    dstFile?.absolutePath ?: ""
                }
                StringUtils.isNetUrl(url) -> {
                    url
                }
                else -> {
                    val sourceFile = mApiListener.getAppConfig().getMiniAppSourcePendingFile(mActivity, url)
                    if (sourceFile.exists()) {
                        sourceFile.absolutePath
                    } else {
                        val file = File(url)
                        if (file.exists()) {
                            file.absolutePath
                        } else {
                            null
                        }
                    }
                }
            }

            if (path == null || !(StringUtils.isNetUrl(path) || File(path).exists())) {
                continue
            }

            // 1: image, 2: video
            val viewType = if (mediaType == "image") {
                1
            } else {
                2
            }
            // viewType is 2 for any type other than image, not only video; poster is an empty
            // string when absent.
            list.add(MediaViewerData(viewType, path, poster, showMenu))
        }

        if (list.isEmpty()) {
            callback.onFail(
                apiFail(
                    "previewMedia",
                    "No medias, sources may not exist."
                )
            )
            return
        }
        MediaViewerActivity.start(
            mActivity, list, currentPos, null,
            mApiListener.getAppConfig().getMiniAppStorePath(mActivity)
        )
        callback.onSuccess(null)
    }

    /**
     * Only sources whose extension maps to an image MIME type are accepted. For example, a.jpg
     * gives image/jpeg, while a.txt or a name with no extension fails at once.
     */
    fun compressImage(param: JSONObject, callback: ICallback) {
        val src = param.optString("src")
        if (src.isNullOrBlank()) {
            callback.onFail()
            return
        }
        val suffix = StringUtils.getFileExtension(src)
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(suffix)
        if (mime.isNullOrEmpty() || !mime.startsWith("image/")) {
            callback.onFail()
            return
        }

        val appConfig = mApiListener.getAppConfig()
        val absolutePath = when {
            src.startsWith("finfile://usr/") -> {
                appConfig.getUserDataFileAbsolutePath(mActivity, src)
            }
            src.startsWith("finfile://") -> {
                appConfig.getFinFileAbsolutePath(mActivity, src)
            }
            else -> {
                val sourcePath = appConfig.getMiniAppSourcePath(mActivity)
                // A leading slash is dropped, so /img/a.png becomes the source folder plus
                // img/a.png. isInsideFolder turns away any result that lands outside that folder,
                // such as one climbing out with .. segments.
                val path = "${sourcePath}${src.removePrefix("/")}"
                if (!FileUtil2.isInsideFolder(sourcePath, path)) {
                    val data = JSONObject()
                    data.put("errMsg", "compressImage:fail:file doesn't exist")
                    callback.onFail(data)
                    return
                }
                path
            }
        }
        if (!File(absolutePath).exists()) {
            val data = JSONObject()
            data.put("errMsg", "compressImage:fail:file doesn't exist")
            callback.onFail(data)
            return
        }
        // The output name hashes the resolved path and keeps the original suffix, so compressing
        // the same source again overwrites the previous result.
        val destFileName = "tmp_${Md5Utils.md5("compressImage_$absolutePath")}.$suffix"
        val tempFile = File(mApiListener.getAppConfig().getMiniAppTempPathWithUserId(mActivity), destFileName)
        // PNG sources go through a scale-based helper with argument 2 and ignore quality; every
        // other image type is written as JPEG at the given quality.
        if (suffix == "png" || suffix == "PNG") {
            FileUtil2.compressImageWithScale(
                absolutePath, tempFile.absolutePath, Bitmap.CompressFormat.PNG, 2
            )
        } else {
            // Without a quality the API compresses at its documented default, 80.
            val quality = param.optInt("quality", 80)
            FileUtil2.compressImage(
                absolutePath, tempFile.absolutePath, Bitmap.CompressFormat.JPEG, quality
            )
        }
        val res = JSONObject().put("tempFilePath", "finfile://" + destFileName)
        callback.onSuccess(res)
    }

    /**
     * Every check runs inside the permission-granted branch, so bad parameters are detected only
     * after storage permission is held.
     */
    fun saveImageToPhotosAlbum(event: String, param: JSONObject, callback: ICallback) {
        mActivity.checkPermissions(
            arrayOf(
                android.Manifest.permission.READ_EXTERNAL_STORAGE,
                android.Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            onGranted = {
                if (ParamUtils.isInvalid(param)) {
                    // ParamUtils decides validity, and each failing check reports a bare onFail
                    // with no message.
                    callback.onFail()
                    return@checkPermissions
                }
                val filePath = param.optString("filePath")
                if (filePath.isNullOrBlank()) {
                    callback.onFail()
                    return@checkPermissions
                }
                val file = mApiListener.getAppConfig().getLocalFile(mActivity, filePath)
                if (null == file || !file.exists()) {
                    callback.onFail()
                    return@checkPermissions
                }
                val uri = Uri.fromFile(file)
                val mime = FileUtil2.getMimeType(mActivity, uri)
                if (mime.isNullOrBlank() || !mime.startsWith("image/")) {
                    // The MIME type is detected from the file's URI rather than taken from the
                    // filePath text, and only image types go on to be saved.
                    callback.onFail()
                    return@checkPermissions
                }

                val dstDir = File(
                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                    "/Camera"
                )
                if (!dstDir.exists()) {
                    // The target is DCIM/Camera under public external storage, created when
                    // absent. The saved file is named by the current time in milliseconds plus the
                    // source suffix, for example 123456.jpg.
                    dstDir.mkdirs()
                }
                val destFileName =
                    "${System.currentTimeMillis()}${FileUtil2.getSuffix(filePath)}"
                val success = FileUtil2.saveFileToAlbum(mActivity, file, dstDir, destFileName, mime)
                if (success) {
                    // The result of saveFileToAlbum alone decides between success and failure.
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            },
            onDenied = {
                unauthorized(callback, event, it)
            },
            onDisallowByApplet = {
                disableAuthorized(callback, event)
            }
        )
    }

    fun readImageBase64(param: JSONObject, callback: ICallback) {
        val path = param.optString("path")
        if (path.isNullOrBlank()) {
            callback.onFail()
            return
        }
        val file = mApiListener.getAppConfig().getLocalFile(mActivity, path)
        if (!file.exists()) {
            // The error message includes the requested path.
            callback.onFail(JSONObject().put("errMsg", "图片不存在, path:$path"))
            return
        }
        val type = StringUtils.getFileExtension(path).orEmpty().takeIf { it.isNotBlank() } ?: "*"
        callback.onSuccess(JSONObject().put("localData", "data:image/$type;base64,${ArchiveFiles.encodeToBase64(file)}"))
    }

}
