package com.syvonix.lib.applet.media.compress

import android.content.Context
import android.net.Uri
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.media.videoencode.VideoCompressTask
import java.io.File

/**
 * Runs one compression of a video to the output path: a source not larger than minSize KB is
 * copied as it is; otherwise it is re-encoded at the quality (bitrate, bits per second) with a
 * frame of maxWidth x maxHeight (0 keeps the source's side).
 */
class VideoCompressBuilder private constructor(private val context: Context) {

    private var inputPath: String = ""
    private var outputPath: String = ""
    private var minSize = 0
    private var quality = 0
    private var maxWidth = 0
    private var maxHeight = 0
    private var sync = false
    private var progressListener: ProgressListener? = null

    fun load(path: String): VideoCompressBuilder {
        inputPath = path
        return this
    }

    fun setOutputPath(path: String): VideoCompressBuilder {
        outputPath = path
        return this
    }

    fun setMinSize(minSize: Int): VideoCompressBuilder {
        this.minSize = minSize
        return this
    }

    fun setQuality(quality: Int): VideoCompressBuilder {
        this.quality = quality
        return this
    }

    fun setMaxWidth(maxWidth: Int): VideoCompressBuilder {
        this.maxWidth = maxWidth
        return this
    }

    fun setMaxHeight(maxHeight: Int): VideoCompressBuilder {
        this.maxHeight = maxHeight
        return this
    }

    /** true runs launch on the calling thread; false on a new thread. */
    fun setSync(sync: Boolean): VideoCompressBuilder {
        this.sync = sync
        return this
    }

    fun setProgressListener(listener: ProgressListener?): VideoCompressBuilder {
        progressListener = listener
        return this
    }

    /** A failure is logged and leaves no output file. */
    fun launch() {
        if (sync) {
            compress()
        } else {
            Thread({ compress() }, "ImageBuilder").start()
        }
    }

    private fun isContent() = inputPath.startsWith("content:") || inputPath.startsWith("file:")

    private fun compress() {
        try {
            if (minSize > 0 && sourceLength() in 0..minSize * 1024L) {
                copySource()
                progressListener?.onProgress(1f)
                return
            }
            VideoCompressTask(inputPath, outputPath, maxWidth, maxHeight, quality, context, null)
                .transcodeBlocking { progressListener?.onProgress(it) }
        } catch (e: Throwable) {
            FinAppTrace.e(TAG, "compress $inputPath failed: ${e.message}")
            File(outputPath).delete()
        }
    }

    private fun sourceLength(): Long = if (isContent()) {
        context.contentResolver.openAssetFileDescriptor(Uri.parse(inputPath), "r")?.use { it.length } ?: 0L
    } else {
        File(inputPath).length()
    }

    private fun copySource() {
        val input = if (isContent()) {
            context.contentResolver.openInputStream(Uri.parse(inputPath))
        } else {
            File(inputPath).inputStream()
        } ?: throw IllegalStateException("cannot open $inputPath")
        input.use { source ->
            File(outputPath).outputStream().use { source.copyTo(it) }
        }
    }

    companion object {
        private const val TAG = "ImageBuilder"

        fun with(context: Context): VideoCompressBuilder = VideoCompressBuilder(context)
    }
}
