/*
 * Builds a new PorterDuffXfermode on each call by translating the blend name at index 0 into a
 * PorterDuff mode.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import org.json.JSONArray

internal class XfermodeFactory(
    private val array: JSONArray
) : Function0<PorterDuffXfermode> {

    override fun invoke(): PorterDuffXfermode {
        // optString does not return null here, so the when below always receives a string.
        val mode = array.optString(0)
        // "lighter" maps to ADD, source-* names map to SRC_* and destination-* names map to DST_*;
        // any other name, including a missing one, falls back to SRC, which replaces the
        // destination outright.
        val xferMode = when (mode) {
            "xor" -> PorterDuff.Mode.XOR
            "multiply" -> PorterDuff.Mode.MULTIPLY
            "screen" -> PorterDuff.Mode.SCREEN
            "overlay" -> PorterDuff.Mode.OVERLAY
            "darken" -> PorterDuff.Mode.DARKEN
            "lighten" -> PorterDuff.Mode.LIGHTEN
            "lighter" -> PorterDuff.Mode.ADD
            "source-over" -> PorterDuff.Mode.SRC_OVER
            "source-in" -> PorterDuff.Mode.SRC_IN
            "source-out" -> PorterDuff.Mode.SRC_OUT
            "source-atop" -> PorterDuff.Mode.SRC_ATOP
            "destination-over" -> PorterDuff.Mode.DST_OVER
            "destination-in" -> PorterDuff.Mode.DST_IN
            "destination-out" -> PorterDuff.Mode.DST_OUT
            "destination-atop" -> PorterDuff.Mode.DST_ATOP
            else -> PorterDuff.Mode.SRC
        }
        return PorterDuffXfermode(xferMode)
    }
}
