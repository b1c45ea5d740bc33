package com.syvonix.lib.applet.utils

/**
 * Handed to a CallbackAsyncTask's block, which reports its progress through it.
 */
interface ProgressUpdater {

    fun onProgress(progress: Int)

}
