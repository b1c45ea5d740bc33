/*
 * Hands each non-null preview frame to the callbacks returned by CameraDeviceImpl.frameCallbacks
 * for this device, together with the device's current previewSize.
 */
package com.syvonix.lib.applet.media.camera

import android.hardware.Camera
import com.syvonix.lib.applet.media.CameraDevice
import java.util.LinkedList

class PreviewFrameDispatcher internal constructor(private val device: CameraDeviceImpl) : Camera.PreviewCallback {

    private val callbacks: LinkedList<CameraDevice.OneShotFrameCallback> = LinkedList()

    override fun onPreviewFrame(data: ByteArray?, camera: Camera?) {
        data ?: return

        val oneShotCallbacks = CameraDeviceImpl.frameCallbacks(device)
        callbacks.addAll(oneShotCallbacks)
        val iterator = callbacks.iterator()
        while (iterator.hasNext()) {
            val callback = iterator.next()
            callback.onFrame(data, device.previewSize)
        }
        // The reused list is emptied after each frame, so every frame dispatches only that frame's
        // callbacks.
        callbacks.clear()

    }

}
