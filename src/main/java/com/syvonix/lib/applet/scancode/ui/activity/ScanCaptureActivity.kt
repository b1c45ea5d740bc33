package com.syvonix.lib.applet.scancode.ui.activity

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.view.SurfaceHolder
import android.view.SurfaceView
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

/**
 * The scanCode screen: shows the back camera's preview and decodes its frames with zxing until a
 * code is found. The result goes back with the extras "result" (the text) and "scanType" (the
 * barcode format); leaving the screen without a code cancels.
 */
@Suppress("DEPRECATION")
class ScanCaptureActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {

    private var camera: Camera? = null

    private val reader = MultiFormatReader().apply {
        setHints(mapOf(DecodeHintType.TRY_HARDER to true, DecodeHintType.CHARACTER_SET to "UTF-8"))
    }

    private val decodeThread = HandlerThread("ScanDecode")

    private lateinit var decodeHandler: Handler

    // One frame is decoded at a time; frames arriving meanwhile are skipped.
    @Volatile
    private var decoding = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val surfaceView = SurfaceView(this)
        setContentView(surfaceView)
        surfaceView.holder.addCallback(this)
        decodeThread.start()
        decodeHandler = Handler(decodeThread.looper)
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        try {
            val opened = Camera.open() ?: run {
                finish()
                return
            }
            camera = opened
            // The screen is portrait, the back sensor landscape.
            opened.setDisplayOrientation(90)
            opened.setPreviewDisplay(holder)
            opened.setPreviewCallback(this)
            opened.startPreview()
        } catch (e: Exception) {
            e.printStackTrace()
            releaseCamera()
            finish()
        }
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
    }

    override fun surfaceDestroyed(holder: SurfaceHolder) {
        releaseCamera()
    }

    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        if (data == null || camera == null || decoding) {
            return
        }
        decoding = true
        val size = camera.parameters.previewSize
        val width = size.width
        val height = size.height
        decodeHandler.post {
            val result = decode(data, width, height) ?: decode(rotate(data, width, height), height, width)
            runOnUiThread {
                if (result != null) {
                    deliver(result)
                } else {
                    decoding = false
                }
            }
        }
    }

    private fun decode(data: ByteArray, width: Int, height: Int): Result? {
        val source = PlanarYUVLuminanceSource(data, width, height, 0, 0, width, height, false)
        return try {
            reader.decodeWithState(BinaryBitmap(HybridBinarizer(source)))
        } catch (e: Exception) {
            null
        } finally {
            reader.reset()
        }
    }

    /**
     * The luminance plane turned a quarter clockwise, so a code held upright in the portrait
     * preview is decoded as well.
     */
    private fun rotate(data: ByteArray, width: Int, height: Int): ByteArray {
        val rotated = ByteArray(width * height)
        for (y in 0 until height) {
            for (x in 0 until width) {
                rotated[x * height + height - y - 1] = data[x + y * width]
            }
        }
        return rotated
    }

    private fun deliver(result: Result) {
        setResult(
            RESULT_OK,
            Intent()
                .putExtra("result", result.text)
                .putExtra("scanType", result.barcodeFormat.name)
        )
        finish()
    }

    private fun releaseCamera() {
        camera?.let {
            it.setPreviewCallback(null)
            it.stopPreview()
            it.release()
        }
        camera = null
    }

    override fun onDestroy() {
        releaseCamera()
        decodeThread.quit()
        super.onDestroy()
    }
}
