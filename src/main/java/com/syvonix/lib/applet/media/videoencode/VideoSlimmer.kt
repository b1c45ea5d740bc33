package com.syvonix.lib.applet.media.videoencode

import java.io.File

/**
 * Re-encodes a video file to a smaller size and bitrate (VideoEncodeConfig); the audio track is
 * copied as it is.
 */
object VideoSlimmer {

    /**
     * Callbacks of one compression, all on the main thread: onStart, then onProgress while it runs,
     * then onSuccess, onError or onCancel, and last onComplete with the time it took.
     */
    interface CompressListener {
        fun onStart()

        fun onSuccess(compressedFile: File)

        /**
         * progress runs from 0 to 1; timeCost is the time spent so far in milliseconds.
         */
        fun onProgress(progress: Float, timeCost: Long)

        fun onError(error: Throwable?)

        fun onCancel()

        fun onComplete(timeCost: Long)
    }

    /**
     * Starts compressing srcPath into dstPath on a worker thread and returns the running task.
     */
    fun compress(
        srcPath: String,
        dstPath: String,
        config: VideoEncodeConfig,
        listener: CompressListener
    ): VideoCompressTask {
        return VideoCompressTask(srcPath, dstPath, config, listener).also { it.start() }
    }
}
