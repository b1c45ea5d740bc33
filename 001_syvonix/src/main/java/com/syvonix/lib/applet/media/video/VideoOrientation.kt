/*
 * Maps a player's fullscreen direction, either set explicitly or derived from the video's aspect,
 * to an Activity screen orientation.
 */
package com.syvonix.lib.applet.media.video

import android.content.pm.ActivityInfo

internal fun PlayerContract.Player.isVideoPortrait(): Boolean {
    return videoHeight > videoWidth
}

internal fun PlayerContract.Player.getActivityOrientationForFullscreen(): Int {
    // Any direction other than 90, -90 or 0 throws, so an explicit direction must be one of these
    // three.
    return when (val direction = getAutoFullscreenDirection()) {
        90 -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        -90 -> ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE
        0 -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        else -> throw IllegalStateException("Unknown direction=$direction")
    }
}

/** 获取全屏方向 */
internal fun PlayerContract.Player.getAutoFullscreenDirection(): Int {
    return arguments?.direction ?: if (isVideoPortrait()) {
        0
    } else {
        90
    }
}
