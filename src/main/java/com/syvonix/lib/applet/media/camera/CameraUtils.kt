/*
 * Two helpers: one edits a camera's parameters by reading, changing and writing them back, the
 * other frees a metadata retriever on any API level.
 */
package com.syvonix.lib.applet.media.camera

import android.hardware.Camera
import android.media.MediaMetadataRetriever
import android.os.Build

fun Camera?.updateParameters(block: Camera.Parameters.() -> Unit) {
    // A null camera makes the call a no-op.
    this ?: return
    val parameters = this.parameters
    parameters?.apply(block)
    this.parameters = parameters
}

@Suppress("DEPRECATION")
fun closeRetriever(retriever: MediaMetadataRetriever) {
    try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            retriever.close()
        } else {
            retriever.release()
        }
    } catch (e: Throwable) {
        e.printStackTrace()
    }
}
