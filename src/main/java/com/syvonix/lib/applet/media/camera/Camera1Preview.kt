/*
 * Implements CameraDevice on a TextureView with the legacy android.hardware.Camera API, drawing
 * the preview into the view's own surface texture. startCamera is the entry point: it waits for a
 * texture, opens the camera, picks preview, thumbnail and picture sizes that fit the view, then
 * starts the preview and posts a center-crop transform. The previewing and takingPicture flags
 * track camera state so that start, stop and capture calls are not repeated. Frame listeners share
 * one dispatcher, which is attached to the camera only while their list is non-empty. Most other
 * methods return zero, empty or nothing while no camera is open.
 */
package com.syvonix.lib.applet.media.camera

import android.app.Activity
import android.content.Context
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.RectF
import android.hardware.Camera
import android.view.Surface
import android.view.TextureView
import com.syvonix.lib.applet.media.CameraDevice
import java.util.LinkedList

internal class Camera1Preview(context: Context) : TextureView(context),
        CameraDevice {
    /**
     * FOCUS_MODES is ordered by preference: getBestFocusMode takes the first entry the camera
     * supports, and the Boolean says whether setAutoFocusCallback must call autoFocus, which holds
     * only for FOCUS_MODE_AUTO.
     */
    companion object {
        internal val TAG = Camera1Preview::class.java.simpleName

        // focus mode '=> need auto focus'
        private val FOCUS_MODES = listOf(
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO to false,
            Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE to false,
            Camera.Parameters.FOCUS_MODE_AUTO to true,
            Camera.Parameters.FOCUS_MODE_INFINITY to false,
            Camera.Parameters.FOCUS_MODE_FIXED to false
        )
    }

    /**
     * Filled on the first getSupportedCameraIds call and never refreshed afterwards.
     */
    private var cameraIds: CameraDevice.CameraIds? = null
    /**
     * Stays -1 until an open succeeds with a running preview; close does not reset it.
     */
    private var cameraId = -1
    private var camera: Camera? = null
    /**
     * Computed in startCamera before the camera opens; it is handed to picture callbacks and
     * decides whether sizes are swapped.
     */
    private var orientationDegrees = 0
    /**
     * Holds a repeat of a startCamera call made before the surface texture existed; startCamera
     * never runs it itself.
     */
    internal var pendingOpenTask: Runnable? = null
    internal val surfaceSize = CameraDevice.Size(0, 0)
    /**
     * fixedWidth wide, with the height scaled by the surface's aspect ratio.
     */
    private val fixedSurfaceSize = CameraDevice.Size(0, 0)
    /**
     * Reused on every getPreviewSize call, so callers share and see one mutable object.
     */
    private val previewSize = CameraDevice.Size(0, 0)
    internal val frameCallbacks = LinkedList<CameraDevice.PreviewCallback>()
    /**
     * Registered with the camera as the single frame listener while frameCallbacks has entries.
     */
    private val previewCallback = PreviewFrameDispatcher(this)
    private val errorCallback = CameraErrorLogger

    /**
     * Indicates that [Camera.takePicture] was called.
     * 拍摄中不需要再次调用拍摄接口
     */
    private var takingPicture = false
    /**
     * Changes only after startPreview or stopPreview succeeds, so a failed start leaves it false.
     */
    private var previewing = false

    init {
        // Goes through super because this class's own override throws.
        super.setSurfaceTextureListener(PreviewSurfaceListener(this))
    }

    // The surface texture listener is managed internally.
    override fun setSurfaceTextureListener(listener: SurfaceTextureListener?) {
        throw UnsupportedOperationException("Do not call this for Camera1")
    }

    /**
     * When several cameras share a facing, the last index wins; a missing facing stays -1. The
     * scan runs on every call, but only the first result is kept.
     */
    override fun getSupportedCameraIds(): CameraDevice.CameraIds {
        var backId = -1
        var frontId = -1
        val info = Camera.CameraInfo()
        for (i in 0 until Camera.getNumberOfCameras()) {
            Camera.getCameraInfo(i, info)
            when (info.facing) {
                Camera.CameraInfo.CAMERA_FACING_BACK -> backId = i
                Camera.CameraInfo.CAMERA_FACING_FRONT -> frontId = i
            }
        }
        if (cameraIds == null) {
            cameraIds = CameraDevice.CameraIds(backId, frontId)
        }
        return cameraIds!!
    }

    override fun isOpened(): Boolean {
        return camera != null
    }

    override fun getPreviewSize(): CameraDevice.Size {
        when {
            !isOpened() -> previewSize.setSize(0, 0)
            else -> camera!!.parameters.previewSize.also {
                previewSize.setSize(it.width, it.height)
            }
        }
        return previewSize
    }

    override fun getSurfaceSize(): CameraDevice.Size {
        return surfaceSize
    }

    override fun getFixedSurfaceSize(): CameraDevice.Size {
        return fixedSurfaceSize
    }

    override fun getOrientationDegrees(): Int {
        return orientationDegrees
    }

    /**
     * Only one capture can run at a time. The preview restarts and a new capture is allowed only
     * when onPictureTaken returns true.
     */
    override fun takePicture(callback: CameraDevice.PictureCallback) {
        // Camera1 stops the preview after takePicture. If the callback returns false,
        // takingPicture stays true and every further capture is ignored until close resets it.
        if (!isOpened() || takingPicture) {
            return
        }
        takingPicture = true
        camera?.takePicture(null, null) { data, _ ->
            val restartPreview = callback.onPictureTaken(data, orientationDegrees)
            if (restartPreview) {
                camera?.startPreview()
                previewing = true
                takingPicture = false
            }
        }
    }

    override fun setOneShotFrameCallback(callback: CameraDevice.PreviewCallback) {
        startPreview()
        // Starts the preview first, because frames only arrive while it runs; a null frame is
        // dropped.
        camera?.setOneShotPreviewCallback { bs, _ ->
            if (bs != null) {
                callback.onPreviewFrame(bs, getPreviewSize())
            }
        }
    }

    override fun addPreviewCallback(callback: CameraDevice.PreviewCallback) {
        // Duplicates are ignored, and only the first listener attaches the dispatcher. If no
        // camera is open yet, startCamera attaches it later.
        if (frameCallbacks.contains(callback)) return
        if (frameCallbacks.isEmpty()) {
            camera?.setPreviewCallback(previewCallback)
        }
        frameCallbacks.add(callback)
    }

    override fun removePreviewCallback(callback: CameraDevice.PreviewCallback) {
        if (!frameCallbacks.contains(callback)) return
        frameCallbacks.remove(callback)
        // Detaching when the last listener goes away stops frame delivery.
        if (frameCallbacks.isEmpty()) {
            camera?.setPreviewCallback(null)
        }
    }

    override fun getMaxZoom(): Int {
        if (!isOpened()) {
            return 0
        }
        return camera?.parameters?.maxZoom ?: 0
    }

    override val flashMode get() = camera?.parameters?.flashMode ?: ""

    override fun setFlashMode(flashMode: String) {
        if (!isOpened()) {
            return
        }
        camera?.updateParameters {
            // Compares against the parameters' current mode. The preview is stopped and restarted
            // whenever the mode differs, even if the requested mode is unsupported and left
            // unchanged.
            if (!flashMode.equals(this.flashMode)) {
                stopPreview()
                if (this.supportedFlashModes != null &&
                    this.supportedFlashModes.contains(flashMode)
                ) {
                    this.flashMode = flashMode
                }
                startPreview()
            }
        }
    }

    override fun setAutoFocusCallback(callback: CameraDevice.AutoFocusCallback?) {
        if (!isOpened()) return
        // A focus mode absent from FOCUS_MODES gives null here, so no autoFocus runs and the
        // callback is never called.
        val requireFocus = FOCUS_MODES.find {
            it.first == camera!!.parameters.focusMode
        }
        val auto = camera
        if (requireFocus?.second == true && auto != null) {
            auto.autoFocus(AutoFocusListener(callback))
        }
    }

    override fun close() {
        if (!isOpened()) return
        // The callbacks are cleared before release, while frameCallbacks is kept, so a later open
        // reattaches the dispatcher.
        camera?.setErrorCallback(null)
        camera?.setPreviewCallback(null)
        camera?.apply {
            // Qualified because inside apply the receiver is the Camera, whose own stopPreview
            // would skip the previewing flag.
            this@Camera1Preview.stopPreview()
            release()
        }
        camera = null
        takingPicture = false
    }

    override fun startCamera(
        cameraId: Int,
        fixedWidth: Int,
        flashMode: String,
        openCallback: (success: Boolean) -> Unit
    ) {
        // Without a texture the preview has nowhere to draw, so the call is stored instead.
        if (surfaceTexture == null) {
            pendingOpenTask = Runnable { startCamera(cameraId, fixedWidth, flashMode, openCallback) }
            return
        }
        // Reopening with the same id returns without calling openCallback; a different id closes
        // and restarts.
        if (isOpened()) {
            if (this.cameraId != cameraId) {
                close()
                startCamera(cameraId, fixedWidth, flashMode, openCallback)
            }
            return
        }
        this.orientationDegrees = computeDisplayOrientation(cameraId)
        try {
            this.camera = Camera.open(cameraId)
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
            openCallback(false)
            this.camera?.release()
            this.camera = null
            return
        }

        camera?.setDisplayOrientation(orientationDegrees)
        // Example: a 1080x1920 surface with fixedWidth 720 gives 720/1080*1920 = 1280, so the
        // fixed size is 720x1280.
        fixedSurfaceSize.setSize(
            fixedWidth,
            (fixedWidth.toFloat() / surfaceSize.width * surfaceSize.height).toInt()
        )

        camera?.updateParameters {
            // The preview size is the one closest to fixedWidth in view orientation; it also
            // shapes the transform posted below.
            val previewSize =
                chooseBestSize(
                    surfaceSize.width,
                    surfaceSize.height,
                    orientationDegrees,
                    fixedWidth,
                    this.supportedPreviewSizes,
                    null
                )
            this.setPreviewSize(previewSize.width, previewSize.height)
            val videoSize =
                chooseBestSize(
                    surfaceSize.width,
                    surfaceSize.height,
                    orientationDegrees,
                    fixedWidth,
                    this.supportedJpegThumbnailSizes,
                    null
                )
            this.setJpegThumbnailSize(videoSize.width, videoSize.height)
            // Passing the preview size as aspect keeps the photo's ratio equal to the preview's,
            // so the capture frames what the user saw.
            val pictureSize = chooseBestSize(
                surfaceSize.width,
                surfaceSize.height,
                orientationDegrees,
                fixedWidth,
                this.supportedPictureSizes,
                previewSize
            )
            this.setPictureSize(pictureSize.width, pictureSize.height)
            if (this.supportedPreviewFormats.contains(ImageFormat.NV21)) {
                this.previewFormat = ImageFormat.NV21
            }
            this.focusMode = getBestFocusMode()
            if (this.supportedFlashModes != null &&
                this.supportedFlashModes.contains(flashMode)
            ) {
                this.flashMode = flashMode
            }
            // Posted to the view's message queue so that setTransform runs on the UI thread.
            post {
                setTransform(computeTransform(previewSize, orientationDegrees, surfaceSize.width, surfaceSize.height))
            }
        }

        camera?.setPreviewTexture(surfaceTexture)
        camera?.setErrorCallback(errorCallback)
        startPreview()
        // startPreview swallows exceptions, so the flag is the only sign that the preview failed
        // to start.
        if (!previewing) {
            close()
            openCallback(false)
            return
        }
        // Recorded only after success, so a failed open leaves the old id for the id comparison.
        this.cameraId = cameraId
        // Restores the listeners registered while the camera was closed.
        if (frameCallbacks.isNotEmpty()) {
            camera?.setPreviewCallback(previewCallback)
        }
        openCallback(true)
    }

    private fun startPreview() {
        val cm = camera ?: return
        if (previewing) return
        try {
            cm.startPreview()
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
            return
        }
        previewing = true
    }

    private fun stopPreview() {
        val cm = camera ?: return
        if (!previewing) return
        try {
            cm.stopPreview()
        } catch (ignored: Throwable) {
            ignored.printStackTrace()
            return
        }
        previewing = false
    }

    private fun chooseBestSize(
        viewWidth: Int, viewHeight: Int,
        orientation: Int,
        targetWidth: Int,
        choices: List<Camera.Size>,
        aspect: Camera.Size?
    ): Camera.Size {
        // The target size is fixedWidth wide with the view's aspect ratio, e.g. 720 on a 1080x1920
        // view gives targetHeight 1280.
        val targetHeight = (targetWidth / viewWidth.toFloat() * viewHeight).toInt()
        if (aspect != null) {
            // An exact match for aspect wins. Otherwise the last choice with the same ratio whose
            // shorter side covers both targets is taken. Ratios are compared with exact float
            // equality.
            val bigEnough =
                aspect.takeIf(choices::contains)
                        ?: choices.filter {
                            val vs = it.width.toFloat() / aspect.width
                            val hs = it.height.toFloat() / aspect.height
                            vs == hs && Math.min(it.width, it.height) >= Math.max(
                                targetWidth,
                                targetHeight
                            )
                        }.takeIf { it.isNotEmpty() }?.last()
            if (bigEnough != null) return bigEnough
        }
        // For 90 or 270 degrees, width and height are swapped so that choices compare in view
        // orientation; the index maps back to the sensor-oriented original.
        val rotatedChoices = if (orientation == 0 || orientation == 180) {
            choices.mapIndexed { idx, it -> IndexedSize(idx, it.width, it.height) }
        } else {
            choices.mapIndexed { idx, it -> IndexedSize(idx, it.height, it.width) }
        }

        // Example: for choices 1920x1080, 1280x720 and 640x480 at 90 degrees with target 720x1280,
        // the rotated sizes 1080x1920 and 720x1280 pass. They score 361*1920 and 1*1280, and
        // 720x1280 covers the target, so 1280x720 is returned. An empty choices list throws.
        val idx = rotatedChoices.filter {
            Math.min(it.width, it.height) >= targetWidth
        }.sortedWith(SizeDistanceComparator(targetWidth)).let { list ->
            list.filter { it.width >= targetWidth && it.height >= targetHeight }.takeIf { it.isNotEmpty() }
                ?.first()
                ?: list.takeIf { it.isNotEmpty() }?.first()
                ?: rotatedChoices.first()
        }
        return choices[idx.index]
    }

    private fun computeDisplayOrientation(cameraId: Int): Int {
        val info = Camera.CameraInfo()
        Camera.getCameraInfo(cameraId, info)
        val degrees = when (getActivityOrientation()) {
            Surface.ROTATION_0 -> 0
            Surface.ROTATION_90 -> 90
            Surface.ROTATION_180 -> 180
            Surface.ROTATION_270 -> 270
            else -> 0
        }
        var result: Int
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            // For the front camera, the sum is negated to undo the mirroring. Example: sensor 270
            // with display rotation 0 gives 270, then 90.
            result = (info.orientation + degrees) % 360
            result = (360 - result) % 360  // compensate the mirror
        } else {  // back-facing
            // Example: a back sensor at 90 with display rotation 90 gives (90-90+360)%360 = 0.
            result = (info.orientation - degrees + 360) % 360
        }
        return result
    }

    private fun computeTransform(
        size: Camera.Size,
        orientation: Int,
        viewWidth: Int,
        viewHeight: Int
    ): Matrix {
        val previewSize = if (orientation == 0 || orientation == 180) {
            CameraDevice.Size(size.width, size.height)
        } else {
            CameraDevice.Size(size.height, size.width)
        }
        val matrix = Matrix()
        val viewRect = RectF(0f, 0f, viewWidth.toFloat(), viewHeight.toFloat())
        // Taking the larger ratio fills the view and crops the overflow. Example: a 720x1280
        // preview on a 1080x2160 view scales by max(1.5, 1.6875) = 1.6875 to 1215x2160, offset
        // -67.5 in x.
        val scale = Math.max(viewRect.width() / previewSize.width, viewRect.height() / previewSize.height)
        val bufferRect = RectF(0f, 0f, previewSize.width * scale, previewSize.height * scale)
        bufferRect.offset(-(bufferRect.width() - viewRect.width()) / 2, -(bufferRect.height() - viewRect.height()) / 2)
        // Maps the view rect onto the centered buffer rect, which keeps the preview's aspect ratio
        // instead of stretching it.
        matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
        return matrix
    }

    /**
     * @see [FOCUS_MODES]
     */
    private fun getBestFocusMode(): String {
        // Needs an open camera. When none of FOCUS_MODES is supported, the camera's first listed
        // mode is used.
        val params = camera!!.parameters
        val cameraSupportMode = params.supportedFocusModes
        val bestFocusMode = FOCUS_MODES.firstOrNull {
            val mode = it.first
            cameraSupportMode.contains(mode) // 相机支持这个对焦模式
        }?.first ?: cameraSupportMode[0]

        return bestFocusMode
    }

    private fun getActivityOrientation(): Int {
        // The context must be an Activity, or the cast throws.
        return (context as Activity).windowManager.defaultDisplay.rotation
    }
}
