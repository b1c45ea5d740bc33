/*
 * Runs one MediaCodec encoder on a handler thread; subclasses supply the format, the codec, track
 * registration, and how input becomes bytes and timestamps. processData queues input on the
 * handler thread, while a separate output thread drains encoded buffers and writes them through
 * the TrackWriter obtained from the manager. The output thread registers the track on the first
 * format change and writes nothing until the manager reports recording. releaseEncoder sets
 * stopped, which ends the output loop, then shuts the codec down.
 */
package com.syvonix.lib.applet.media.encode

import android.media.MediaCodec
import android.media.MediaFormat
import android.os.Build
import android.os.SystemClock
import java.nio.ByteBuffer

abstract class AbsAVEncoder<D>(
    private val avManager: AVEncoderManager,
    name: String
) : HandlerLooperThread<D>(name) {

    companion object {
        private val TAG = AbsAVEncoder::class.java.simpleName
    }

    /**
     * Shared between the handler thread that feeds input and the output thread that drains it.
     */
    private var codec: MediaCodec? = null
    private var trackWriter: AVEncoderManager.TrackWriter? = null
    @Volatile
    private var stopped = false
    /**
     * Presentation time of the first written buffer; every later sample is written relative to it.
     */
    private var baseTimestampUs = 0L

    abstract fun createFormat(): MediaFormat
    abstract fun createCodec(): MediaCodec
    abstract fun createOutputTrack(
        avManager: AVEncoderManager,
        outputFormat: MediaFormat
    ): AVEncoderManager.TrackWriter

    abstract fun toBytes(data: D): ByteArray
    abstract fun isEndOfStream(data: D): Boolean
    abstract fun getPresentationTimeUs(data: D): Long

    /**
     * Runs on the handler thread before any posted data, because startThread schedules it in
     * onLooperPrepared.
     */
    override fun onStart() {
        val format = createFormat()
        val codec = createCodec()
        codec.configure(
            format,
            null,
            null,
            MediaCodec.CONFIGURE_FLAG_ENCODE
        )
        this.codec = codec
        codec.start()
        startOutputThread()
    }

    private fun startOutputThread() {
        // Polls with a zero timeout, so the loop keeps cycling instead of blocking while no output
        // is ready.
        val thread = Thread(Runnable {
            val bufferInfo = MediaCodec.BufferInfo()
            while (!stopped) {
                val outputIndex: Int
                try {
                    // A failing dequeue is printed and tried again on the next pass.
                    outputIndex = codec!!.dequeueOutputBuffer(bufferInfo, 0)
                } catch (t: Throwable) {
                    t.printStackTrace()
                    continue
                }
                when {
                    outputIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> {
                        // The track is added only once; later format changes keep the existing
                        // writer.
                        if (trackWriter == null) {
                            trackWriter = createOutputTrack(avManager, codec!!.outputFormat)
                        }
                    }
                    outputIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED -> {
                        //ignore
                    }
                    // No output ready yet.
                    outputIndex == MediaCodec.INFO_TRY_AGAIN_LATER -> {
                        //ignore
                    }
                    outputIndex >= 0 -> {
                        var index = outputIndex
                        // Drain every ready output buffer before polling again
                        while (index >= 0 && !stopped) {
                            // Until both tracks exist and the muxer starts, the same buffer is
                            // kept and checked again every 10 ms instead of being written.
                            if (!avManager.isRecording()) {
                                SystemClock.sleep(10)
                                continue
                            }
                            // Codec-config data is written with size 0, so its setup bytes are not
                            // muxed as a sample; they reach the muxer through the output format.
                            if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) {
                                bufferInfo.size = 0
                            }
                            // End of stream ends the inner drain without writing or releasing that
                            // buffer.
                            if (bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                                break
                            }
                            val buffer: ByteBuffer = codec!!.outputBuffers[index]
                            buffer.position(bufferInfo.offset)
                            buffer.limit(bufferInfo.offset + bufferInfo.size)
                            // Example: if the first written buffer has pts 5,000,000 µs and a
                            // later one 5,023,000 µs, they are written at 0 and 23,000 µs.
                            if (baseTimestampUs == 0L) {
                                baseTimestampUs = bufferInfo.presentationTimeUs
                            }
                            bufferInfo.presentationTimeUs -= baseTimestampUs
                            try {
                                trackWriter!!.writeSample(buffer, bufferInfo)
                                codec!!.releaseOutputBuffer(index, false)
                                // Fetches the next ready buffer; a negative result such as
                                // INFO_TRY_AGAIN_LATER ends the inner loop and returns to the
                                // outer poll.
                                index = codec!!.dequeueOutputBuffer(bufferInfo, 0)
                            } catch (t: Throwable) {
                                t.printStackTrace()
                                // A write or release failure ends the inner drain, and polling
                                // resumes.
                                index = -1
                            }
                        }
                    }
                }
            }
        })
        thread.name = this.name + "-data-waiter"
        thread.start();
    }

    /**
     * Called on the handler thread for each posted item; if no input buffer is free at zero
     * timeout, the item is dropped.
     */
    override fun processData(data: D) {
        if (codec == null) {
            return
        }
        val bytes = toBytes(data)
        val inputIndex = codec!!.dequeueInputBuffer(0)
        if (inputIndex < 0) {
            return
        }
        // getInputBuffer exists from Lollipop on; older versions index the inputBuffers array.
        val buffer: ByteBuffer? = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            codec!!.getInputBuffer(inputIndex)
        } else {
            codec!!.inputBuffers[inputIndex]
        }
        if (buffer == null) {
            return
        }
        buffer.clear()
        // ByteBuffer.put throws BufferOverflowException if the bytes exceed the buffer's remaining
        // capacity.
        buffer.put(bytes)
        val presentationTimeUs = getPresentationTimeUs(data)
        // When isEndOfStream holds, an empty buffer flagged END_OF_STREAM is queued instead of the
        // data.
        if (isEndOfStream(data)) {
            codec!!.queueInputBuffer(
                inputIndex,
                0,
                0,
                presentationTimeUs,
                MediaCodec.BUFFER_FLAG_END_OF_STREAM
            )
        } else {
            codec!!.queueInputBuffer(
                inputIndex,
                0,
                bytes.size,
                presentationTimeUs,
                0
            )
        }
    }

    /**
     * Runs on the handler thread when stop is requested; setting stopped first makes the output
     * thread leave its loops, and the writer and base timestamp are reset for reuse.
     */
    override fun releaseEncoder() {
        stopped = true
        codec?.apply {
            flush()
            stop()
            release()
        }
        codec = null
        trackWriter = null
        baseTimestampUs = 0L
    }
}
