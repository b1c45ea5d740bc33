/*
 * Defines the contract for one physical camera: start it by id with a fixed width and a flash
 * mode, read its sizes, orientation and zoom, take pictures, and feed preview frames to registered
 * callbacks until close. Starting reports its outcome through a callback instead of a return
 * value, so size and preview queries belong after a successful start. The nested types carry
 * camera ids, sizes and the callback shapes.
 */
package com.syvonix.lib.applet.media

interface CameraDevice {

    fun getSupportedCameraIds(): CameraIds

    fun startCamera(cameraId: Int, fixedWidth: Int,flashMode:String, callback: (success: Boolean) -> Unit)

    fun isOpened(): Boolean

    fun getPreviewSize(): Size

    fun getSurfaceSize(): Size

    fun getFixedSurfaceSize(): Size

    fun takePicture(callback: PictureCallback)

    fun getOrientationDegrees(): Int

    fun setOneShotFrameCallback(callback: PreviewCallback)

    fun removePreviewCallback(callback: PreviewCallback)

    fun addPreviewCallback(callback: PreviewCallback)

    fun getMaxZoom(): Int

    val flashMode: String

    fun setFlashMode(flashMode: String)

    fun setAutoFocusCallback(callback: AutoFocusCallback?)

    fun close()

    /**
     * A negative id marks a missing camera, so an id of 0 still counts as present.
     */
    class CameraIds(val backId: Int, val frontId: Int) {

        fun hasBackCamera() = backId >= 0

        fun hasFrontCamera() = frontId >= 0

    }

    open class Size(width: Int, height: Int) {

        /**
         * The 0 initializers run before the init block, which then stores the constructor values.
         * Because the setters are private, setSize is the only way to change the size afterwards.
         */
        var width: Int = 0
            private set
        var height: Int = 0
            private set

        init {
            setSize(width, height)
        }

        fun setSize(width: Int, height: Int) {
            this.width = width
            this.height = height
        }

        override fun toString(): String {
            return "Size(width=$width, height=$height)"
        }

    }

    interface PreviewCallback {

        fun onPreviewFrame(data: ByteArray, size: Size)

    }

    interface PictureCallback {
        //return is has been consumed
        fun onPictureTaken(data: ByteArray, rotation: Int): Boolean
    }

    interface AutoFocusCallback {
        fun onAutoFocus(success: Boolean)
    }

    /**
     * This empty companion lets extension functions be declared as CameraDevice.Companion members
     * and called as CameraDevice.name().
     */
    companion object

}
