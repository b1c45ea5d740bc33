/*
 * Renders a cover's text label in a TextView that fills the content view. onApplyParams copies the
 * label's text, wrapping, size, letter spacing, alignment, color and weight onto the view. It then
 * calls setLineSpacing, which converts the requested lineHeight from dp to pixels and caps it with
 * maxLineHeight, the cover height split evenly over the text's lines. Any gap above the font
 * height is added as extra spacing. setLineSpacing runs last so that line counting and font
 * metrics see the final text, size and typeface.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.dp2pixels as dpToPixels
import com.syvonix.lib.applet.ext.screen.getTextLineCount
import com.syvonix.lib.applet.ext.screen.orDefault
import com.syvonix.lib.applet.ext.screen.orZero
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.utils.ColorUtil

class TextCoverAdapter(context: Context, iCover: Cover<TextCoverAdapter>, coverView: FrameLayout) : BaseCover(context, iCover, coverView) {


    /**
     * Maps textAlign to a gravity. For example, "center" gives CENTER_HORIZONTAL, while null or
     * any unknown value gives START.
     */
    private fun toGravity(align: String?): Int {
        return when (align) {
            "center" -> {
                Gravity.CENTER_HORIZONTAL
            }
            "right" -> {
                Gravity.END
            }
            else -> {
                Gravity.START
            }
        }
    }

    /**
     * Created on first use. The one-line limit set here is replaced by onApplyParams whenever a
     * label is present.
     */
    private val textView: TextView by lazy {
        TextView(context).apply {
            maxLines = 1
        }
    }

    /**
     * On API 28 and later, fallback fonts are kept from enlarging lines, so lines follow the main
     * font's metrics. The target height is the smaller of the requested height and the cap. For
     * example, a lineHeight of 24dp at density 2 is 48px; with a cap of 40 it becomes 40, and a
     * font height of 30 at multiplier 1 adds 10px. If the result is zero or less, spacing is left
     * unchanged, so lines never shrink below the font height.
     */
    private fun setLineSpacing(newlineHeight: Double?) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            textView.setFallbackLineSpacing(false)
        }
        val spacingExtra = textView.lineSpacingExtra
        val lineSpacingMultiplier = textView.lineSpacingMultiplier
        // getFontMetricsInt(null) returns the font's recommended line spacing in pixels.
        val fontHeight = textView.paint.getFontMetricsInt(null)
        val newlineHeightPx = newlineHeight?.let { it.dpToPixels(context) }.orZero().toInt()

        val maxLineHeightPx = maxLineHeight.orDefault(newlineHeightPx).toInt()
        val padding = if (newlineHeightPx > maxLineHeightPx) {
            maxLineHeightPx
        } else {
            newlineHeightPx
        }
        FinAppTrace.d(
            TAG,
            "newlineHeight: $padding, maxLineHeight: $maxLineHeightPx spacingExtra: $spacingExtra, lineSpacingMultiplier: $lineSpacingMultiplier, fontHeight: $fontHeight"
        )
        val add: Float = padding - fontHeight * lineSpacingMultiplier
        if (add > 0) {
            FinAppTrace.d(TAG, "setLineSpacing add: $add, lineSpacingMultiplier: $lineSpacingMultiplier")
            textView.setLineSpacing(add, lineSpacingMultiplier)
        }
    }

    // Largest line height that still fits every text line into the cover's height
    private val maxLineHeight: Int?
        get() {
            // Returns null when there is no position, when either side is under 1px, when no lines
            // are counted, or when the result is negative. For example, a 100dp-high cover at
            // density 2 is 200px; with no padding and 4 lines, that gives 50px per line.
            val position = iCover.coverParams.position ?: return null
            val width: Double = position.width.orZero().toDouble()
            val viewWidthPx = width.dpToPixels(context)

            val height = position.height.orZero()
            val viewHeightPx = height.dpToPixels(context)

            if (viewWidthPx < 1 || viewHeightPx < 1) {
                return null
            }

            val paddingTop = textView.paddingTop
            val paddingBottom = textView.paddingBottom

            // Counts the lines at the cover's pixel width, so wrapping and text size must already
            // be set.
            val lineCount = textView.getTextLineCount(viewWidthPx)
            FinAppTrace.d(TAG, "getMaxLineHeight lineCount: $lineCount")
            if (lineCount < 1) {
                return null
            }

            val maxLineHeight = (viewHeightPx - paddingTop - paddingBottom) / lineCount
            if (maxLineHeight < 0) {
                return null
            }
            return maxLineHeight
        }

    override fun onAttach(contentView: FrameLayout) {
        with(contentView) {
            addView(textView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        }
    }

    /**
     * Reads the label from iCover.coverParams, not the argument. A null label leaves the view
     * unchanged apart from the font padding.
     */
    override fun onApplyParams(coverParams: CoverParams) {
        // Font padding is off so the line height follows the font metrics used in setLineSpacing.
        textView.includeFontPadding = false
        val label = iCover.coverParams.label
        if (label != null) {
            textView.text = label.content.orEmpty()
            if (label.whiteSpace == "nowrap") {
                textView.isSingleLine = true
                textView.maxLines = 1
            } else {
                textView.isSingleLine = false
                textView.maxLines = Int.MAX_VALUE
            }
            // The setter takes sp, but the getter returns pixels. Dividing the label's
            // letterSpacing by that pixel size gives the em units letterSpacing expects. The zero
            // check avoids dividing by zero.
            textView.textSize = label.fontSize.orZero().toFloat()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                if (textView.textSize > 0f) {
                    textView.letterSpacing = label.letterSpacing.orZero().toFloat() / textView.textSize
                }
            }
            val gravity = toGravity(label.textAlign)
            // The cast below relies on onAttach having added the view to a FrameLayout. Gravity is
            // set on both the text and the view's layout params.
            textView.gravity = gravity
            (textView.layoutParams as FrameLayout.LayoutParams).gravity = gravity
            textView.setTextColor(ColorUtil.parseColor(label.color))
            textView.setTypeface(if ("bold" == label.fontWeight) Typeface.DEFAULT_BOLD else Typeface.DEFAULT)
            setLineSpacing(label.lineHeight)
        }
    }

    companion object {
        const val TAG = "CoverViewAdapter"
    }
}
