/*
 * Base for fill and stroke styles. The Factory reads the kind from element 0 of a JSON array and
 * builds a PatternStyle, GradientStyle or ColorStyle from the elements after it. Any other kind
 * throws IllegalArgumentException. Subclasses then apply themselves to a StyledPaint as fill or
 * stroke.
 */
package com.syvonix.lib.applet.canvas.paint.style

import android.content.Context
import com.syvonix.lib.applet.canvas.ops.Canvas2DContext
import com.syvonix.lib.applet.canvas.ops.StyledPaint
import org.json.JSONArray

abstract class Style(val canvasContext: Canvas2DContext, val type: String) {

    companion object Factory {

        /**
         * For example, ["normal", [r, g, b, a]] gives a ColorStyle, and ["linear", [x0, y0, x1,
         * y1], stops] gives a GradientStyle.
         */
        fun create(canvasContext: Canvas2DContext, style: JSONArray): Style {
            val type = style.getString(0)
            return when (type) {
                "pattern" -> {
                    PatternStyle(
                        canvasContext,
                        type,
                        style.getString(1),
                        style.getString(2)
                    )
                }
                "linear", "radial" -> {
                    // The arrays are not checked here; they are only read when the shader is first
                    // built.
                    GradientStyle(
                        canvasContext,
                        type,
                        style.optJSONArray(1),
                        style.optJSONArray(2)
                    )
                }
                "normal" -> {
                    ColorStyle(
                        canvasContext,
                        type,
                        style.getJSONArray(1)
                    )
                }
                else -> throw IllegalArgumentException("Create Style($type) error, unknown type($type).")
            }
        }

    }

    abstract fun applyFill(context: Context, paint: StyledPaint)

    abstract fun applyStroke(context: Context, paint: StyledPaint)

    abstract fun reset()

}
