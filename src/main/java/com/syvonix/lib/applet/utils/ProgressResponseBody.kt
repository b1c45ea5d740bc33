/*
 * Wraps an OkHttp response body so that reading it reports running byte counts to a listener, with
 * done set once the wrapped source is exhausted.
 */
package com.syvonix.lib.applet.utils

import okhttp3.MediaType
import okhttp3.ResponseBody
import okio.Buffer
import okio.BufferedSource
import okio.ForwardingSource
import okio.Okio
import okio.Source

/**
 * Passes the body through and reports every read to [listener].
 */
internal class ProgressResponseBody(
    private val body: ResponseBody,
    private val listener: ProgressListener
) : ResponseBody() {

    /**
     * Lazy, so every source() call returns the same counting wrapper and the total keeps growing
     * across calls.
     */
    private val source: BufferedSource by lazy { Okio.buffer(counting(body.source())) }

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun source(): BufferedSource = source

    private fun counting(source: Source): Source = object : ForwardingSource(source) {
        var totalBytesRead = 0L

        override fun read(sink: Buffer, byteCount: Long): Long {
            val bytesRead = super.read(sink, byteCount)
            if (bytesRead != -1L) totalBytesRead += bytesRead
            // Called on every read, including the final -1 read that sets done; contentLength may
            // be -1 when the length is unknown.
            listener.onProgress(totalBytesRead, body.contentLength(), bytesRead == -1L)
            return bytesRead
        }
    }
}
