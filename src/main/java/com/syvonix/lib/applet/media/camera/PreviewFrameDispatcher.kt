/*
 * Passes each non-null camera preview frame to the controller's registered callbacks, along with
 * the controller's current preview size.
 */
package com.syvonix.lib.applet.media.camera

import android.hardware.Camera
import com.syvonix.lib.applet.media.CameraDevice.PreviewCallback
import java.util.LinkedList

class PreviewFrameDispatcher internal constructor(private val controller: Camera1Preview) :
    Camera.PreviewCallback {

    private val frameCallbacks = LinkedList<PreviewCallback>()

    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        data ?: return
        // Callbacks run over a local copy of the controller's list, and that copy is cleared after
        // each frame.
        frameCallbacks.addAll(controller.frameCallbacks)
        frameCallbacks.forEach {
            it.onPreviewFrame(data, controller.getPreviewSize())
        }
        frameCallbacks.clear()
    }
}
