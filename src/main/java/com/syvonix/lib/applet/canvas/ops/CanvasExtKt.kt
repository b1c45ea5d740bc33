/*
 * Erases the whole canvas to transparent; CLEAR mode replaces pixels rather than blending over
 * them.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.PorterDuff

internal fun Canvas.clear() {
    drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR)
}
