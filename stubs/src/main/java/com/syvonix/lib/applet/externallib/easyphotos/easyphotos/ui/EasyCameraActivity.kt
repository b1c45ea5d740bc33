/*
 * Stand-in for the photo picker library's camera screen (no usable artifact is served by Maven
 * Central). It hands the capture to the system camera, as set by CaptureOptions.prepare, and
 * returns the stored file's path in "extraResultCaptureImagePath" or
 * "extraResultCaptureVideoPath".
 */
package com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import com.syvonix.lib.applet.modules.provider.FinAppletFileProvider
import com.syvonix.lib.applet.thirdparty.capture.camera.options.CaptureOptions
import java.io.File

class EasyCameraActivity : Activity() {

    private var output: File? = null
    private var isVideo = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (savedInstanceState != null) {
            output = savedInstanceState.getString(KEY_OUTPUT)?.let { File(it) }
            isVideo = savedInstanceState.getBoolean(KEY_VIDEO)
            return
        }
        val options = CaptureOptions.current
        isVideo = options.captureType == "VIDEO"
        val dir = File(options.storedDirPath ?: cacheDir.absolutePath)
        dir.mkdirs()
        val file = File(dir, "capture_${System.currentTimeMillis()}" + if (isVideo) ".mp4" else ".jpg")
        output = file
        val uri: Uri = FinAppletFileProvider.getFileUri(this, file)
        val intent = Intent(if (isVideo) MediaStore.ACTION_VIDEO_CAPTURE else MediaStore.ACTION_IMAGE_CAPTURE)
            .putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        if (isVideo && options.maxDuration > 0) {
            intent.putExtra(MediaStore.EXTRA_DURATION_LIMIT, (options.maxDuration + 999) / 1000)
        }
        if (options.useFrontCamera) {
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1)
        }
        try {
            startActivityForResult(intent, REQUEST_CAPTURE)
        } catch (e: Exception) {
            setResult(RESULT_CANCELED)
            finish()
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(KEY_OUTPUT, output?.absolutePath)
        outState.putBoolean(KEY_VIDEO, isVideo)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != REQUEST_CAPTURE) return
        val file = output
        if (resultCode == RESULT_OK && file != null && file.length() > 0) {
            val key = if (isVideo) "extraResultCaptureVideoPath" else "extraResultCaptureImagePath"
            setResult(RESULT_OK, Intent().putExtra(key, file.absolutePath))
        } else {
            setResult(RESULT_CANCELED)
        }
        finish()
    }

    companion object {
        private const val REQUEST_CAPTURE = 0x3C1
        private const val KEY_OUTPUT = "output"
        private const val KEY_VIDEO = "video"
    }
}
