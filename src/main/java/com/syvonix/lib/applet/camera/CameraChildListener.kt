/*
 * Reacts to CameraManager events for a CameraLayout: when a camera closes it removes the layout's
 * first child implementing CameraDevice, so the preview goes away, while open and switch events
 * are ignored.
 */
package com.syvonix.lib.applet.camera

import com.syvonix.lib.applet.media.CameraDevice
import com.syvonix.lib.applet.media.CameraManager

class CameraChildListener(private val layout: CameraLayout) : CameraManager.CameraCallback {
    override fun onCameraOpened(id: Int) {
    }

    override fun onCameraClosed(id: Int) {
        if (layout.childCount > 0) {
            val childCount = layout.childCount
            for (index in 0 until childCount) {
                val child = layout.getChildAt(index)
                if (child is CameraDevice) {
                    layout.removeView(child)
                    break
                }
            }
        }
    }

    override fun onCameraSwitched(id: Int) {
    }

}
