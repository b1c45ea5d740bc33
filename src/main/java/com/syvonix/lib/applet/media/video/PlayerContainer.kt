/*
 * Stacks two players in one transparent FrameLayout, a floating PipPlayerView and a full-size
 * DanmuVideoView, and both start hidden. showFullscreen and hideFullscreen only switch the
 * full-size player's visibility and return that same instance.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.view.View
import android.widget.FrameLayout

class PlayerContainer constructor(context: Context) : FrameLayout(context) {

    private val pipPlayer = PipPlayerView(context).apply {
        // When the floating player is closed from its own button, the stored rect is cleared and
        // the floating player is hidden.
        setOnInternalClose {
            this@PlayerContainer.visibleRect = null
            visibility = GONE
        }
    }

    private val fullscreenPlayer = DanmuVideoView(context).apply {
        visibility = GONE

        tag = "FullscreenPlayer"
    }

    private var visibleRect: Rect? = null

    fun showFullscreen(): DanmuVideoView {
        fullscreenPlayer.visibility = View.VISIBLE

        return fullscreenPlayer
    }

    fun hideFullscreen(): DanmuVideoView {
        fullscreenPlayer.visibility = View.GONE

        return fullscreenPlayer
    }

    init {
        setBackgroundColor(Color.TRANSPARENT)

        pipPlayer.apply {
            visibility = GONE
        }
        addView(pipPlayer)

        // Added last, so it draws above the floating player while visible.
        addView(fullscreenPlayer, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }
}
