/*
 * Reduces raw device orientation degrees to three screen rotations and calls onScreenRotated only
 * when that rotation changes.
 */
package com.syvonix.lib.applet.media.video.event

import android.content.Context
import android.view.OrientationEventListener

abstract class OrientationListener(context: Context?) : OrientationEventListener(context) {

    private var lastOrientation = ORIENTATION_UNKNOWN

    final override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) return
        // For example, 30 or 320 gives 0, 200 gives 90, and 46 to 179 give -90; unknown readings
        // return early without touching lastOrientation.
        val screenOrientation = when {
            orientation in 0..45 || orientation >= 315 -> {
                0
            }
            orientation in 180..314 -> {
                90
            }
            else -> -90
        }
        if (lastOrientation != screenOrientation) {
            onScreenRotated(screenOrientation)
            lastOrientation = screenOrientation
        }
    }

    abstract fun onScreenRotated(orientation: Int)
}
