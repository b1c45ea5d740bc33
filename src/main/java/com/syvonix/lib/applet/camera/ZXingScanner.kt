/*
 * Scans camera preview frames for barcodes with ZXing, one frame at a time. requestFrame registers
 * a one-shot preview callback on the main thread. Each delivered NV21 frame goes as message 1 to a
 * handler on a background HandlerThread, which decodes it first rotated by the camera orientation
 * and then unrotated. A miss requests another frame. A hit reaches the ScanCallback and plays a
 * beep, and the next frame is requested only if the callback returned true. startScan sets the
 * callback and starts the thread; stopScan quits the thread and releases the beep player.
 */
package com.syvonix.lib.applet.camera

import android.content.Context
import android.media.MediaPlayer
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.Message
import com.syvonix.lib.applet.media.CameraDevice
import com.syvonix.uniplugins_mopsdk.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.Result
import com.google.zxing.common.HybridBinarizer

internal class ZXingScanner(
    context: Context,
    private val camera: CameraDevice,
    oneDimensional: Boolean,
    qrCode: Boolean
) {
    /**
     * Returning true requests the next frame and turns on suppression of repeated codes; returning
     * false ends scanning after this result.
     */
    interface ScanCallback {
        fun onScanResult(result: Result): Boolean
    }

    companion object {
        private val TAG = ZXingScanner::class.java.simpleName
    }

    private val mainHandler = Handler(Looper.getMainLooper())
    private val scanThread = HandlerThread("Scanning")
    /**
     * Created lazily so the Looper is read only when the first frame is posted, after startScan
     * has started scanThread.
     */
    private val scanHandler by lazy {
        Handler(scanThread.looper, object : Handler.Callback {
            override fun handleMessage(message: Message): Boolean {
                if (message.what == 1) {
                    val result = decodeFrame(message.obj as ByteArray)

                    // No code in this frame, so another frame is requested.
                    if (result == null) {
                        requestFrame()
                    } else if (continuous && lastResult != null && lastResult?.text == result.text) {
                        // Same code as the previous frame while scanning continuously: skip the callback
                        lastResult = result
                        requestFrame()
                    } else {
                        // After stopScan the callback is null, so a late result gives no beep and
                        // no further frame request.
                        callback?.apply {
                            val next = onScanResult(result)
                            startBeep()
                            if (next) {
                                requestFrame()
                            }
                            // Repeats are skipped only after the callback has asked to continue.
                            continuous = next
                        }
                    }
                    // Runs for misses too, so a null frame clears lastResult; the same code seen
                    // again after a miss is reported again.
                    lastResult = result
                }
                return true
            }
        })
    }

    private var lastResult: Result? = null
    private var continuous: Boolean = false
    private var callback: ScanCallback? = null

    private val frameCallback = object : CameraDevice.PreviewCallback {
        override fun onPreviewFrame(nv21Frame: ByteArray, frameSize: CameraDevice.Size) {
            // Frames delivered after stopScan are dropped.
            if (!scanning) return
            scanHandler.obtainMessage(1, nv21Frame).sendToTarget()
        }
    }

    private val reader = MultiFormatReader()

    private val beepPlayer: MediaPlayer = MediaPlayer.create(context, R.raw.beep)

    private var scanning = false


    /**
     * Limits decoding to the chosen formats: 1D symbologies, QR codes or both. It also asks ZXing
     * to try harder and to read text as UTF-8.
     */
    init {
        val formatList = ArrayList<BarcodeFormat>()
        if (oneDimensional) {
            formatList.addAll(
                listOf(
                    BarcodeFormat.UPC_A,
                    BarcodeFormat.UPC_E,
                    BarcodeFormat.EAN_13,
                    BarcodeFormat.EAN_8,
                    BarcodeFormat.RSS_14,
                    BarcodeFormat.RSS_EXPANDED,
                    BarcodeFormat.CODE_39,
                    BarcodeFormat.CODE_93,
                    BarcodeFormat.CODE_128,
                    BarcodeFormat.ITF,
                    BarcodeFormat.CODABAR
                )
            )
        }
        if (qrCode) {
            formatList.add(BarcodeFormat.QR_CODE)
        }
        reader.setHints(
            mapOf(
                DecodeHintType.POSSIBLE_FORMATS to formatList,
                DecodeHintType.TRY_HARDER to true,
                DecodeHintType.CHARACTER_SET to Charsets.UTF_8
            )
        )
    }

    /**
     * Posted to the main thread, and re-registered for every frame because the callback is
     * one-shot.
     */
    @Synchronized
    private fun requestFrame() {
        mainHandler.post {
            camera.setOneShotFrameCallback(frameCallback)
        }
    }

    private fun decodeFrame(frameData: ByteArray): Result? {
        return decodeWithRotation(frameData, camera.getPreviewSize())
    }

    /**
     * With orientation 90, the rotated image is tried first and then the raw one. Any other
     * orientation leaves the data unrotated, so both attempts decode the same image.
     */
    private fun decodeWithRotation(frameData: ByteArray, previewSize: CameraDevice.Size): Result? {
        val source = rotateLuminance(frameData, previewSize.width, previewSize.height, camera.getOrientationDegrees())
        var result = decodeBitmap(BinaryBitmap(HybridBinarizer(source)))
        if (result == null) {
            val origin = rotateLuminance(frameData, previewSize.width, previewSize.height, 0)
            result = decodeBitmap(BinaryBitmap(HybridBinarizer(origin)))
        }
        return result
    }

    /**
     * Any exception, such as ZXing finding no code, becomes null. reset runs after every attempt
     * so no state carries into the next decode.
     */
    private fun decodeBitmap(bitmap: BinaryBitmap): Result? {
        return try {
            reader.decodeWithState(bitmap)
        } catch (t: Throwable) {
            null
        } finally {
            reader.reset()
        }
    }

    /**
     * Only the luminance plane of width*height bytes is used, and only 90 degrees is rotated.
     * Pixel (x, y) moves to row x, column h-1-y of an h-wide image. For width 4 and height 2,
     * pixel (0, 0) lands at index 1. The final true mirrors the source horizontally.
     */
    private fun rotateLuminance(frameData: ByteArray, width: Int, height: Int, rotateDegrees: Int): PlanarYUVLuminanceSource {
        return if (rotateDegrees == 90) {
            val output = ByteArray(frameData.size)
            val w = width
            val h = height
            for (y in 0 until h) {
                for (x in 0 until w) {
                    output[x * h + h - y - 1] = frameData[x + y * w]
                }
            }
            PlanarYUVLuminanceSource(output, h, w, 0, 0, h, w, true)
        } else {
            PlanarYUVLuminanceSource(frameData, width, height, 0, 0, width, height, true)
        }
    }

    /**
     * Synchronized with the release block in stopScan, so the beep never starts on a released
     * player.
     */
    @Synchronized
    private fun startBeep() {
        if (!scanning) return
        beepPlayer.start()
    }

    /**
     * Calling it again while scanning does nothing.
     */
    fun startScan(callback: ScanCallback) {
        if (scanning) return

        this.callback = callback

        scanThread.start()
        beepPlayer.setVolume(0.1f, 0.1f)
        requestFrame()

        scanning = true
    }

    fun stopScan() {
        if (!scanning) return

        lastResult = null
        callback = null

        // Messages already due are still handled; their null callback stops further work.
        scanThread.quitSafely()

        synchronized(this) {
            beepPlayer.stop()
            beepPlayer.release()

            scanning = false
        }
    }
}
