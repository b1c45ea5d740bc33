/*
 * Encodes PCM chunks into mono 44.1 kHz AAC-LC at 64 kbit/s and registers the audio track with the
 * manager once the codec reports its format. Timestamps come from the amount of audio fed in,
 * counted at 2 bytes per sample, rather than from clock time.
 */
package com.syvonix.lib.applet.media.encode

import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat

class AudioEncoder(avManager: AVEncoderManager) :
    AbsAVEncoder<AudioEncoder.PcmChunk>(avManager, "video-encoder") {

    companion object {
        private val TAG = AudioEncoder::class.java.simpleName
    }

    private val sampleRate: Int = 44100
    private val channelCount: Int = 1
    private val bitRate: Int = 64000
    private var ptsOffsetUs: Long = 0L

    override fun createFormat(): MediaFormat {
        val format =
            MediaFormat.createAudioFormat(
                MediaFormat.MIMETYPE_AUDIO_AAC,
                sampleRate,
                channelCount
            )
        format.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_AUDIO_AAC)
        format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate)
        format.setInteger(
            MediaFormat.KEY_AAC_PROFILE,
            MediaCodecInfo.CodecProfileLevel.AACObjectLC
        )
        // Sets the codec's maximum input size to 8192 bytes.
        format.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 8192)

        return format
    }

    override fun createCodec(): MediaCodec {
        return MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_AAC)
    }

    override fun createOutputTrack(
        avManager: AVEncoderManager,
        outputFormat: MediaFormat
    ): AVEncoderManager.TrackWriter {
        // The !! relies on the manager's muxer still existing when the codec reports its output
        // format.
        return avManager.addAudioTrack(outputFormat)!!
    }

    override fun toBytes(data: PcmChunk): ByteArray {
        // Returns the array itself when it is exactly full; otherwise it returns a copy of the
        // first size bytes.
        return if (data.bytes.size == data.size) {
            data.bytes
        } else {
            val dst = ByteArray(data.size)
            System.arraycopy(data.bytes, 0, dst, 0, data.size)
            dst
        }
    }

    override fun getPresentationTimeUs(data: PcmChunk): Long {
        // Each chunk advances the clock by its duration at 88,200 bytes per second (44,100 × 1
        // channel × 2 bytes); a 4096-byte chunk adds 46,439 µs. The returned time marks the
        // chunk's end, so the first chunk gets 46,439 rather than 0.
        ptsOffsetUs += (data.size * 1.0 / (sampleRate * channelCount * 2) * 1000000).toLong()
        return ptsOffsetUs
    }

    override fun isEndOfStream(data: PcmChunk): Boolean {
        // A chunk whose size is smaller than its array counts as end of stream and is queued as an
        // empty END_OF_STREAM buffer.
        return data.bytes.size > data.size
    }

    override fun releaseEncoder() {
        super.releaseEncoder()
        ptsOffsetUs = 0L
    }

    /**
     * size is the number of valid bytes from the start of bytes; the constructor rejects a size
     * larger than the array.
     */
    class PcmChunk(val size: Int, val bytes: ByteArray) {
        init {
            if (size > bytes.size) {
                throw IllegalArgumentException("size can not be larger than bytes.size")
            }
        }
    }

}
