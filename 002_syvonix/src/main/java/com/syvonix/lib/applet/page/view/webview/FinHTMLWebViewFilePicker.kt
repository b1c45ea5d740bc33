/*
 * Connects a WebView's file-input requests to Android's document picker and camera. Both entry
 * points store the pending WebView callback first. onFileChooser then uses the accept types and
 * capture flag to choose one of four routes: launch the picker, launch a photo capture, launch a
 * video capture, or show a bottom sheet that offers these. The host activity must forward its
 * results to onActivityResult, which resolves the stored callback. Permission denial, launch
 * errors, the sheet's cancel or dismissal, and a cancelled result all go through
 * cancelFilePathCallback.
 */
package com.syvonix.lib.applet.page.view.webview

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.MediaStore
import android.view.MenuItem
import android.webkit.ValueCallback
import android.webkit.WebChromeClient.FileChooserParams
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.ThemeUtil
import com.syvonix.uniplugins_mopsdk.R

/**
 * 文件选择器，包括本地文件选择、拍照、拍视频
 */
internal class FinHTMLWebViewFilePicker(private val activity: Activity) {
    companion object {
        /**
         * onActivityResult dispatches on these codes. A RESULT_OK with any other code leaves the
         * pending callback untouched.
         */
        private const val REQ_CODE_FILE_CHOOSER = 1
        private const val REQ_CODE_TAKE_PHOTO = 2
        private const val REQ_CODE_TAKE_VIDEO = 3
    }

    /**
     * Callback for the legacy openFileChooser path. It receives a single Uri or null.
     */
    private var valueCallback: ValueCallback<Uri>? = null
    /**
     * Array callback from onShowFileChooser. The result handlers check it before valueCallback, so
     * it wins when both are set.
     */
    private var valueCallbackAboveL: ValueCallback<Array<Uri>>? = null
    /**
     * Output Uri handed to the camera before launch. It is read back on result because the capture
     * result intent is never parsed.
     */
    private var cameraImageFileUri: Uri? = null
    private var cameraVideoFileUri: Uri? = null

    private fun onFileChooser(acceptTypes: List<String>?, allowMultiple: Boolean, isCaptureEnabled: Boolean) {
        var hasImage = false
        var hasVideo = false
        //简化这里只判断image/video，其他类型直接打开文件选择器，不细分
        acceptTypes?.forEach {
            // Null entries match neither prefix and are ignored.
            if (it?.startsWith("image/") == true) {
                hasImage = true
            } else if (it?.startsWith("video/") == true) {
                hasVideo = true
            }
        }

        val albumMSG = activity.getString(R.string.fin_applet_album)
        val photoMSG = activity.getString(R.string.fin_applet_take_photo)
        val videoMSG = activity.getString(R.string.fin_applet_take_video)
        // With both kinds accepted, capture still needs the sheet so the user can choose photo or
        // video. A single kind with capture launches the camera directly.
        if (hasImage && hasVideo) {
            //接收图片和视频
            if (isCaptureEnabled) {
                //拍照/拍视频
                showBottomSheet(
                    listOf(
                        photoMSG to { takePhoto() },
                        videoMSG to { takeVideo() }
                    )
                )
            } else {
                //相册/拍照/拍视频
                showBottomSheet(
                    listOf(
                        albumMSG to { chooseFile(arrayOf("image/*", "video/*"), allowMultiple) },
                        photoMSG to { takePhoto() },
                        videoMSG to { takeVideo() }
                    )
                )
            }
        } else if (hasImage) {
            //接收图片
            if (isCaptureEnabled) {
                // 拍照
                takePhoto()
            } else {
                //相册/拍照
                showBottomSheet(
                    listOf(
                        albumMSG to { chooseFile(arrayOf("image/*"), allowMultiple) },
                        photoMSG to { takePhoto() }
                    )
                )
            }
        } else if (hasVideo) {
            //接收视频
            if (isCaptureEnabled) {
                // 拍视频
                takeVideo()
            } else {
                //相册/拍视频
                showBottomSheet(
                    listOf(
                        albumMSG to { chooseFile(arrayOf("video/*"), allowMultiple) },
                        videoMSG to { takeVideo() }
                    )
                )
            }
        } else {
            //接收文件，直接打开文件选择器
            chooseFile(arrayOf("*/*"), allowMultiple)
        }
    }

    /**
     * Each action's menu id is its list index, and Cancel is appended with id items.size. For
     * example, two actions produce ids 0, 1 and Cancel at 2.
     */
    private fun showBottomSheet(items: List<Pair<String, () -> Unit>>) {
        val menuItems = items.mapIndexed { i, v -> BottomSheetMenuItem(activity, i, v.first, null) }.toMutableList()
        val cancelMSG = activity.getString(R.string.fin_applet_cancel)
        menuItems.add(BottomSheetMenuItem(activity, items.size, cancelMSG, null))
        val uiConfig = FinAppDataSource.getFinAppConfig().uiConfig
        val isDarkMode = ThemeUtil.getSystemThemeMode(activity) == "dark"
        // The dark sheet is used only when a uiConfig exists, auto-adapt is on, and the system
        // theme reports "dark".
        val themeId = if (uiConfig != null && uiConfig.isAutoAdaptDarkMode() && isDarkMode)
            R.style.FinAppletTheme_BottomSheet_Dark
        else
            R.style.FinAppletTheme_BottomSheet
        BottomSheet.Builder(activity, themeId).setMenuItems(menuItems)
            .setListener(object : BottomSheetListener {
                // Tracks state per sheet. Dismissal follows every selection, so this stops a
                // dismiss from cancelling the callback that the chosen action is about to fulfil.
                private var isItemSelected = false

                override fun onSheetShown(bottomSheet: BottomSheet, o: Any?) {
                }

                override fun onSheetItemSelected(bottomSheet: BottomSheet, menuItem: MenuItem, data: Any?) {
                    // Cancel is recognised by its title text, so the action labels must differ
                    // from it. A repeated cancel on dismiss is harmless because the callbacks are
                    // already cleared.
                    if (menuItem.title.toString() == cancelMSG) {
                        cancelFilePathCallback()
                    } else {
                        // The lookup relies on itemId being the list index assigned in mapIndexed.
                        items[menuItem.itemId].second()
                        isItemSelected = true
                    }
                }

                override fun onSheetDismissed(bottomSheet: BottomSheet, o: Any?, position: Int) {
                    if (!isItemSelected) {
                        cancelFilePathCallback()
                    }
                }
            }).show()
    }

    private fun chooseFile(mimeTypes: Array<String>, allowMultiple: Boolean) {
        // The first lambda runs once permissions are granted. A denial, whether one-time or
        // permanent, resolves the page's callback with null.
        activity.checkPermissions(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            {
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                when {
                    mimeTypes.size > 1 -> {
                        intent.type = "*/*"
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                    }
                    mimeTypes.isNotEmpty() -> {
                        intent.type = mimeTypes.first()
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                    }
                    else -> {
                        // An empty array falls back to accepting anything.
                        intent.type = "*/*"
                        intent.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("*/*"))
                    }
                }
                // When true, a multi-selection comes back in clipData, which
                // handleFileChooserResult reads first.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
                // Launching throws when no app handles the intent. The catch resolves the callback
                // so the page is not left waiting.
                try {
                    activity.startActivityForResult(intent, REQ_CODE_FILE_CHOOSER)
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    cancelFilePathCallback()
                }
            },
            deniedCallback = {
                cancelFilePathCallback()
            },
            alwaysDeniedCallback = {
                cancelFilePathCallback()
            }
        )
    }

    private fun takePhoto() {
        activity.checkPermissions(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            {
                // The Uri is created according to API level. Q and above uses
                // FileUtil2.createImageUri. N and above wraps a created file through
                // getFileProviderUri. Older versions use a raw file Uri. The name is the current
                // millisecond time plus .jpg, and each call overwrites the previous Uri.
                cameraImageFileUri = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                        FileUtil2.createImageUri(activity, "${System.currentTimeMillis()}.jpg", "image/jpg")
                    }
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                        val file = FileUtil2.createCameraFile("${System.currentTimeMillis()}.jpg")
                        FileUtil2.getFileProviderUri(activity, file)
                    }
                    else -> {
                        Uri.fromFile(FileUtil2.createCameraFile("${System.currentTimeMillis()}.jpg"))
                    }
                }
                // EXTRA_OUTPUT makes the camera write to cameraImageFileUri. That stored Uri, not
                // the returned intent, is what gets delivered.
                val intent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraImageFileUri)
                try {
                    activity.startActivityForResult(intent, REQ_CODE_TAKE_PHOTO)
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    cancelFilePathCallback()
                }
            },
            deniedCallback = {
                cancelFilePathCallback()
            },
            alwaysDeniedCallback = {
                cancelFilePathCallback()
            }
        )
    }

    private fun takeVideo() {
        activity.checkPermissions(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            {
                // Uses the same per-API-level scheme as takePhoto, producing an .mp4 Uri in
                // cameraVideoFileUri.
                cameraVideoFileUri = when {
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q -> {
                        FileUtil2.createVideoUri(activity, "${System.currentTimeMillis()}.mp4", "video/mp4")
                    }
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.N -> {
                        val file = FileUtil2.createCameraFile("${System.currentTimeMillis()}.mp4")
                        FileUtil2.getFileProviderUri(activity, file)
                    }
                    else -> {
                        Uri.fromFile(FileUtil2.createCameraFile("${System.currentTimeMillis()}.mp4"))
                    }
                }
                // The video capture writes to cameraVideoFileUri, which handleCameraResult later
                // delivers unchanged.
                val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraVideoFileUri)
                try {
                    activity.startActivityForResult(intent, REQ_CODE_TAKE_VIDEO)
                } catch (throwable: Throwable) {
                    throwable.printStackTrace()
                    cancelFilePathCallback()
                }
            },
            deniedCallback = {
                cancelFilePathCallback()
            },
            alwaysDeniedCallback = {
                cancelFilePathCallback()
            }
        )
    }

    private fun handleFileChooserResult(resultCode: Int, data: Intent?) {
        // This single Uri is used only for the legacy callback. It is null unless the result is OK
        // and data is present.
        val uri = if (data == null || resultCode != Activity.RESULT_OK)
            null
        else
            data.data
        // Array path: when data is null it cancels. Otherwise clipData is preferred, and the
        // single dataString is the fallback. Two picked files give clipData.itemCount 2 and an
        // array of 2. If neither is present, null is delivered.
        if (valueCallbackAboveL != null) {
            data?.let {
                var uris: Array<Uri>? = null
                val dataString = it.dataString
                val clipData = it.clipData
                if (clipData != null) {
                    uris = Array(clipData.itemCount) { i ->
                        val item = clipData.getItemAt(i)
                        item.uri
                    }
                }
                // dataString is used only when there is no clipData list.
                if (dataString != null && uris == null) {
                    uris = arrayOf(Uri.parse(dataString))
                }
                valueCallbackAboveL?.onReceiveValue(uris)
                valueCallbackAboveL = null
            } ?: cancelFilePathCallback()
        } else {
            // The legacy callback receives data.data, or null when the result was not OK.
            if (valueCallback != null) {
                valueCallback?.onReceiveValue(uri)
                valueCallback = null
            }
        }
    }

    /**
     * Delivers the Uri that was created before the camera launched, as a one-element array or as a
     * single value. With a null uri, neither callback is invoked or cleared.
     */
    private fun handleCameraResult(uri: Uri?) {
        if (uri != null) {
            if (valueCallbackAboveL != null) {
                //选择一张照片
                valueCallbackAboveL?.onReceiveValue(arrayOf(uri))
                valueCallbackAboveL = null
            } else {
                if (valueCallback != null) {
                    valueCallback?.onReceiveValue(uri)
                    valueCallback = null
                }
            }
        }
    }

    /**
     * Resolves both callbacks with null and clears them. Later calls do nothing because the fields
     * are null.
     */
    private fun cancelFilePathCallback() {
        valueCallback?.onReceiveValue(null)
        valueCallback = null
        valueCallbackAboveL?.onReceiveValue(null)
        valueCallbackAboveL = null
    }

    //兼容用法
    fun openFileChooser(valueCallback: ValueCallback<Uri>, acceptType: String, capture: String) {
        this.valueCallback = valueCallback
        val isCaptureEnabled = capture == "camera"
        onFileChooser(listOf(acceptType), false, isCaptureEnabled)
    }


    /**
     * Returning true tells the WebView that this class handles the chooser, and the stored
     * callback is resolved later through onActivityResult or a cancel path.
     */
    fun onShowFileChooser(filePathCallback: ValueCallback<Array<Uri>>?, fileChooserParams: FileChooserParams): Boolean {
        valueCallbackAboveL = filePathCallback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            val listType = fileChooserParams.acceptTypes?.toList()
            val isMultiple = fileChooserParams.mode == FileChooserParams.MODE_OPEN_MULTIPLE
            onFileChooser(listType, isMultiple, fileChooserParams.isCaptureEnabled)
        } else {
            onFileChooser(null, false, false)
        }
        return true
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Results that arrive with no pending callback are ignored.
        if (valueCallback == null && valueCallbackAboveL == null) {
            return
        }
        // A cancelled result resolves with null, whatever the request code, before any handler is
        // chosen.
        if (resultCode == Activity.RESULT_CANCELED) {
            cancelFilePathCallback()
            return
        }
        when (requestCode) {
            REQ_CODE_FILE_CHOOSER -> {
                handleFileChooserResult(resultCode, data)
            }
            REQ_CODE_TAKE_PHOTO -> {
                // The photo and video cases deliver the Uri created before launch, regardless of
                // what data the result intent carries.
                handleCameraResult(cameraImageFileUri)
            }
            REQ_CODE_TAKE_VIDEO -> {
                handleCameraResult(cameraVideoFileUri)
            }
        }
    }

}
