package com.syvonix.lib.applet.media.compress

/**
 * Receives the progress of one compression, from 0 to 1.
 */
class ProgressListener(private val onProgress: (Float) -> Unit) {

    fun onProgress(percent: Float) {
        onProgress.invoke(percent)
    }
}
