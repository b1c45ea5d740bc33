package com.syvonix.lib.applet.utils

/**
 * Progress of a transfer: bytes so far, the expected total (-1 when unknown), and whether it is
 * complete.
 */
interface ProgressListener {

    fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean)
}

typealias RequestProgressListener = ProgressListener
