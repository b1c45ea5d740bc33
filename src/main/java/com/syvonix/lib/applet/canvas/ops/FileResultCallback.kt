package com.syvonix.lib.applet.canvas.ops

import java.io.File

/**
 * Bridge result files back to the caller lambda.
 */
internal class FileResultCallback(private val callback: (File) -> Unit) : (File) -> Unit {
    /**
     * Passes the file through unchanged on the calling thread.
     */
    override fun invoke(file: File) {
        callback(file)
    }
}
