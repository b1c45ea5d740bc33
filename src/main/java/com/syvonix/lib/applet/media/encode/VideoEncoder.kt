/*
 * Configures an H.264 encoder for raw byte-array frames on top of AbsAVEncoder by supplying its
 * format, codec, video output track and per-frame timestamps. Frames are passed to the codec
 * unchanged. Timestamps count from the first frame of each session, and releaseEncoder() resets
 * that starting point.
 */
package com.syvonix.lib.applet.media.encode

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

class VideoEncoder(avManager: AVEncoderManager, private val width: Int, private val height: Int) :
        AbsAVEncoder<ByteArray>(avManager, "video-encoder") {

    companion object {
        const val BPP = 6
        const val FRAME_RATE = 24
        const val I_FRAME_INTERVAL = 10
    }

    override fun createFormat(): MediaFormat {
        return MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height).apply {
            setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC)
            setInteger(
                    MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar
            )
            // The bit rate scales with pixel count: 1280x720 gives 1280*720*6 = 5,529,600 bits per
            // second.
            setInteger(MediaFormat.KEY_BIT_RATE, width * height * BPP)
            setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE)
            setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, I_FRAME_INTERVAL)
        }
    }

    override fun createCodec(): MediaCodec {
        return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    }

    override fun createOutputTrack(avManager: AVEncoderManager, outputFormat: MediaFormat): AVEncoderManager.TrackWriter {
        // Throws if the manager returns no track.
        return avManager.addVideoTrack(outputFormat)!!
    }

    override fun toBytes(data: ByteArray): ByteArray {
        return data
    }

    /**
     * Zero means no frame has been timed yet in this session.
     */
    private var baseTimestamp = 0L

    /**
     * The first call stores the current time, so later timestamps are the time elapsed since the
     * first frame.
     */
    override fun getPresentationTimeUs(data: ByteArray): Long {
        if (baseTimestamp == 0L) {
            baseTimestamp = getTimestampUs()
        }
        return getTimestampUs() - baseTimestamp
    }

    override fun isEndOfStream(data: ByteArray): Boolean {
        // End of stream is never signalled from frame data here.
        return false
    }

    override fun releaseEncoder() {
        super.releaseEncoder()
        // Resetting lets the next session start its timestamps from its own first frame.
        baseTimestamp = 0L
    }

}
