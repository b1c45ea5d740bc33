/*
 * Runs a CameraDevice on its own looper thread named "camera", so opening, switching, photo
 * capture, recording and scanning run there in the order they were posted. prepare stores the
 * device and output dirs and starts the thread. onLooperPrepared then creates cameraHandler and
 * hands the wrapper to the listener, so any method that posts work must wait for that callback.
 * open and openCamera post an OpenTask; on success it records the position, resolution and flash
 * used, attaches the focus callback and runs any pending action. While recording, preview frames
 * pass through the back or front TransformChain into AVEncoderManager, and a non-null recorder is
 * the recording flag; pauseCamera closes the device and sets released, and resumeCamera reopens it
 * with the stored settings.
 */
package com.syvonix.lib.applet.media

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Handler
import android.os.HandlerThread
import android.os.Message
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.media.encode.AVEncoderManager
import com.syvonix.lib.applet.media.transform.TransformChain
import com.syvonix.lib.applet.media.transform.ops.CropToRatioTransform
import com.syvonix.lib.applet.media.transform.ops.I420ToNv21Transform
import com.syvonix.lib.applet.media.transform.ops.MirrorTransform
import com.syvonix.lib.applet.media.transform.ops.Nv12ToI420Transform
import com.syvonix.lib.applet.media.transform.ops.RotateTransform
import com.syvonix.lib.applet.media.transform.ops.ScaleTransform
import com.syvonix.lib.applet.model.CameraParams
import com.syvonix.lib.applet.camera.ZXingScanner
import com.google.zxing.Result
import java.io.File
import java.io.FileOutputStream
import java.lang.ref.WeakReference
import kotlin.math.max

/**
 * The open path takes the device id from getSupportedCameraIds rather than from cameraId. The
 * looper exists only after prepare calls start().
 */
class CameraWrapper(
        override val cameraId: Int,
        context: Context
) : HandlerThread("camera"), ICameraWrapper {

    companion object {

        private val TAG = CameraWrapper::class.java.simpleName

        /**
         * Maps resolution names to the quality value passed to startCamera. openCamera uses 720
         * for any other name, so "medium" and unknown names behave the same.
         */
        private val QUALITY_SIZES = mapOf(
                "low" to 480,
                "medium" to 720,
                "high" to 1080
        )
    }

    /**
     * The context is held weakly so the thread does not keep it alive. The context getter,
     * recording setup and resume use !!, so they throw once it is collected or after close clears
     * it.
     */
    private val contextRef: WeakReference<Context> = WeakReference(context)

    /**
     * 摄像头参数
     */
    private var cameraParams: CameraParams? = null

    /**
     * 闪光灯开启状态
     */
    private var flashMode = "off"

    /**
     * 视频质量
     */
    private var resolution = "medium"

    /**
     * 当前使用的摄像头位置
     */
    private var devicePosition: String? = null

    /**
     * Non-null from prepare until close or the end of the thread; hasDevice and isCameraReady both
     * read it.
     */
    private var camera: CameraDevice? = null

    /**
     * Set only by prepare. The photo and video tasks read it for their output folders, so they
     * must run after prepare.
     */
    private lateinit var config: ICameraWrapper.OutputDirs

    /**
     * Created in onLooperPrepared. Every method that posts work needs it, so calling one before
     * onCameraReady throws an uninitialized-property error.
     */
    private lateinit var cameraHandler: Handler

    // Looper message handler callback
    private val handlerCallback = object : Handler.Callback {
        // Every message is accepted and ignored; all work reaches the thread as posted Runnables
        // instead.
        override fun handleMessage(message: Message): Boolean {
            return when (message.what) {
                else -> true
            }
        }
    }

    // Callback of camera prepared
    private var onPrepared: ICameraWrapper.CameraListener? = null

    // State of the camera, if released, the camera need to re-prepared
    private var released: Boolean = false

    // Registered on the camera after it has been opened
    private val focusCallback: FocusCallback = FocusCallback()

    /**
     * While focusing is in progress it arms a timeout. When focusing ends it cancels the timeout
     * and registers itself again on the camera thread.
     */
    private inner class FocusCallback : CameraDevice.AutoFocusCallback {
        override fun onAutoFocus(isFocusing: Boolean) {
            // Callbacks that arrive after the device has closed are dropped.
            if (isCameraReady().not()) return

            if (isFocusing) {
                startFocusTimeout()
            } else {
                cancelFocusTimeout()
                cameraHandler.post {
                    camera?.setAutoFocusCallback(this)
                }
            }
        }
    }

    /**
     * True between startFocusTimeout and cancelFocusTimeout. The timeout task acts only while it
     * is set.
     */
    private var focusPending = false

    /**
     * Runs 3000 ms after focusing starts if no end was reported. It registers focusCallback again
     * and clears both the pending flag and any further queued copy of itself.
     */
    private val focusTimeoutTask: Runnable = Runnable {
        if (isCameraReady().not()) return@Runnable

        if (focusPending) {
            camera?.setAutoFocusCallback(focusCallback)
            cancelFocusTimeout()
        }
    }

    /**
     * Encoder for video recording
     */
    private var recorder: AVEncoderManager? = null

    /**
     * These filter instances are shared by both chains, so the scale and ratio set by
     * selectPipeline apply to whichever chain is chosen.
     */
    private val nv12ToI420Filter = Nv12ToI420Transform()
    /**
     * The back chain uses the 90-degree rotation and the front chain the 270-degree one.
     */
    private val rotateFilter = RotateTransform(90)
    private val rotateFilterInverse = RotateTransform(270)
    private val scaleFilter = ScaleTransform()
    /**
     * Starts at 1:1; selectPipeline replaces the ratio with the encoder size before each use.
     */
    private val cropFilter = CropToRatioTransform(1, 1)
    private val i420ToNv21Filter = I420ToNv21Transform()
    private val mirrorFilter = MirrorTransform()

    /**
     * Frames go from NV12 to I420, are rotated, scaled and cropped, and then go back to NV21, in
     * list order.
     */
    private val backPipeline = TransformChain(
            mutableListOf(
                    nv12ToI420Filter,
                    rotateFilter,
                    scaleFilter,
                    cropFilter,
                    i420ToNv21Filter
            ),
            TransformChain.FrameLogger(context)
    )

    /**
     * Same steps as the back chain, but with the inverse rotation and a mirror step after
     * cropping, before the NV21 conversion.
     */
    private val frontPipeline = TransformChain(
            mutableListOf(
                    nv12ToI420Filter,
                    rotateFilterInverse,
                    scaleFilter,
                    cropFilter,
                    mirrorFilter,
                    i420ToNv21Filter
            ),
            TransformChain.FrameLogger(context)
    )

    /**
     * RGBA copy of the latest preview frame, filled by previewCallback.
     */
    private var rgbaBuffer: ByteArray? = null

    /**
     * 相机预览帧回调, 将帧数据转换到RGBA缓冲区, 并把原始帧交给外部监听者
     */
    private val previewCallback = object : CameraDevice.PreviewCallback {
        // Registered only through setFrameDataCallback. The listener receives the original NV21
        // bytes, not the RGBA copy.
        override fun onPreviewFrame(nv21Frame: ByteArray, size: CameraDevice.Size) {
            val w = size.width
            val h = size.height

            // Sized once from the first frame at 4 bytes per pixel, e.g. 1280x720 gives 3,686,400
            // bytes. clearFrameDataCallback clears it, so the next frame allocates again.
            if (rgbaBuffer == null) {
                rgbaBuffer = ByteArray(w * h * 4)
            }

            // Overwrites the buffer on every frame without checking its size again, so frames must
            // keep the first frame's dimensions.
            YuvUtil.nv21ToRgba(nv21Frame, rgbaBuffer!!, w, h)

            frameListener?.onFrameData(nv21Frame, w, h)
        }
    }

    /**
     * 相机预览帧回调接口
     */
    private var frameListener: ICameraWrapper.FrameDataCallback? = null

    /**
     * Runs once after the next successful open and is then cleared. switchCamera uses it to
     * reattach the encoder to the new device.
     */
    private var pendingAction: Runnable? = null

    /**
     * Decoder for scan qr code
     */
    private var scanDecoder: ZXingScanner? = null

    /**
     * ZXingScanner的回调
     */
    private val scanResultListener = object : ZXingScanner.ScanCallback {
        // Forwards each decoded result to the caller's listener and returns true whether or not a
        // listener is set.
        override fun onScanResult(result: Result): Boolean {
            resultListener?.onScanned(result)
            return true
        }
    }

    /**
     * ICameraWrapper对调用者的结果回调
     */
    private var resultListener: ICameraWrapper.ScanCallback? = null

    /**
     * 帧尺寸
     */
    private var frameSize: String? = null

    /**
     * 是否处于扫码模式
     */
    private var scanCodeMode: Boolean = false

    /**
     * True from the close done by pauseCamera until a resumeCamera open attempt finishes.
     */
    val isReleased: Boolean
        get() = released

    /**
     * Returns devicePosition: "front" or "back" once a camera has opened, and null before that.
     */
    override val videoPath: String?
        get() = devicePosition

    val context: Context
        get() {
            // Throws once the weak reference is cleared, for example after close.
            return contextRef.get()!!
        }

    /**
     * Checks readiness and the recording state on the calling thread, then builds the encoder on
     * the camera thread.
     */
    private inner class StartRecordingTask : () -> Unit {

        private inner class RecordingRunnable : Runnable {
            override fun run() {
                // The file is named after the current time in milliseconds, under config.videoDir.
                val out = File(config.videoDir, "${System.currentTimeMillis()}.mp4")

                // Reading videoSize queries the camera again on every access.
                val videoSize = videoSize

                // get video size
                val pair = videoSize.second
                val pipeline = selectPipeline()
                // The encoder is sized from what the chain will output for the raw preview width
                // and height.
                val sizeRes = pipeline.predictSize(pair.width, pair.height)

                // Assigning recorder makes isRecording true, which blocks a second start and lets
                // stopRecord go ahead.
                recorder = AVEncoderManager(contextRef.get()!!)
                recorder?.start(
                        out.absolutePath,
                        sizeRes.width,
                        sizeRes.height
                )

                // The filter is set before the listener is attached, so the very first frame is
                // already transformed.
                recorder!!.yuvListener.setFilter(pipeline)

                camera?.addPreviewCallback(recorder!!.yuvListener)
            }
        }

        override fun invoke() {
            if (isCameraReady().not()) return

            // 已在录制则不重复开始
            if (isRecording()) return

            // Runs on the camera thread behind any open that was posted earlier.
            cameraHandler.post(RecordingRunnable())
        }
    }

    /**
     * Adapts the task to the open callback used by resumeCamera. The success flag is ignored
     * because the task checks readiness itself.
     */
    private inner class StartRecordingCallback(
            private val task: StartRecordingTask
    ) : (Boolean) -> Unit {
        override fun invoke(it: Boolean) {
            task.invoke()
        }
    }

    /**
     * quality is the JPEG compression value that takePhoto picks: 60, 75 or 90.
     */
    private inner class TakePhotoTask(
            private val quality: Int,
            private val callback: ICameraWrapper.TakePhotoCallback
    ) : Runnable {

        private inner class PhotoCaptureCallback : CameraDevice.PictureCallback {
            /**
             * Decodes the JPEG and rotates it, mirroring for the front camera. It then scales the
             * image to cover the fixed surface size, center-crops it to that size and saves it.
             */
            override fun onPictureTaken(jpeg: ByteArray, degree: Int): Boolean {

                try {
                    val crop = camera!!.getFixedSurfaceSize()

                    val orgBmp = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.size)

                    // rotate, and mirror for the front camera
                    val matrix = Matrix()

                    if (devicePosition == "front") {
                        // The front camera rotates by -90 degrees about the center and then flips
                        // horizontally; the back camera only rotates by 90.
                        matrix.postRotate(-90f, orgBmp.width / 2f, orgBmp.height / 2f)
                        matrix.postScale(-1f, 1f)
                    } else {
                        matrix.postRotate(90f, orgBmp.width / 2f, orgBmp.height / 2f)
                    }

                    val rotatedBitmap = Bitmap.createBitmap(orgBmp, 0, 0, orgBmp.width, orgBmp.height, matrix, true)

                    orgBmp.recycle()


                    // crop image
                    val (rotW, rotH) = when (degree) {
                        // At 0 or 180 degrees the width and height keep their order; at any other
                        // degree they swap.
                        0, 180 -> orgBmp.width to orgBmp.height
                        else -> orgBmp.height to orgBmp.width
                    }


                    // Picks the larger ratio so that both sides cover the crop. For example, a
                    // 1080x1080 crop of a 1920x1080 image gives max(0.5625, 1.0) = 1.0, which
                    // keeps 1920x1080.
                    val scale = max(crop.width.toFloat() / rotW, crop.height.toFloat() / rotH)

                    val scaledBmp = Bitmap.createScaledBitmap(
                            rotatedBitmap,
                            (rotW * scale).toInt(),
                            (rotH * scale).toInt(),
                            true
                    )

                    rotatedBitmap.recycle()

                    // Centers the crop by using half the overflow as the offsets, which gives 420
                    // and 0 in that example.
                    val bmp = Bitmap.createBitmap(
                            scaledBmp,
                            (scaledBmp.width - crop.width) / 2,
                            (scaledBmp.height - crop.height) / 2,
                            crop.width,
                            crop.height
                    )

                    scaledBmp.recycle()


                    // The file is named after the current time in milliseconds, under
                    // config.photoDir.
                    val file = File(config.photoDir, "${System.currentTimeMillis()}.jpg")
                    val fos = FileOutputStream(file)

                    // compress image
                    bmp.compress(Bitmap.CompressFormat.JPEG, quality, fos)

                    fos.flush()
                    fos.close()

                    val path = file.absolutePath
                    // The path is reported before bmp is recycled; the bitmap itself is never
                    // handed out.
                    callback.onSuccess(path)

                    bmp.recycle()

                } catch (e: Throwable) {
                    // Any throwable from decoding, scaling or writing goes to onError instead of
                    // onSuccess.
                    e.printStackTrace()
                    callback.onError(e)
                }

                // Returns true whether or not the save succeeded.
                return true
            }
        }

        override fun run() {
            // If the camera has been cleared, nothing happens and the callback is never invoked.
            camera?.takePicture(PhotoCaptureCallback())
        }
    }

    private inner class StopRecordingTask(
            private val callback: ICameraWrapper.PathCallback?
    ) : Runnable {

        /**
         * Callback for recording result
         */
        private inner class StopRecordingCallback : (String) -> Unit {
            /**
             * A null callback means nobody wants the file, so it is deleted. The encoder reference
             * is cleared only here, so isRecording stays true until the encoder has finished writing.
             */
            override fun invoke(output: String) {
                val h = callback
                if (h == null) {
                    File(output).delete()
                } else {
                    h.onPathReady(output)
                }
                recorder = null
            }
        }

        /**
         * Checked again on the camera thread, since the recorder can change between the post and
         * the run.
         */
        override fun run() {
            // 录制器不存在
            if (recorder == null) return

            // The encoder's frame listener is detached first, so no frame reaches the encoder
            // after stop.
            camera?.removePreviewCallback(recorder!!.yuvListener)

            // 停止录制, 在回调中处理输出文件
            recorder?.stop(StopRecordingCallback())

            // Both chains are released after every stop, whichever one was in use.
            backPipeline.release()
            frontPipeline.release()
        }
    }

    private inner class SwitchCameraTask : Runnable {

        /**
         * Runs as the pending action after the new camera opens, so selectPipeline sees the new
         * devicePosition and picks the matching chain.
         */
        private inner class SwitchCameraRestartTask : Runnable {
            override fun run() {
                recorder!!.yuvListener.setFilter(selectPipeline())
                camera?.addPreviewCallback(recorder!!.yuvListener)
            }
        }

        override fun run() {
            // Closes the current device but keeps the thread running for the reopen.
            turnOffAndClose()

            // 录制过程中, 在新摄像头打开后重新挂接编码器
            if (isRecording()) {
                // 注册新的Pipeline, 使其旋转方向改变
                setPendingAction(SwitchCameraRestartTask())
            }

            // 新的摄像头位置
            val newPosition = if (devicePosition == "back") {
                "front"
            } else {
                "back"
            }

            // Any position other than "back", including null, switches to "front". The resolution
            // comes from the params given to open (falling back to "medium"), the flash reuses the
            // last applied mode, and no result callback is passed.
            openCamera(
                    newPosition,
                    cameraParams?.resolution ?: "medium",
                    flashMode,
                    null
            )
        }
    }

    private inner class OpenTask(
            private val position: String,
            private val resolution: String,
            private val flash: String,
            private val callback: ((Boolean) -> Unit)?,
            private val quality: Int
    ) : Runnable {

        /**
         * On failure the stored settings stay unchanged and the pending action is kept for a later
         * open. The caller's callback runs in both cases.
         */
        private inner class OpenResultCallback(private val c: CameraDevice) : (Boolean) -> Unit {
            override fun invoke(success: Boolean) {
                if (success) {
                    devicePosition = position
                    this@CameraWrapper.resolution = resolution
                    flashMode = flash
                    c.setAutoFocusCallback(focusCallback)
                    pendingAction?.run()
                    pendingAction = null
                }
                callback?.invoke(success)
            }

        }

        override fun run() {
            // If the camera has been cleared, the task returns without calling back.
            val c = camera ?: return
            val ids = c.getSupportedCameraIds()
            val resultCallback = OpenResultCallback(c)

            // A requested position with no matching camera, or any position other than "front" or
            // "back", reports failure.
            when (position) {
                "front" -> if (ids.hasFrontCamera()) {
                    c.startCamera(ids.frontId, quality, flash, resultCallback)
                    return
                }
                "back" -> if (ids.hasBackCamera()) {
                    c.startCamera(ids.backId, quality, flash, resultCallback)
                    return
                }
            }

            resultCallback(false)
        }
    }

    /**
     * Starts the scan decoder only after a successful open in scan mode, and before the caller is
     * told.
     */
    private inner class OpenCallback(
            private val params: CameraParams,
            private val context: Context,
            private val callback: (Boolean) -> Unit
    ) : (Boolean) -> Unit {
        override fun invoke(success: Boolean) {
            if (success && params.isScanCodeMode()) {
                startScanDecoder(context)
            }
            callback.invoke(success)
        }
    }

    private fun releaseCamera() {
        // Called only when the looper ends, so hasDevice reports false from then on.
        camera = null
    }

    private fun openCamera(
            position: String,
            resolution: String,
            flash: String,
            callback: ((Boolean) -> Unit)? = null
    ) {
        // Fails at once, without using the handler, when no device is set.
        if (hasDevice().not()) {
            callback?.invoke(false)
            return
        }

        // For example, "high" gives 1080 and "ultra" gives 720.
        val quality = QUALITY_SIZES[resolution] ?: 720

        cameraHandler.post(
                OpenTask(
                        position,
                        resolution,
                        flash,
                        callback,
                        quality
                )
        )
    }

    /**
     * The flash is set to off before closing. The stored flashMode is left as it is, so a reopen
     * applies it again.
     */
    private fun turnOffAndClose() {
        camera?.apply {
            setFlashMode("off")
            close()
        }
    }

    /**
     * Returns a triple of the encoder size, the raw preview size and the horizontal scale factor.
     */
    private fun computeVideoSize(): Triple<CameraDevice.Size, CameraDevice.Size, Float> {
        val ps = camera!!.getPreviewSize()

        // 交换预览尺寸的宽高
        val psAfterCorrection = CameraDevice.Size(ps.height, ps.width)

        FinAppTrace.d(TAG, "getVideoSizeWithCrop ps=$ps psAfterCorrection=$psAfterCorrection")

        val cs = camera!!.getFixedSurfaceSize()
        FinAppTrace.d(TAG, "getVideoSizeWithCrop videoFixedSize=$cs")

        // 计算缩放比例
        val s1w = cs.width * 1f / psAfterCorrection.width
        // The scale maps the swapped preview width onto the surface width. For example, a 1280x720
        // preview becomes 720x1280, and a 1080-wide surface gives 1080/720 = 1.5.
        val scale = s1w

        // 计算编码图像大小, 高度取偶数
        val es = CameraDevice.Size(
                cs.width,
                cs.height - if (cs.height % 2 == 0) 0 else 1
        )

        // The first value is the surface size with its height rounded down to even (1081 becomes
        // 1080, the width is unchanged).
        return Triple(es, ps, scale)
    }

    /**
     * Recomputed on every read, and throws if the camera has been cleared.
     */
    private val videoSize: Triple<CameraDevice.Size, CameraDevice.Size, Float>
        get() = computeVideoSize()

    /**
     * Writes the shared scale and crop filters, so both chains change. Any position other than
     * "back" selects the front chain.
     */
    private fun selectPipeline(): TransformChain {
        val vs = videoSize

        // 设置缩放比例
        scaleFilter.scale = vs.third
        // 设置编码图像大小
        cropFilter.setRatio(vs.first.width, vs.first.height)

        return when {
            devicePosition == "back" -> backPipeline
            else -> frontPipeline
        }
    }

    private fun releaseScanDecoder() {
        scanDecoder?.stopScan()
        // Stops the decoder and drops it; resumeCamera creates a new one.
        scanDecoder = null
    }

    /**
     * Needs a camera that is set, because of the !!. The decoder reads frames from it and reports
     * through scanResultListener.
     */
    private fun startScanDecoder(context: Context) {
        // 启动扫码服务
        scanDecoder = ZXingScanner(
                context,
                camera!!,
                oneDimensional = true,
                qrCode = true
        )

        scanDecoder?.startScan(scanResultListener)
    }

    /**
     * False both when no device is set and when one is set but not opened.
     */
    private fun isCameraReady(): Boolean {
        // 摄像头存在且已打开
        return camera?.isOpened() == true
    }

    private fun startFocusTimeout() {
        focusPending = true
        cameraHandler.postDelayed(focusTimeoutTask, 3000)
    }

    private fun cancelFocusTimeout() {
        focusPending = false
        cameraHandler.removeCallbacks(focusTimeoutTask)
    }

    private fun setPendingAction(runnable: Runnable) {
        pendingAction = runnable
    }

    /**
     * Ignored if a device is already set. start() launches the thread, and onLooperPrepared later
     * delivers onCameraReady on that thread.
     */
    override fun prepare(camera: CameraDevice, config: ICameraWrapper.OutputDirs, onPrepared: ICameraWrapper.CameraListener) {
        if (hasDevice()) return

        this.camera = camera
        this.config = config
        this.onPrepared = onPrepared

        start()
    }

    /**
     * True from prepare until the camera is cleared. openCamera and takePhoto do nothing
     * while it is false.
     */
    override fun hasDevice(): Boolean = camera != null

    /**
     * Runs until the looper quits. The camera is then dropped, so hasDevice reports false after
     * close.
     */
    override fun run() {
        // Blocks in the looper until close calls quitSafely.
        super.run()

        releaseCamera()
    }

    override fun onLooperPrepared() {
        // Runs on the new thread before the looper starts, so the handler exists before
        // onCameraReady is called.
        cameraHandler = Handler(looper, handlerCallback)

        onPrepared?.apply {
            onCameraReady(this@CameraWrapper)
        }

        // Cleared so the listener is called only once and is not kept.
        onPrepared = null
    }

    /**
     * Scan mode forces the back camera and turns "on" or "torch" into "torch". Other modes use the
     * requested position and flash as given.
     */
    override fun open(context: Context, params: CameraParams, openResult: (Boolean) -> Unit) {
        cameraParams = params
        scanCodeMode = params.isScanCodeMode()

        // When no frame size is given it defaults to "small".
        if (params.frameSize.isNotEmpty()) {
            setFrameSize(params.frameSize)
        } else {
            setFrameSize("small")
        }

        val (position, flash) = when {
            scanCodeMode -> {
                val flash = when {
                    params.flash == "on" || params.flash == "torch" -> "torch"
                    else -> params.flash
                }

                "back" to flash
            }
            else -> params.devicePosition to params.flash
        }

        openCamera(
                position,
                params.resolution,
                flash,
                OpenCallback(params, context, openResult)
        )
    }

    /**
     * The whole cleanup is queued behind earlier tasks. quitSafely then ends the looper once
     * messages that are already due have run, and run() clears the camera.
     */
    override fun close() {
        cameraHandler.post {
            scanDecoder?.stopScan()
            turnOffAndClose()

            // Checked after the device has closed. stopRecord queues its task before quitSafely is
            // called.
            if (isRecording()) {
                stopRecord()
            }

            // From here on, the context getter and the recording setup throw.
            contextRef.clear()
            cameraParams = null
            scanDecoder = null
            pendingAction = null
            // hasDevice becomes false here, so later takePhoto and openCamera calls return early.
            camera = null

            quitSafely()
        }
    }

    override fun isScanCodeMode(): Boolean {
        return cameraParams?.isScanCodeMode() ?: false
    }

    override fun takePhoto(quality: String, onTaken: ICameraWrapper.TakePhotoCallback) {
        if (hasDevice().not()) return

        // Turns the name into a JPEG quality; unknown names get 75, the same as "normal".
        val qualityResolved = when (quality) {
            "low" -> 60
            "normal" -> 75
            "high" -> 90
            else -> 75
        }

        cameraHandler.post(TakePhotoTask(qualityResolved, onTaken))
    }

    override fun startRecording() {
        val task = StartRecordingTask()

        // When paused, recording starts only after the camera reopens. The task's own readiness
        // check decides whether it proceeds.
        if (isReleased) {
            resumeCamera(StartRecordingCallback(task))
        } else {
            task.invoke()
        }
    }

    override fun stopRecord(callback: ICameraWrapper.PathCallback?) {
        // 未在录制
        if (isRecording().not()) return

        // 停止录制在调度线程内执行
        cameraHandler.post(StopRecordingTask(callback))
    }

    override fun isRecording(): Boolean {
        // recorder is set when the encoder is created in RecordingRunnable.
        return recorder != null
    }

    override fun setScanCallback(listener: ICameraWrapper.ScanCallback) {
        this.resultListener = listener
    }

    override fun setFrameDataCallback(frameListener: ICameraWrapper.FrameDataCallback) {
        this.frameListener = frameListener
        // The listener is stored even when no camera is set; in that case no frames arrive.
        camera?.addPreviewCallback(previewCallback)
    }

    override fun clearFrameDataCallback() {
        camera?.removePreviewCallback(previewCallback)
        // Dropping the buffer makes the next frame allocate it again for its own size.
        rgbaBuffer = null
        frameListener = null
    }

    override fun switchCamera() {
        // Scan mode keeps the back camera, so switching is refused there.
        if (isScanCodeMode()) return
        cameraHandler.post(SwitchCameraTask())
    }

    override fun setFlashMode(flashMode: String) {
        cameraHandler.post {
            if (isCameraReady().not()) return@post

            // Uses the same torch mapping as open does in scan mode; in other modes the value
            // passes through unchanged.
            val torchMode = if (isScanCodeMode() && (flashMode == "on" || flashMode == "torch")) {
                "torch"
            } else {
                flashMode
            }

            camera?.setFlashMode(torchMode)
            // Stored after applying it, so switchCamera and resumeCamera reuse it.
            this@CameraWrapper.flashMode = torchMode
        }
    }

    override fun getFrameSize(): String? {
        return frameSize
    }

    override fun setFrameSize(frameSize: String) {
        this.frameSize = frameSize
    }

    /**
     * Steps are posted in this order: stop recording, release the scanner, then close the device
     * and mark it released.
     */
    override fun pauseCamera() {
        if (isReleased) return
        if (isCameraReady().not()) return

        // 停止录制
        if (isRecording()) {
            stopRecord()
        }

        // 停止扫码
        if (scanCodeMode) {
            cameraHandler.post {
                // The decoder is recreated by resumeCamera when it reopens in scan mode.
                releaseScanDecoder()
            }
        }

        // 关闭相机
        cameraHandler.post {
            // 临时关闭相机设备
            turnOffAndClose()
            // 更新相机设备状态
            released = true
        }
    }

    override fun resumeCamera(callback: ((Boolean) -> Unit)?) {
        // Does nothing unless the camera is paused, or if no camera has ever opened.
        if (isReleased.not()) return

        val position = devicePosition ?: return

        // Reopens with the last successful position, resolution and flash.
        openCamera(
                position,
                resolution,
                flashMode,
                fun(success: Boolean) {
                    if (success && scanCodeMode) {
                        startScanDecoder(context)
                    }
                    callback?.invoke(success)
                    // released is cleared whether or not the open succeeded, so a second
                    // resumeCamera call then returns early.
                    released = false
                }
        )
    }

}
