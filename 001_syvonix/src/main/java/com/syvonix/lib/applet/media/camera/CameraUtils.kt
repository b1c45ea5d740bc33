/*
 * updateParameters reads the camera's Parameters, applies block, writes them back, and prints any
 * exception instead of throwing; closeCompat uses close() on Android Q and later and release()
 * before that.
 */
package com.syvonix.lib.applet.media.camera

import android.hardware.Camera
import android.media.MediaMetadataRetriever
import android.os.Build

fun updateParameters(camera: Camera?, block: Camera.Parameters.() -> Unit) {
    try {
        val c = camera ?: return
        val params: Camera.Parameters? = c.parameters
        params?.run(block)
        c.parameters = params
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

fun MediaMetadataRetriever.closeCompat() {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            close()
        } else {
            release()
        }
    } catch (t: Throwable) {
        t.printStackTrace()
    }
}
