/*
 * Describes a camera wrapper built on a CameraDevice that offers photos, video recording, raw
 * frame data and code scanning. prepare supplies the device, the output directories and a listener
 * that receives the ready wrapper. CameraManager relies on cameraId, hasDevice, pauseCamera,
 * resumeCamera and close to stack wrappers and switch between them.
 */
package com.syvonix.lib.applet.media

import android.content.Context
import com.syvonix.lib.applet.model.CameraParams
import com.google.zxing.Result
import java.io.File

interface ICameraWrapper {

    fun open(context: Context, cameraParams: CameraParams, callback: (Boolean) -> Unit)

    fun isScanCodeMode(): Boolean

    fun switchCamera()

    fun startRecording()

    fun clearFrameDataCallback()

    /**
     * CameraManager resumes the wrapper below a closed one without passing a callback.
     */
    fun resumeCamera(callback: ((Boolean) -> Unit)? = null)

    /**
     * CameraManager.closeCamera refuses to close a wrapper while this returns false.
     */
    fun hasDevice(): Boolean

    fun setFrameSize(frameSize: String)

    fun takePhoto(mode: String, callback: TakePhotoCallback)

    fun setFrameDataCallback(callback: FrameDataCallback)

    fun prepare(
        device: CameraDevice,
        dirs: OutputDirs,
        cameraListener: CameraListener
    )

    fun stopRecord(callback: PathCallback? = null)


    fun isRecording(): Boolean

    fun setFlashMode(flashMode: String)

    fun setScanCallback(callback: ScanCallback)

    /**
     * CameraManager calls this before it pushes another wrapper on top of this one.
     */
    fun pauseCamera()

    val videoPath: String?

    fun getFrameSize(): String?

    val cameraId: Int

    /**
     * When called through the CameraManager proxy, this is intercepted: the top wrapper is popped,
     * closed, and the one below is resumed.
     */
    fun close()

    /**
     * These are the directories handed to prepare for saving photos and videos.
     */
    class OutputDirs(val photoDir: File, val videoDir: File)

    interface PathCallback {
        fun onPathReady(path: String)
    }

    interface FrameDataCallback {
        fun onFrameData(data: ByteArray, width: Int, height: Int)
    }

    interface ScanCallback {

        fun onScanned(result: Result)

    }

    interface CameraListener {

        fun onCameraReady(camera: ICameraWrapper)

    }

    interface TakePhotoCallback {

        fun onSuccess(path: String)

        fun onError(error: Throwable)

    }

    companion object

}
