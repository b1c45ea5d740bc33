/*
 * Gradient fill or stroke style whose shader is built on the first applyFill or applyStroke and
 * then cached, so the JSON is read only once. The type picks LinearGradient or RadialGradient. An
 * unknown type throws IllegalArgumentException only at that first apply, not at construction. Each
 * stops entry is [offset, [r, g, b, a]], and both gradients use CLAMP tile mode.
 */
package com.syvonix.lib.applet.canvas.paint.style

import android.content.Context
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.RadialGradient
import android.graphics.Shader
import com.syvonix.lib.applet.canvas.ops.Canvas2DContext
import com.syvonix.lib.applet.canvas.ops.StyledPaint
import com.syvonix.lib.applet.ext.screen.getColorChannel
import org.json.JSONArray

class GradientStyle(
    canvasContext: Canvas2DContext,
    type: String,
    private val position: JSONArray,
    private val stops: JSONArray
) : Style(canvasContext, type) {

    private lateinit var gradient: Shader

    private fun createShader(context: Context) {
        // Cached after the first build, so the same Shader serves every later fill and stroke.
        if (::gradient.isInitialized) {
            return
        }
        gradient = when (type) {
            "linear" -> {
                // positions and colors get one slot per stop, so their lengths always match. For
                // stops [[0, red], [1, blue]], positions is [0, 1] and colors holds red then blue.
                val positionCount = stops.length()
                val positions = FloatArray(positionCount)
                val colors = IntArray(positionCount)
                for (i in 0 until positionCount) {
                    val p = stops.getJSONArray(i)
                    positions[i] = p.getDouble(0).toFloat()
                    val rgba = p.getJSONArray(1)
                    val color = Color.argb(
                        rgba.getColorChannel(3),
                        rgba.getColorChannel(0),
                        rgba.getColorChannel(1),
                        rgba.getColorChannel(2)
                    )
                    colors[i] = color
                }
                // position holds x0, y0, x1, y1. CLAMP carries the edge colors past the two end
                // points.
                LinearGradient(
                    position.getDouble(0).toFloat(),
                    position.getDouble(1).toFloat(),
                    position.getDouble(2).toFloat(),
                    position.getDouble(3).toFloat(),
                    colors,
                    positions,
                    Shader.TileMode.CLAMP
                )
            }
            "radial" -> {
                val positionCount = stops.length()
                val positions = FloatArray(positionCount)
                val colors = IntArray(positionCount)
                for (i in 0 until positionCount) {
                    val p = stops.getJSONArray(i)
                    positions[i] = p.getDouble(0).toFloat()
                    val rgba = p.getJSONArray(1)
                    val color = Color.argb(
                        rgba.getColorChannel(3),
                        rgba.getColorChannel(0),
                        rgba.getColorChannel(1),
                        rgba.getColorChannel(2)
                    )
                    colors[i] = color
                }
                position.length()
                // Here position holds cx, cy and radius; only those first three values are read.
                RadialGradient(
                    position.getDouble(0).toFloat(),
                    position.getDouble(1).toFloat(),
                    position.getDouble(2).toFloat(),
                    colors,
                    positions,
                    Shader.TileMode.CLAMP
                )
            }
            else -> throw IllegalArgumentException(
                "Create GradientStyle($type, $position, $stops) error, unknown type($type)."
            )
        }
    }

    /**
     * Builds the shader on demand, then sets it as the fill shader.
     */
    override fun applyFill(context: Context, paint: StyledPaint) {
        createShader(context)
        paint.setFillShader(gradient)
    }

    /**
     * Uses the same Shader object as applyFill, so a style applied as both fill and stroke shares
     * one shader.
     */
    override fun applyStroke(context: Context, paint: StyledPaint) {
        createShader(context)
        paint.setStrokeShader(gradient)
    }

    /**
     * Nothing to reset: the cached shader is kept.
     */
    override fun reset() {
    }

}
