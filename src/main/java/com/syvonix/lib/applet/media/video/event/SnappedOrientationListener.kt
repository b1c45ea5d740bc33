/*
 * Snaps raw orientation angles into three buckets and calls onOrientationSnapped only when the
 * bucket changes, so subclasses see one call per change rather than one per sensor reading.
 */
package com.syvonix.lib.applet.media.video.event

import android.content.Context
import android.view.OrientationEventListener

/**
 * Reports the device orientation snapped to 0, 90 or -90 degrees whenever the snapped value changes.
 */
internal abstract class SnappedOrientationListener(context: Context?) : OrientationEventListener(context) {
    /**
     * Starts outside every bucket, so the first known reading is always reported.
     */
    private var lastOrientation = -1

    final override fun onOrientationChanged(orientation: Int) {
        if (orientation == ORIENTATION_UNKNOWN) return
        var newOrientation: Int
        // 0–45 and 315–359 map to 0, 46–179 to -90 and 180–314 to 90; for example, 100 gives -90
        // and 200 gives 90.
        newOrientation = if (orientation in 0..45 || orientation >= 315) {
            0
        } else if (orientation < 180 || orientation >= 315) {
            -90
        } else {
            90
        }
        if (lastOrientation != newOrientation) {
            onOrientationSnapped(newOrientation)
            lastOrientation = newOrientation
        }
    }

    abstract fun onOrientationSnapped(orientation: Int)

}
