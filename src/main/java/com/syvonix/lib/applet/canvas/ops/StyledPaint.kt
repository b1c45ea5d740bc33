/*
 * A Paint that keeps separate fill and stroke settings (a color or a shader), a global alpha and
 * CSS-like font properties. It writes them into the real Paint fields only when applyFill,
 * applyStroke or applyFillAndStroke runs. Setters only record values, so a draw must call an apply
 * method after a change for it to take effect. Font setters rebuild the cached typeface, and
 * adjustBaselineY shifts a y coordinate to match the recorded baseline mode.
 */
package com.syvonix.lib.applet.canvas.ops

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Shader
import android.graphics.Typeface
import com.syvonix.lib.applet.client.FinAppTrace
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * 缓存用户设置的属性, 再在目标样式下指定正确的透明度
 */
class StyledPaint : Paint() {

    private var fillShader: Shader? = null
    private var fillColor: Int = Color.BLACK
    private var strokeShader: Shader? = null
    private var strokeColor: Int = Color.BLACK
    /**
     * Global alpha on a 0–255 scale, multiplied into a solid color's own alpha by scaleAlpha.
     */
    private var alpha = 255
    private var fontStyle: String = "normal"
    private var fontWeight: String = "normal"
    private var fontFamily: String = "sans-serif"
    private var typeface: Typeface = Typeface.DEFAULT
    private var baseline: String = "normal"

    init {
        isAntiAlias = true
        strokeWidth = 1.4f
    }

    private fun resolveTypeface(): Typeface {
        // Only the exact string "bold" selects bold, and any family other than serif or monospace
        // maps to sans-serif.
        val isBold = fontWeight == "bold"
        val family = when (fontFamily) {
            "serif" -> Typeface.SERIF
            "monospace" -> Typeface.MONOSPACE
            else -> Typeface.SANS_SERIF
        }
        return if (fontStyle == "italic") {
            Typeface.create(family, if (isBold) Typeface.BOLD_ITALIC else Typeface.ITALIC)
        } else {
            Typeface.create(family, if (isBold) Typeface.BOLD else Typeface.NORMAL)
        }
    }

    private fun scaleAlpha(color: Int): Int {
        // With alpha 128 and a color alpha of 100, 128/255*100 rounds to 50; the result is clamped
        // to 0..255.
        return min(255, max(0, (alpha / 255f * Color.alpha(color)).roundToInt()))
    }

    /**
     * Restores the construction defaults so that a reused paint carries no earlier fill, stroke or
     * font state.
     */
    override fun reset() {
        super.reset()
        isAntiAlias = true
        strokeWidth = 1.4f
        fillShader = null
        fillColor = Color.BLACK
        alpha = 255
        strokeShader = null
        strokeColor = Color.BLACK
        fontStyle = "normal"
        fontWeight = "normal"
        fontFamily = "sans-serif"
        typeface = Typeface.DEFAULT
        baseline = "normal"
    }

    override fun set(src: Paint?) {
        super.set(src)
        // The cached fields are copied only when the source is also a StyledPaint; a plain Paint
        // copies just the base state.
        if (src is StyledPaint) {
            fillShader = src.fillShader
            fillColor = src.fillColor
            strokeShader = src.strokeShader
            strokeColor = src.strokeColor
            alpha = src.alpha
            fontStyle = src.fontStyle
            fontWeight = src.fontWeight
            fontFamily = src.fontFamily
            typeface = src.typeface
            baseline = src.baseline
        }
    }

    fun setFillShader(shader: Shader) {
        fillShader = shader
    }

    fun setFillColor(color: Int) {
        // A color clears any fill shader, so the next applyFill uses the color.
        fillShader = null
        fillColor = color
    }

    fun setStrokeShader(shader: Shader) {
        strokeShader = shader
    }

    fun setStrokeColor(color: Int) {
        strokeShader = null
        strokeColor = color
    }

    /**
     * Not clamped here; scaleAlpha clamps only the solid-color product, while shader paths pass
     * this value to setAlpha as it is.
     */
    fun setGlobalAlpha(alpha: Int) {
        this.alpha = alpha
    }

    fun setFontStyle(style: String) {
        fontStyle = style
        typeface = resolveTypeface()
    }

    fun setFontWeight(weight: String) {
        fontWeight = weight
        typeface = resolveTypeface()
    }

    fun setFontFamily(family: String) {
        fontFamily = family
        typeface = resolveTypeface()
    }

    fun setTextBaseline(baseline: String) {
        this.baseline = baseline
    }

    /**
     * 不同的 textBaseline 应该对应于与 baseline 方向相反的偏移量
     */
    fun adjustBaselineY(y: Float): Float {
        FinAppTrace.d(
            "MyPaint",
            "getTextBaselineYOf(leading=" + fontMetrics.leading +
                    ", top=" + fontMetrics.top +
                    ", ascent=" + fontMetrics.ascent +
                    ", descent=" + fontMetrics.descent +
                    ", bottom=" + fontMetrics.bottom +
                    ") "
        )

        // Ascent is negative above the baseline, so with ascent -30, descent 8 and y 100, "top"
        // gives 130, "middle" gives 111 and "bottom" gives 92.
        return when (baseline) {
            "top", "hanging" -> {
                y - fontMetrics.ascent
            }
            "middle" -> {
                y - (fontMetrics.ascent + fontMetrics.descent) / 2
            }
            "bottom", "ideographic" -> {
                y - fontMetrics.descent
            }
            else -> {
                y
            }
        }
    }

    fun applyFill(): StyledPaint {
        style = Style.FILL
        color = fillColor
        shader = fillShader
        setTypeface(typeface)
        // A shader fill uses the global alpha alone, while a solid color combines it with the
        // color's own alpha.
        setAlpha(if (fillShader != null) alpha else scaleAlpha(fillColor))
        return this
    }

    fun applyStroke(): StyledPaint {
        style = Style.STROKE
        color = strokeColor
        shader = strokeShader
        setTypeface(typeface)
        setAlpha(if (strokeShader != null) alpha else scaleAlpha(strokeColor))
        return this
    }

    fun applyFillAndStroke(): StyledPaint {
        style = Style.FILL_AND_STROKE
        // Clears the shader and keeps the color and typeface already set, applying the unscaled
        // global alpha.
        shader = null
        setAlpha(alpha)
        return this
    }

}
