package com.syvonix.lib.applet.gifview

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Movie
import android.os.Handler
import android.os.Looper
import android.os.SystemClock

/**
 * Decodes GIF data and plays it in a loop on the main thread, handing each frame to the
 * [GifFrameListener] as one reused bitmap.
 */
class GifAdapter {

    interface GifFrameListener {
        fun onFrame(bitmap: Bitmap?)
    }

    private val handler = Handler(Looper.getMainLooper())
    private var listener: GifFrameListener? = null
    private var movie: Movie? = null
    private var frame: Bitmap? = null
    private var startTime = 0L
    private var running = false

    private val frameTask = object : Runnable {
        override fun run() {
            if (!running) return
            drawFrame()
            handler.postDelayed(this, FRAME_INTERVAL)
        }
    }

    val width: Int
        get() = movie?.width() ?: 0

    val height: Int
        get() = movie?.height() ?: 0

    fun setFrameListener(listener: GifFrameListener?) {
        this.listener = listener
    }

    /**
     * Replaces what is played and starts from the first frame; data that is not a GIF shows
     * nothing.
     */
    fun setData(data: ByteArray) {
        stop()
        movie = Movie.decodeByteArray(data, 0, data.size)
        frame = null
        reset()
    }

    /**
     * Plays from the first frame again.
     */
    fun reset() {
        startTime = SystemClock.uptimeMillis()
        if (movie == null) {
            listener?.onFrame(null)
            return
        }
        running = true
        handler.removeCallbacks(frameTask)
        handler.post(frameTask)
    }

    fun stop() {
        running = false
        handler.removeCallbacks(frameTask)
    }

    fun release() {
        stop()
        movie = null
        frame = null
    }

    private fun drawFrame() {
        val movie = movie ?: return
        val w = movie.width()
        val h = movie.height()
        if (w <= 0 || h <= 0) return
        val bitmap = frame ?: Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).also { frame = it }
        val duration = movie.duration()
        val elapsed = SystemClock.uptimeMillis() - startTime
        movie.setTime(if (duration > 0) (elapsed % duration).toInt() else 0)
        bitmap.eraseColor(0)
        movie.draw(Canvas(bitmap), 0f, 0f)
        listener?.onFrame(bitmap)
    }

    private companion object {
        const val FRAME_INTERVAL = 40L
    }
}
