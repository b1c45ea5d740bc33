/*
 * Picks a fullscreen direction in degrees for a player context and turns it into an activity
 * screen orientation, plus a playback-state threshold check.
 */
package com.syvonix.lib.applet.media.video

import android.content.pm.ActivityInfo

import com.syvonix.lib.applet.media.video.player.PlayerContext

val PlayerContext.autoFullscreenDirection: Int
    get() {
        val direction = options?.direction
        // An explicit direction option wins; otherwise a taller-than-wide video gives 0 and any
        // other video, square included, gives 90.
        return direction ?: if (isVideoPortrait) 0 else 90
    }

val PlayerContext.isVideoPortrait: Boolean
    get() = height > width

val PlayerContext.activityOrientationForFullscreen: Int
    get() {
        val direction = autoFullscreenDirection
        // A direction other than 0, 90 or -90, possible only through the option, throws
        // IllegalStateException.
        return when (direction) {
            0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
            90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            -90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
            else -> throw IllegalStateException("Unknown direction=$direction")
        }
    }

fun PlayerContext.isAtLeast(state: Int): Boolean {
    // the states 8 and -1 never count as reached
    return getPlaybackState() >= state && state != 8 && state != -1
}
