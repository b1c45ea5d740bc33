/*
 * Compresses a local video from options.inputPath into options.outputPath with
 * VideoCompressBuilder, on the calling thread (compress) or through AsyncTaskFactory
 * (compressAsync). compress creates the output's parent directory, removes any old output, runs
 * the builder synchronously and judges success only by whether the output file exists afterwards.
 */
package com.syvonix.lib.applet.media.compress

import android.content.Context
import com.syvonix.lib.applet.ui.ArchiveFiles
import com.syvonix.lib.applet.utils.AsyncTaskFactory
import com.syvonix.lib.applet.utils.CallbackAsyncTask
import java.io.File
import kotlin.math.roundToInt

/**
 * 压缩本地视频到选项指定的输出路径
 *
 */
object VideoCompressor {
    fun compress(
        context: Context,
        options: CompressOptions,
        progressCallback: ((Float) -> Unit)? = null
    ): CompressResult {
        val startMills = System.currentTimeMillis()
        val file = File(options.outputPath)
        ArchiveFiles.ensureDir(file.parentFile)
        // Deleting first keeps a stale file from being reported as success when the new run writes
        // nothing.
        if (file.exists()) {
            file.delete()
        }
        VideoCompressBuilder
            .with(context)
            .load(options.inputPath)
            .setOutputPath(options.outputPath)
            .setMinSize(options.minSize)
            .setQuality(options.quality)
            .setMaxWidth(options.maxWidth)
            .setMaxHeight(options.maxHeight)
            .setSync(true)
            .setProgressListener(progressCallback?.let { ProgressListener(it) })
            .launch()
        return CompressResult(
            output = file,
            timeCostMills = System.currentTimeMillis() - startMills,
            isSuccess = file.exists()
        )
    }

    fun compressAsync(context: Context, options: CompressOptions): CallbackAsyncTask<Unit, CompressResult> {
        // The Float progress is scaled by 100 and rounded for the task's integer progress, e.g.
        // 0.456 becomes 46.
        return AsyncTaskFactory.runAsync<CompressResult> { progressUpdater ->
            compress(context, options) { percent ->
                progressUpdater.onProgress((percent * 100).roundToInt())
            }
        }
    }

    class CompressResult(
        val output: File,
        private val timeCostMills: Long,
        val isSuccess: Boolean
    ) {
        override fun toString(): String {
            // Integer division: 1999 ms prints as 1 sec.
            return "CompressResult(output=${output.absolutePath}, timeCostMills=${timeCostMills / 1000} sec, success=${isSuccess})"
        }
    }
}
