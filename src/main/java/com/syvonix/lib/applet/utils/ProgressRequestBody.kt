/*
 * Wraps an OkHttp request body so that each chunk written to the network also reaches the listener
 * with a running byte count. The content type and length come from the wrapped body unchanged.
 */
package com.syvonix.lib.applet.utils

import okhttp3.MediaType
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink
import okio.ForwardingSink
import okio.Okio

/**
 * Sends [body] unchanged and reports every write to [listener].
 */
class ProgressRequestBody(
    private val body: RequestBody,
    private val listener: ProgressListener
) : RequestBody() {

    override fun contentType(): MediaType? = body.contentType()

    override fun contentLength(): Long = body.contentLength()

    override fun writeTo(sink: BufferedSink) {
        val total = contentLength()
        val counting = object : ForwardingSink(sink) {
            var bytesWritten = 0L

            override fun write(source: Buffer, byteCount: Long) {
                super.write(source, byteCount)
                bytesWritten += byteCount
                // done becomes true only when the count reaches a known total, so with length -1
                // it stays false.
                listener.onProgress(bytesWritten, total, bytesWritten == total)
            }
        }
        val buffered = Okio.buffer(counting)
        body.writeTo(buffered)
        // Flushing pushes the last buffered bytes through the counting sink, so the final progress
        // is reported before writeTo returns.
        buffered.flush()
    }
}
