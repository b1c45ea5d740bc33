/*
 * Watches CameraManager events for one CameraLayout and, when a camera closes, removes the
 * layout's first child that is a CameraDevice. Switch and open events do nothing.
 */
package com.syvonix.lib.applet.camera

import com.syvonix.lib.applet.media.CameraDevice
import com.syvonix.lib.applet.media.CameraManager

class CameraViewObserver(
    private val layout: CameraLayout
) : CameraManager.CameraCallback{
    override fun onCameraSwitched(cameraId: Int) {
    }

    override fun onCameraOpened(cameraId: Int) {
    }

    override fun onCameraClosed(cameraId: Int) {
        if (layout.childCount > 0) {
            for (i in 0 until layout.childCount) {
                val childView = layout.getChildAt(i)
                // Only the first match is removed, and the break stops the loop before the shifted
                // child indices are read.
                if (childView is CameraDevice) {
                    layout.removeView(childView)
                    break
                }
            }
        }
    }
}
