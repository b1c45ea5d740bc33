/*
 * Computes a target width, height and bitrate for re-encoding a video to H.264 (AVC) from the
 * source file's own metadata. The builder reads the source size and bitrate once. Then scale or
 * fitWidth sets an even target size, scaleBitrate sets the bitrate, and build fits these to the
 * device's AVC encoder before returning the immutable config. Targets start at zero, so skipping a
 * step leaves that value at zero or at the encoder's lower limit.
 */
package com.syvonix.lib.applet.media.videoencode

import android.media.MediaCodec
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Build
import android.util.Range
import com.syvonix.lib.applet.media.camera.closeRetriever
import java.io.IOException
import kotlin.math.max
import kotlin.math.roundToInt

class VideoEncodeConfig private constructor(
    val width: Int,
    val height: Int,
    val bitrate: Int
) {
    companion object VideoEncodeConfigFactory {
        fun create(sourcePath: String?): VideoEncodeConfig {
            // Aims for a tenth of the source but keeps the width at 176 or more: a 1280-wide
            // source gives ratio 176/1280 = 0.1375, so width 176, while a 1920x1080 source gives
            // 192x108.
            return createBuilder(sourcePath).fitWidth(0.1f, 176).scaleBitrate(0.1f).build()
        }

        fun createBuilder(sourcePath: String?): VideoEncodeConfigBuilder {
            return VideoEncodeConfigBuilder(sourcePath)
        }
    }

    class VideoEncodeConfigBuilder(sourcePath: String?) {
        private val sourceWidth: Int
        private val sourceHeight: Int
        private val sourceBitrate: Int

        private var targetWidth: Int = 0
        private var targetHeight: Int = 0
        private var targetBitrate: Int = 0

        /**
         * A missing or non-numeric metadata value makes Integer.valueOf throw out of the
         * constructor, and the finally block still closes the retriever.
         */
        init {
            val retriever = MediaMetadataRetriever()
            try {
            retriever.setDataSource(sourcePath)
            sourceWidth = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH))
            sourceHeight = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT))
            sourceBitrate = Integer.valueOf(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_BITRATE))
            } finally {
                closeRetriever(retriever)
            }
        }

        /**
         * Zero or negative scales throw and scales above 1 are capped, so the target never exceeds
         * the source. Odd results lose one pixel, e.g. 1279*0.5 = 639.5 → 639 → 638.
         */
        fun scale(scale: Float): VideoEncodeConfigBuilder {
            if (scale > 0.0f) {
                val realScale = scale.coerceAtMost(1f)
                targetWidth = (sourceWidth * realScale).toInt()
                targetHeight = (sourceHeight * realScale).toInt()
                if (targetWidth % 2 != 0) {
                    targetWidth--
                }
                if (targetHeight % 2 != 0) {
                    targetHeight--
                }
            } else {
                throw IllegalArgumentException("scale must > 0.0")
            }
            return this
        }

        fun fitWidth(scale: Float, threshold: Int): VideoEncodeConfigBuilder {
            // This ratio would make the width exactly threshold. Above 1 the source is already
            // narrower, so the given scale is used unchanged.
            val w = threshold * 1f / sourceWidth
            if (w <= 1) {
                scale(max(scale, w))
            } else {
                scale(scale)
            }
            return this
        }

        fun scaleBitrate(scale: Float): VideoEncodeConfigBuilder {
            if (scale > 0.0f) {
                val realScale = scale.coerceAtMost(1f)
                // Rounded to nearest: 2,000,000 bps at 0.1 gives 200,000.
                targetBitrate = (sourceBitrate * realScale).roundToInt()
            } else {
                throw IllegalArgumentException("scale must > 0.0")
            }
            return this
        }

        fun build(): VideoEncodeConfig {
            // Capability queries need API 21, so older devices keep the raw targets. An
            // IOException from creating the encoder also leaves them unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                try {
                    searchSupportedSize()
                } catch (e: IOException) {
                    e.printStackTrace()
                }
            }
            return VideoEncodeConfig(targetWidth, targetHeight, targetBitrate)
        }

        private fun searchSupportedSize() {
            val codec = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
            try {
            val videoCapabilities = codec
                .codecInfo
                .getCapabilitiesForType(MediaFormat.MIMETYPE_VIDEO_AVC)
                .videoCapabilities
            val bitrateRange = videoCapabilities.bitrateRange
            // Each value is clamped into its own supported range, and width and height are checked
            // as a pair only afterwards.
            targetBitrate = targetBitrate.coerceAtLeast(bitrateRange.lower).coerceAtMost(bitrateRange.upper)

            val widthRange = videoCapabilities.supportedWidths
            targetWidth = targetWidth.coerceAtLeast(widthRange.lower).coerceAtMost(widthRange.upper)

            val heightRange = videoCapabilities.supportedHeights
            targetHeight = targetHeight.coerceAtLeast(heightRange.lower).coerceAtMost(heightRange.upper)

            var heights: Range<Int>? = null
            val isSmallWidth = targetWidth < (widthRange.lower + widthRange.upper) / 2

            // Step the width by 2 (wrapping around the supported range) until the encoder reports heights for it
            while (heights == null) {
                // The search runs only while the width stays below the source width. Once stepping
                // or wrapping reaches it, the loop ends with heights null and the height step is
                // skipped.
                if (targetWidth < sourceWidth) {
                    try {
                        heights = videoCapabilities.getSupportedHeightsFor(targetWidth)
                    } catch (e: Throwable) {
                        when (isSmallWidth) {
                            true -> {
                                targetWidth += 2
                                if (targetWidth > widthRange.upper) {
                                    targetWidth = widthRange.lower
                                }
                            }
                            false -> {
                                targetWidth -= 2
                                if (targetWidth < widthRange.lower) {
                                    targetWidth = widthRange.upper
                                }
                            }
                        }
                    }
                } else break
            }

            // Move the height towards the middle of the allowed range until the size is supported
            if (heights == null) return
            var tempHeight = targetHeight
            // The direction is fixed here. Heights in the lower half step up by 2 until the size
            // is supported or the source height or range top is reached, and others step down
            // until the range bottom. On hitting a bound, the last tried height is kept even if
            // unsupported.
            val isSmallHeight = targetHeight < (heights!!.lower + heights.upper) / 2
            while (!videoCapabilities.isSizeSupported(targetWidth, tempHeight)) {
                if (isSmallHeight) {
                    if (tempHeight >= sourceHeight || tempHeight >= heights.upper) {
                        break
                    }
                    tempHeight += 2
                } else {
                    if (tempHeight <= heights.lower) {
                        break
                    }
                    tempHeight -= 2
                }
            }
            targetHeight = tempHeight
            } finally {
                // Released even when a capability query throws.
                codec.release()
            }
        }

    }
}
