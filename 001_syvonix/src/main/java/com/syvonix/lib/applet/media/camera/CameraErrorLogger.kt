/*
 * Receives error codes from android.hardware.Camera and only writes them to the debug trace.
 */
package com.syvonix.lib.applet.media.camera

import android.hardware.Camera
import com.syvonix.lib.applet.client.FinAppTrace

/**
 * Logs errors reported by [android.hardware.Camera].
 */
internal object CameraErrorLogger : Camera.ErrorCallback {
    override fun onError(error: Int, camera: Camera?) {
        FinAppTrace.d(CameraDeviceImpl.TAG,"camera onError: $error")
    }
}
