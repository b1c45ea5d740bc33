package com.syvonix.lib.applet.media

import android.content.Context
import com.syvonix.lib.applet.model.CameraParams
import com.google.zxing.Result
import java.io.File

/**
 * A camera opened on a [CameraDevice].
 */
interface ICameraWrapper {

    /**
     * Holds the directories for output files.
     */
    class OutputDirs(val photoDir: File, val videoDir: File)

    /**
     * Callback used when this camera is ready.
     */
    fun interface CameraReadyListener {
        /**
         * Declared as a fun interface so a lambda can be passed.
         */
        fun onReady(wrapper: ICameraWrapper)
    }

    /**
     * Open a camera device.
     *
     * @param device The camera device on which the camera wrapper will be based.
     * @param listener Called when the camera is ready.
     */
    fun open(device: CameraDevice, dirs: OutputDirs, listener: CameraReadyListener)

    /**
     * Whether the camera is previewing.
     */
    fun isPreviewing(): Boolean
    /**
     * CameraManager compares this id to decide whether an open switches cameras and whether a
     * close applies.
     */
    val cameraId: Int

    /**
     * Start the camera preview.
     */
    fun start(context: Context, params: CameraParams, callback: (Boolean) -> Unit)

    /**
     * Close this camera.
     */
    fun close()

    /**
     * Whether the camera is ready.
     */
    fun isReady(): Boolean
    /**
     * The callback receives either the output path or the throwable that stopped recording.
     */
    fun record(path: String, callback: RecordErrorCallback)

    fun pauseRecord()

    /**
     * Finish the video recording.
     */
    fun stopRecord(callback: StopErrorCallback? = null)
    fun isRecording(): Boolean
    fun scanCode(callback: ScanCallback)
    fun setFrameCallback(callback: ByteFrameCallback)
    fun release()
    fun getPhotoPath(): String?
    fun getVideoPath(): String?

    /**
     * Set the output root directory.
     *
     * @param path The output root directory
     */
    fun setOutputPath(path: String)
    fun cancel()

    /**
     * Set camera flash mode.
     *
     * @param flashMode The flash mode.
     */
    fun setFlashMode(flashMode: String)

    /**
     * Set camera zoom.
     *
     * @param zoom The camera zoom
     */
    fun setZoom(zoom: Float)
    /**
     * CameraManager calls this on the current camera before stacking another over it. resumeCamera
     * restarts the preview.
     */
    fun stopPreview()

    /**
     * Resume the camera preview.
     *
     * @param callback Indicates the camera is resumed, receives true if succeeded.
     */
    fun resumeCamera(callback: ((Boolean) -> Unit)? = null)

    /**
     * Fun interfaces like this one and ByteFrameCallback can be passed as lambdas.
     */
    fun interface ScanCallback {
        fun onScanned(result: Result)
    }

    fun interface ByteFrameCallback {
        /**
         * Callback for an input frame.
         *
         * @param data The data of a frame.
         * @param width The width of image.
         * @param height The height of image.
         */
        fun onFrame(data: ByteArray, width: Int, height: Int)
    }

    interface RecordErrorCallback {
        fun onSuccess(path: String)
        fun onError(t: Throwable)
    }

    interface StopErrorCallback {
        fun onSuccess(path: String)
        fun onError(t: Throwable)
    }

    /**
     * A named companion with no members. It gives extension functions a receiver,
     * ICameraWrapper.Holder.
     */
    companion object Holder
}
