/*
 * Records camera frames and microphone PCM into an MPEG-4 file through one MediaMuxer shared by an
 * audio and a video encoder thread. start creates the muxer and both encoders, then starts audio
 * capture. Audio chunks and the frames passed to yuvListener are posted to the encoders. Each
 * encoder registers its track once its codec reports an output format, and the muxer starts only
 * after both tracks exist; recording then lets the encoders write samples. stop shuts down capture
 * and both encoders, and finalizes the file after the second encoder has quit.
 */
package com.syvonix.lib.applet.media.encode

import android.content.Context
import android.graphics.ImageFormat
import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMuxer
import com.syvonix.lib.applet.media.CameraDevice
import com.syvonix.lib.applet.media.audio.AudioRecorder
import com.syvonix.lib.applet.media.transform.TransformChain
import com.syvonix.lib.applet.media.transform.YuvFrame
import java.nio.ByteBuffer

class AVEncoderManager(context: Context) {

    companion object {
        private val TAG = AVEncoderManager::class.java.simpleName
    }

    /**
     * Created in start and released in stop's finish; while it is null, addAudioTrack and
     * addVideoTrack return null.
     */
    private var muxer: MediaMuxer? = null
    /**
     * Track indices are -1 until the muxer assigns one; encoder output threads write them, so they
     * are volatile.
     */
    @Volatile
    private var videoTrackIndex = -1
    @Volatile
    private var audioTrackIndex = -1
    /**
     * Becomes true only after the muxer starts; encoder output threads poll it through isRecording
     * and hold their buffers until then.
     */
    @Volatile
    private var recording = false

    /**
     * Forwards each frame's bytes to the video encoder; frames that arrive while videoEncoder is
     * null are discarded.
     */
    val yuvListener = object : FrameListener() {
        override fun onYuvFrame(yuvFrame: YuvFrame) {
            videoEncoder?.post(yuvFrame.bytes)
        }
    }

    private var captureSource: AudioRecorder? = null

    private val pcmListener = object : AudioRecorder.OnAudioDataListener {
        override fun onData(bytes: ByteArray?, size: Int) {
            if (bytes == null) return
            audioEncoder?.post(AudioEncoder.PcmChunk(size, bytes))
        }
    }

    private var audioEncoder: AudioEncoder? = null
    private var videoEncoder: VideoEncoder? = null

    private var audioTrack: TrackWriter? = null
    private var videoTrack: TrackWriter? = null

    private var outputPath: String? = null

    private fun hasMuxer(): Boolean {
        return muxer != null
    }

    /**
     * Example: the audio encoder adds track 0 while videoTrackIndex is still -1, so nothing
     * happens; when video later adds track 1, both indices are non-negative and the muxer starts.
     * It is synchronized with the add methods, so the check and the start happen together.
     */
    @Synchronized
    private fun startMuxerIfReady() {
        if (!areTracksAdded()) {
            return
        }
        muxer!!.start()
        recording = true
    }

    private fun areTracksAdded(): Boolean {
        return audioTrackIndex >= 0 && videoTrackIndex >= 0
    }

    fun start(output: String, width: Int, height: Int) {
        outputPath = output
        audioTrackIndex = -1
        videoTrackIndex = -1
        // Indices are reset before the encoders start, so a track from an earlier session cannot
        // count toward starting this muxer.
        muxer = MediaMuxer(output, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4)
        audioEncoder = AudioEncoder(this)
        audioEncoder?.startThread()
        videoEncoder = VideoEncoder(this, width, height)
        videoEncoder?.startThread()

        // Audio capture begins only after both encoder threads were started, so the first chunks
        // reach running encoders.
        captureSource = AudioRecorder().apply {
            this.setDataListener(pcmListener)
        }
        captureSource?.start()
    }

    fun stop(callback: (String) -> Unit) {
        // Captured before recording is cleared at the end of this method, so finish, which runs
        // later on an encoder thread, still knows whether the muxer was started.
        val started = recording
        // Stops the muxer only if it was started and always releases it; the path reaches callback
        // only for a started recording.
        fun finish() {
            muxer?.apply {
                if (started) {
                    stop()
                }
                release()
            }
            muxer = null
            recording = false
            if (started) {
                callback.invoke(outputPath!!)
            }
            outputPath = null
        }

        // Nothing is stopped unless start ran and stop has not been called since; the file is
        // finalized only if the muxer was started, meaning both tracks were added.
        if (captureSource == null) {
            return
        }
        audioTrack = null
        videoTrack = null
        captureSource?.stop()
        captureSource = null
        // Each encoder's quit callback runs on that encoder's thread after its codec is released;
        // whichever finishes second sees the other field null and calls finish.
        videoEncoder?.stopAfter {
            videoEncoder = null
            if (audioEncoder == null) {
                finish()
            }
        }
        audioEncoder?.stopAfter {
            audioEncoder = null
            if (videoEncoder == null) {
                finish()
            }
        }
        // Cleared at once, so encoder output threads stop writing samples while shutdown proceeds.
        recording = false
    }

    fun isRecording() = recording

    @Synchronized
    fun addAudioTrack(audioFormat: MediaFormat): TrackWriter? {
        if (!hasMuxer()) {
            return null
        }
        // The TrackWriter is built after the start check, using the index the muxer just assigned.
        audioTrackIndex = muxer!!.addTrack(audioFormat)
        startMuxerIfReady()
        audioTrack = TrackWriter(muxer!!, audioTrackIndex)
        return audioTrack
    }

    @Synchronized
    fun addVideoTrack(videoFormat: MediaFormat): TrackWriter? {
        if (!hasMuxer()) {
            return null
        }
        videoTrackIndex = muxer!!.addTrack(videoFormat)
        startMuxerIfReady()
        videoTrack = TrackWriter(muxer!!, videoTrackIndex)
        return videoTrack
    }

    /**
     * Binds one muxer track index, so an encoder can write samples without knowing its index.
     */
    class TrackWriter(private var muxer: MediaMuxer, private val trackIndex: Int) {
        fun writeSample(data: ByteBuffer, bufferInfo: MediaCodec.BufferInfo) {
            muxer.writeSampleData(trackIndex, data, bufferInfo)
        }
    }

    abstract class FrameListener : CameraDevice.PreviewCallback {
        private var filter: TransformChain? = null

        fun setFilter(filter: TransformChain) {
            this.filter = filter
        }

        /**
         * When a filter is set, the frame is replaced by the filter's output and dimensions;
         * either way the result is labeled NV21 before onYuvFrame receives it.
         */
        override fun onPreviewFrame(nv21Frame: ByteArray, frameSize: CameraDevice.Size) {
            val yuvFrame: YuvFrame
            if (filter != null) {
                val buffer = filter!!.transform(nv21Frame, frameSize.width, frameSize.height)
                yuvFrame = YuvFrame(
                    buffer.bytes,
                    buffer.width,
                    buffer.height,
                    ImageFormat.NV21
                )
            } else {
                yuvFrame = YuvFrame(
                    nv21Frame,
                    frameSize.width,
                    frameSize.height,
                    ImageFormat.NV21
                )
            }
            onYuvFrame(yuvFrame)
        }

        abstract fun onYuvFrame(yuvFrame: YuvFrame)
    }
}
