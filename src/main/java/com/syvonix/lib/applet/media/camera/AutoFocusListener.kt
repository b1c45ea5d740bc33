/*
 * Adapts the platform Camera.AutoFocusCallback to CameraDevice.AutoFocusCallback and forwards only
 * the success flag; a null callback drops the result.
 */
package com.syvonix.lib.applet.media.camera

import android.hardware.Camera
import com.syvonix.lib.applet.media.CameraDevice

internal class AutoFocusListener(private val callback: CameraDevice.AutoFocusCallback?) : Camera.AutoFocusCallback {
    override fun onAutoFocus(success: Boolean, camera: Camera?) {
        callback?.onAutoFocus(success)
    }
}
