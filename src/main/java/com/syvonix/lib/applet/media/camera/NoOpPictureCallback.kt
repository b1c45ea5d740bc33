package com.syvonix.lib.applet.media.camera

import com.syvonix.lib.applet.media.CameraDevice

/**
 * Takes the captured frame and drops it. It reports the frame as consumed, so the preview that
 * the capture stopped starts again.
 */
internal object NoOpPictureCallback : CameraDevice.PictureCallback {
    override fun onPictureTaken(data: ByteArray, rotation: Int): Boolean = true
}
