package com.syvonix.lib.applet.media

/**
 * Low-level camera device on which an [ICameraWrapper] is opened.
 */
interface CameraDevice {

    /**
     * Prepare this device.
     *
     * @param callback Invoked when preparing is done, receives true if succeeded.
     */
    fun prepare(width: Int, height: Int, path: String, callback: (Boolean) -> Unit)

    fun isOpen(): Boolean

    fun isReady(): Boolean

    /**
     * Attach the callback that receives preview frames.
     */
    fun attach(callback: PreviewFrameCallback)

    /**
     * Returns the camera ids supported by this device.
     */
    val supportedCameraIds: CameraIdPair

    val previewSize: Size

    val fixedSurfaceSize: Size

    /**
     * Returns the degrees the camera image is rotated.
     */
    val orientationDegrees: Int

    fun setOneShotFrameCallback(callback: OneShotFrameCallback)

    fun removeFrameCallback(callback: OneShotFrameCallback)

    fun addFrameCallback(callback: OneShotFrameCallback)

    fun clampZoom(zoom: Float): Float

    fun setFlashMode(flashMode: String)

    fun setResultCallback(callback: ResultCallback?)

    fun close()

    interface ResultCallback {
        fun onResult(success: Boolean)
    }

    interface PreviewFrameCallback {
        fun onPreviewFrame(data: ByteArray, orientation: Int): Boolean
    }

    /**
     * Receives the raw frame bytes together with the preview size they belong to.
     */
    interface OneShotFrameCallback {
        fun onFrame(data: ByteArray, size: Size)
    }

    /**
     * A negative id counts as absent: hasWidth is true when firstId is zero or more, and hasHeight
     * is the same for secondId.
     */
    class CameraIdPair(val firstId: Int, val secondId: Int) {

        val hasWidth: Boolean
            get() = firstId >= 0

        val hasHeight: Boolean
            get() = secondId >= 0

    }

    /**
     * Mutable in place through setSize, so every holder of the same Size sees later changes.
     */
    open class Size(width: Int, height: Int) {

        var width: Int = width
            private set

        var height: Int = height
            private set

        override fun toString(): String {
            return "Size(width=$width, height=$height)"
        }

        fun setSize(width: Int, height: Int) {
            this.width = width
            this.height = height
        }

    }

}
