/*
 * Lets a WebView page upload files through either the single-Uri callback passed to
 * openFileChooser or the array callback passed to onShowFileChooser. The callback is kept in a
 * field, then onFileChooser uses the accepted MIME types and the capture flag to open a document
 * picker, start the camera for a photo or video, or show a bottom sheet offering those choices.
 * Each launch first asks for permissions and then starts an activity for result with its own
 * request code. The host activity must forward its onActivityResult here, which routes the result
 * by request code to whichever callback is set and then clears it. A denial, launch failure,
 * cancelled result or sheet closed without a choice goes to cancelFilePathCallback, which answers
 * the page with null.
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
import android.webkit.WebChromeClient
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheetListener
import com.syvonix.lib.applet.externallib.bottomsheet.menu.BottomSheetMenuItem
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.utils.FileUtil2
import com.syvonix.lib.applet.utils.StorageUtil
import com.syvonix.lib.applet.utils.ThemeUtil
import java.io.File

/**
 * The activity reads strings, checks permissions and starts the picker and camera, so it must be
 * the activity whose onActivityResult calls back into this object.
 */
class FinHTMLWebViewFilePicker(private val activity: Activity) {

    companion object {

        /**
         * The three request codes are distinct so onActivityResult can tell which launch a result
         * belongs to; any other code is ignored there.
         */
        private const val REQ_CODE_FILE_CHOOSER = 0x01

        private const val REQ_CODE_TAKE_PHOTO = 0x02

        private const val REQ_CODE_TAKE_VIDEO = 0x03

    }

    /**
     * Set by openFileChooser and reset to null once it has been answered or cancelled.
     */
    private var valueCallback: ValueCallback<Uri>? = null // 进行上传操作的 callback 对象

    /**
     * Set by onShowFileChooser; when both callbacks are set, the result handlers deliver here
     * first, while cancelFilePathCallback answers both.
     */
    private var valueCallbackAboveL: ValueCallback<Array<Uri>>? = null

    /**
     * This is the output location handed to the camera app, so a successful photo is reported as
     * this Uri rather than read from the result Intent.
     */
    private var cameraImageFileUri: Uri? = null

    private var cameraVideoFileUri: Uri? = null

    private fun onFileChooser(
        acceptTypes: List<String?>?,
        allowMultiple: Boolean,
        isCaptureEnabled: Boolean
    ) {
        var isImage = false
        var isVideo = false
        // Safe calls skip a null list and null entries, so neither flag is set.
        acceptTypes?.forEach {
            if (it?.startsWith("image/") == true) {
                isImage = true
            } else if (it?.startsWith("video/") == true) {
                isVideo = true
            }
        }
        val albumStr = activity.getString(R.string.fin_applet_album)
        val takePhotoStr = activity.getString(R.string.fin_applet_take_photo)
        val takeVideoStr = activity.getString(R.string.fin_applet_take_video)
        when {
            isImage && isVideo -> {
                if (isCaptureEnabled) {
                    showBottomSheet(
                        listOf(
                            takePhotoStr to ::takePhoto,
                            takeVideoStr to ::takeVideo
                        )
                    )
                } else {
                    showBottomSheet(
                        listOf(
                            albumStr to {
                                chooseFile(arrayOf("image/*", "video/*"), allowMultiple)
                            },
                            takePhotoStr to ::takePhoto,
                            takeVideoStr to ::takeVideo
                        )
                    )
                }
            }
            isImage -> {
                if (isCaptureEnabled) {
                    takePhoto()
                } else {
                    showBottomSheet(
                        listOf(
                            albumStr to { chooseFile(arrayOf("image/*"), allowMultiple) },
                            takePhotoStr to ::takePhoto
                        )
                    )
                }
            }
            isVideo -> {
                if (isCaptureEnabled) {
                    takeVideo()
                } else {
                    showBottomSheet(
                        listOf(
                            albumStr to { chooseFile(arrayOf("video/*"), allowMultiple) },
                            takeVideoStr to ::takeVideo
                        )
                    )
                }
            }
            else -> chooseFile(arrayOf("*/*"), allowMultiple)
        }
    }

    /**
     * Each menu item's id is its index in items, so a selection maps back to items[itemId]. The
     * added cancel entry gets id items.size (2 for a two-entry list) and is recognised by its
     * title instead.
     */
    private fun showBottomSheet(items: List<Pair<String, () -> Unit>>) {
        val menuItems = items.mapIndexed { i, e ->
            BottomSheetMenuItem(activity, i, e.first, null)
        }.toMutableList()
        val cancelStr = activity.getString(R.string.fin_applet_cancel)
        menuItems.add(BottomSheetMenuItem(activity, items.size, cancelStr, null))
        // Inside FinAppHomeActivity the config comes from AppletHolder; elsewhere it comes from
        // FinAppClient and may be null, which leaves the light style.
        val uiConfig = if (activity is FinAppHomeActivity) {
            AppletHolder.getFinAppConfig().uiConfig
        } else {
            FinAppClient.finAppConfig?.uiConfig
        }
        val isDarkMode = ThemeUtil.getSystemThemeMode(activity) == "dark"
        // The dark sheet is used only when the config opts in and the system theme reports "dark".
        val isAdaptToDarkMode = uiConfig?.isAutoAdaptDarkMode == true && isDarkMode
        val bottomSheetStyleId = if (isAdaptToDarkMode) {
            R.style.FinAppletTheme_BottomSheet_Dark
        } else {
            R.style.FinAppletTheme_BottomSheet
        }
        BottomSheet.Builder(activity, bottomSheetStyleId)
            .setMenuItems(menuItems)
            .setListener(object : BottomSheetListener {

                // Set after the first choice so that later taps are ignored and closing the sheet
                // does not cancel the callback the launched activity still needs.
                private var hasPicked = false

                override fun onSheetShown(bottomSheet: BottomSheet, tag: Any?) {
                    // do nothing
                }

                override fun onSheetItemSelected(
                    bottomSheet: BottomSheet,
                    menuItem: MenuItem,
                    tag: Any?
                ) {
                    if (menuItem.title.toString() == cancelStr) {
                        cancelFilePathCallback()
                    } else {
                        if (hasPicked) return
                        items[menuItem.itemId].second.invoke()
                        hasPicked = true
                    }
                }

                override fun onSheetDismissed(
                    bottomSheet: BottomSheet,
                    tag: Any?,
                    dismissEvent: Int
                ) {
                    // Closing the sheet without a choice answers the page with null so its
                    // callback is not left pending.
                    if (!hasPicked) cancelFilePathCallback()
                }

            })
            .show()
    }

    private fun chooseFile(mimes: Array<String>, allowMultiple: Boolean) {
        val activity = activity
        activity.checkPermissions(
            arrayOf(
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            {
                val i = Intent(Intent.ACTION_GET_CONTENT)
                when {
                    mimes.size > 1 -> {
                        i.type = "*/*"
                        i.putExtra(Intent.EXTRA_MIME_TYPES, mimes)
                    }
                    mimes.isNotEmpty() -> {
                        i.type = mimes.first()
                        i.putExtra(Intent.EXTRA_MIME_TYPES, mimes)
                    }
                    else -> {
                        i.type = "*/*"
                        i.putExtra(Intent.EXTRA_MIME_TYPES, arrayOf("*/*"))
                    }
                }

                i.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowMultiple)
                // If no app can handle the intent, startActivityForResult throws; cancelling then
                // answers the page instead of leaving it waiting.
                try {
                    activity.startActivityForResult(i, REQ_CODE_FILE_CHOOSER)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    cancelFilePathCallback()
                }
            }, onDenied = {
                cancelFilePathCallback()
            }, onCancelled = {
                cancelFilePathCallback()
            })
    }

    private fun takePhoto() {
        val activity = activity
        activity.checkPermissions(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ), {
                val file = getTempFile(".jpg")
                cameraImageFileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileUtil2.getUriForFile(this.activity, file)
                } else {
                    Uri.fromFile(file)
                }
                val i = Intent(MediaStore.ACTION_IMAGE_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraImageFileUri)
                try {
                    activity.startActivityForResult(i, REQ_CODE_TAKE_PHOTO)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    cancelFilePathCallback()
                }
            }, onDenied = {
                cancelFilePathCallback()
            }, onCancelled = {
                cancelFilePathCallback()
            })
    }

    /**
     * Same as takePhoto but with a .mp4 file and the video capture action, and the Uri is stored
     * in cameraVideoFileUri for REQ_CODE_TAKE_VIDEO.
     */
    private fun takeVideo() {
        val activity = activity
        activity.checkPermissions(
            arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ),
            {
                val file = getTempFile(".mp4")
                cameraVideoFileUri = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    FileUtil2.getUriForFile(this.activity, file)
                } else {
                    Uri.fromFile(file)
                }
                val i = Intent(MediaStore.ACTION_VIDEO_CAPTURE)
                    .putExtra(MediaStore.EXTRA_OUTPUT, cameraVideoFileUri)
                try {
                    activity.startActivityForResult(i, REQ_CODE_TAKE_VIDEO)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    cancelFilePathCallback()
                }
            }, onDenied = {
                cancelFilePathCallback()
            }, onCancelled = {
                cancelFilePathCallback()
            }
        )
    }

    /**
     * Names the file tmp_<current millis><suffix>, e.g. tmp_<millis>.jpg. Inside
     * FinAppHomeActivity it goes in the applet's pending temp area from mAppConfig; otherwise it
     * goes in StorageUtil's temp directory.
     */
    private fun getTempFile(suffix: String): File {
        val fileName = "tmp_${System.currentTimeMillis()}${suffix}"
        return if (activity is FinAppHomeActivity) {
            activity.mAppConfig.getMiniAppTempPendingFile(activity, fileName)
        } else {
            File(StorageUtil.getTempDir(activity), fileName)
        }
    }

    /**
     * The single-Uri callback gets data.data only for RESULT_OK with a non-null Intent, otherwise
     * null.
     */
    private fun handleFileChooserResult(resultCode: Int, data: Intent?) {
        val result = if (data == null || resultCode != Activity.RESULT_OK) null
        else data.data

        if (valueCallbackAboveL != null) {
            // A missing Intent cancels both callbacks and stops here.
            data ?: return cancelFilePathCallback()
            var results: Array<Uri>? = null
            val dataString = data.dataString
            val clipData = data.clipData

            if (clipData != null) {
                // A multiple selection arrives as clipData; its item Uris are copied in order, so
                // three picked files give a three-element array.
                results = Array(clipData.itemCount) { i ->
                    val item = clipData.getItemAt(i)
                    item.uri
                }
            }

            // The single data URI is used only when there is no clip-data list.
            if (dataString != null && results == null)
                results = arrayOf(Uri.parse(dataString))

            // If the Intent has neither clipData nor a data string, the page receives null.
            valueCallbackAboveL?.onReceiveValue(results)
            valueCallbackAboveL = null
        } else {
            valueCallback?.apply {
                onReceiveValue(result)
                valueCallback = null
            }
        }
    }

    /**
     * The stored capture Uri goes into a one-element array for the array callback, or is passed as
     * is to the single-Uri callback.
     */
    private fun handleCameraResult(result: Uri?) {
        if (result != null) {
            if (valueCallbackAboveL != null) {
                valueCallbackAboveL!!.onReceiveValue(arrayOf(result))
                valueCallbackAboveL = null
            } else {
                valueCallback?.apply {
                    onReceiveValue(result)
                    valueCallback = null
                }
            }
        }
    }

    /**
     * Both callbacks get null and are cleared, so a second call does nothing because both fields
     * are already null.
     */
    private fun cancelFilePathCallback() {
        valueCallback?.onReceiveValue(null)
        valueCallback = null

        valueCallbackAboveL?.onReceiveValue(null)
        valueCallbackAboveL = null
    }

    /**
     * This entry takes a single accept-type string, never allows multiple selection, and enables
     * capture only when capture is exactly "camera".
     */
    fun openFileChooser(
        valueCallback: ValueCallback<Uri>,
        acceptType: String,
        capture: String
    ) {
        this.valueCallback = valueCallback
        onFileChooser(
            listOf(acceptType),
            false,
            capture == "camera"
        )
    }

    /**
     * 上传文件的回调方法
     */
    fun onShowFileChooser(
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: WebChromeClient.FileChooserParams
    ): Boolean {
        // Stored before dispatch because the chosen files come back later through
        // onActivityResult.
        valueCallbackAboveL = filePathCallback
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            onFileChooser(
                fileChooserParams.acceptTypes?.toList(),
                fileChooserParams.mode == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE,
                fileChooserParams.isCaptureEnabled
            )
        } else {
            onFileChooser(
                null,
                false,
                false
            )
        }
        return true // 返回true表明处理文件选择事件
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // With no pending callback the result is dropped, for example a result from another
        // request of the same activity.
        if (valueCallback == null && valueCallbackAboveL == null) return

        // RESULT_CANCELED cancels for every request code before routing, so the handlers below
        // never see it.
        if (resultCode == Activity.RESULT_CANCELED) {
            cancelFilePathCallback()
            return
        }

        when (requestCode) {
            REQ_CODE_FILE_CHOOSER -> handleFileChooserResult(resultCode, data)
            REQ_CODE_TAKE_PHOTO -> handleCameraResult(cameraImageFileUri)
            REQ_CODE_TAKE_VIDEO -> handleCameraResult(cameraVideoFileUri)
        }
    }

}
