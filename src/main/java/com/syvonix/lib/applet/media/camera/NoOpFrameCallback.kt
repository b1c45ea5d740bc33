package com.syvonix.lib.applet.media.camera

import com.syvonix.lib.applet.media.CameraDevice

/**
 * Takes the captured frame and drops it. It reports the frame as consumed, so the preview that
 * the capture stopped starts again.
 */
internal object NoOpFrameCallback : CameraDevice.FrameCallback {
    override fun onFrame(data: ByteArray, rotation: Int): Boolean = true
}
