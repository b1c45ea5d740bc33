/*
 * A transparent FrameLayout that holds a hidden PipPlayerView and, added after it and so drawn
 * above, a hidden VideoPlayerView that fills the parent. showFullscreen and hideFullscreen toggle
 * and return that same full-size view.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.d.screen.dp2pixels as dp2px

class FullscreenPlayer(context: Context) : FrameLayout(context) {

    private var bounds: Rect? = null

    private val controller: PipPlayerView = PipPlayerView(context).apply {
        // On internal close, bounds is reset to null and the view is set to GONE.
        setOnInternalClose {
            bounds = null
            visibility = View.GONE
        }
    }

    private val fullscreenView: VideoPlayerView = VideoPlayerView(context).apply {
        visibility = View.GONE
        tag = "FullscreenPlayer"
    }

    fun showFullscreen(): VideoPlayerView {
        fullscreenView.visibility = View.VISIBLE
        return fullscreenView
    }

    fun hideFullscreen(): VideoPlayerView {
        fullscreenView.visibility = View.GONE
        fullscreenView.coverView.release()
        // Posted so that SurfaceClearer is installed on a later pass of the main loop, after the
        // view is hidden and its cover released. SurfaceClearer then paints the surface opaque
        // black.
        post {
            fullscreenView.setSurfaceCallback(SurfaceClearer)
        }
        return fullscreenView
    }

    init {
        // 以下计算结果未被使用
        16.dp2px(context)
        context.resources.displayMetrics.density
        context.resources.displayMetrics.density
        setBackgroundColor(Color.TRANSPARENT)
        controller.visibility = View.GONE
        addView(controller)
        addView(fullscreenView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    companion object
}
