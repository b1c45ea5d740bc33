/*
 * Receives camera error callbacks and only logs each error code to the debug trace.
 */
package com.syvonix.lib.applet.media.camera

import android.hardware.Camera
import com.syvonix.lib.applet.client.FinAppTrace

internal object CameraErrorLogger : Camera.ErrorCallback {
    override fun onError(error: Int, camera: Camera?) {
        FinAppTrace.d(Camera1Preview.TAG, "camera onError: $error")
    }
}
