/*
 * Positions and styles a cover's container view from CoverParams given in dp and converted to
 * pixels. attachTo stores the params on the Cover and puts the container into its parent, or hands
 * the Cover to a parent Cover. It then lets the subclass attach content through onAttach and runs
 * applyLayout. applyLayout merges new params into the stored ones and sets the container's size,
 * margins, background, padding, transforms and z. It then calls the subclass hook and requests a
 * layout. Margins are made relative to a parent Cover's position or, without one, corrected by the
 * margins of ancestors up to the enclosing FinWebView.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.ext.screen.dipToPixel
import com.syvonix.lib.applet.ext.screen.dp2pixels as dpToPixels
import com.syvonix.lib.applet.ext.screen.orDefault
import com.syvonix.lib.applet.ext.screen.orZero
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.view.webview.FinWebView
import com.syvonix.lib.applet.utils.ColorUtil

abstract class BaseCover(
        val context: Context,
        val iCover: Cover<out BaseCover>,
        private val container: FrameLayout
) {

    companion object CoverDefaults

    abstract fun onApplyParams(coverParams: CoverParams)

    abstract fun onAttach(parent: FrameLayout)

    /**
     * Params must be stored before applyLayout runs, since applyLayout merges into
     * iCover.coverParams and reads the merged copy.
     */
    fun attachTo(parent: FrameLayout, coverParams: CoverParams) {
        iCover.coverParams = coverParams
        container.tag = coverParams.viewId

        // A plain FrameLayout parent gets the container at full width and content height; a Cover
        // parent is given the Cover itself through attachToParent instead.
        when (parent) {
            is Cover<*> -> parent.attachToParent(iCover)
            else -> parent.addView(container, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        }

        onAttach(iCover.contentView)

        applyLayout(coverParams)
    }

    fun applyLayout(params: CoverParams) {
        // Merging means a partial update keeps earlier values; the fields below read the merged
        // params, while onApplyParams at the end receives only the incoming ones.
        iCover.coverParams.update(params)

        val position = iCover.coverParams.position
        if (position != null) {
            // The cast expects FrameLayout.LayoutParams, which the addView branch of attachTo
            // supplies; a missing width or height becomes 0 pixels.
            val layoutParams = container.layoutParams as FrameLayout.LayoutParams

            layoutParams.width = dipToPixel(context, position.width.orZero().toFloat())
            layoutParams.height = dipToPixel(context, position.height.orZero().toFloat())

            when (val parent = iCover.parentCover) {
                is Cover<*> -> {
                    // In a keyboard accessory the position is used as is; otherwise both positions
                    // are absolute, so the parent's top and left are subtracted, e.g. child top
                    // 100dp and parent top 40dp at density 2 give 200 - 80 = 120 px.
                    if (iCover.coverParams.inKeyboardAccessory == true) {
                        layoutParams.topMargin = dipToPixel(context, position.top.orZero().toFloat())
                        layoutParams.leftMargin = dipToPixel(context, position.left.orZero().toFloat())
                    } else {
                        val parentPosition = parent.coverParams.position
                        val parentTop = dipToPixel(context, parentPosition?.top.orZero().toFloat())
                        val parentLeft = dipToPixel(context, parentPosition?.left.orZero().toFloat())
                        layoutParams.topMargin = dipToPixel(context, position.top.orZero().toFloat()) - parentTop
                        layoutParams.leftMargin = dipToPixel(context, position.left.orZero().toFloat()) - parentLeft
                    }
                }
                else -> {
                    var offsetLeft = 0
                    var offsetTop = 0
                    // The walk starts at the content view's parent and stops at the first
                    // FinWebView or at a parent that is not a View; the FinWebView's own margins
                    // are not counted.
                    var view: View? = iCover.contentView.parent as? View
                    while (view != null && view !is FinWebView) {
                        (view.layoutParams as? ViewGroup.MarginLayoutParams)?.let {
                            offsetLeft += it.leftMargin
                            offsetTop += it.topMargin
                        }
                        view = view.parent as? View
                    }
                    // 去除上层原生 View 的偏移
                    layoutParams.leftMargin =
                            dipToPixel(context, position.left.orZero().toFloat()) - offsetLeft
                    layoutParams.topMargin =
                            dipToPixel(context, position.top.orZero().toFloat()) - offsetTop
                }
            }
        }

        val style = iCover.coverParams.style
        if (style != null) {
            // The border color defaults to fully transparent; Color.parseColor throws
            // IllegalArgumentException on a string it cannot parse.
            container.background = createBorderBackground(
                    style.bgColor,
                    Color.parseColor(style.borderColor.orDefault("#00000000")),
                    style.borderWidth.orZero().toFloat(),
                    style.borderRadius.orZero().toFloat()
            )
            style.padding?.let {
                // Padding follows the order top, right, bottom, left; arrays with fewer than four
                // entries are ignored.
                if (it.size > 3) {
                    container.setPadding(
                            it[3].dpToPixels(context),  // left
                            it[0].dpToPixels(context),  // top
                            it[1].dpToPixels(context),  // right
                            it[2].dpToPixels(context)   // bottom
                    )
                }
            }
            // Scale, rotation and opacity change only when present, so an update without them
            // leaves the view's previous values in place.
            style.scaleX?.let {
                container.scaleX = it.toFloat()
            }
            style.scaleY?.let {
                container.scaleY = it.toFloat()
            }
            style.rotate?.let {
                container.rotation = it.toFloat()
            }
            style.opacity?.let {
                container.alpha = it.toFloat()
            }
        }

        // zIndex is converted to an Int before becoming the view's z, a property that exists only
        // from Lollipop on.
        iCover.coverParams.zIndex?.let {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                container.z = it.toInt().toFloat()
            }
        }

        // The subclass hook runs after the shared styling, so anything it sets on the container
        // wins; requestLayout makes the new size and margins take effect.
        onApplyParams(params)
        container.requestLayout()
    }

    /**
     * 创建带圆角和边框的背景
     */
    private fun createBorderBackground(
            bgColor: String?,
            borderColor: Int,
            borderWidth: Float,
            borderRadius: Float
    ): Drawable {
        val bgColorValue = ColorUtil.parseColor(bgColor)
        // One radius is used for all four corners, e.g. 8dp at density 3 gives 24px for each.
        val topLeftRadius = dipToPixel(context, borderRadius).toFloat()
        val topRightRadius = dipToPixel(context, borderRadius).toFloat()
        val bottomRightRadius = dipToPixel(context, borderRadius).toFloat()
        val bottomLeftRadius = dipToPixel(context, borderRadius).toFloat()
        return GradientDrawable().apply {
            shape = GradientDrawable.RECTANGLE
            // cornerRadii takes an x and a y radius per corner, in the order top-left, top-right,
            // bottom-right, bottom-left.
            cornerRadii = floatArrayOf(
                topLeftRadius, topLeftRadius,
                topRightRadius, topRightRadius,
                bottomRightRadius, bottomRightRadius,
                bottomLeftRadius, bottomLeftRadius
            )
            setStroke(borderWidth.dpToPixels(context), borderColor)
            setColor(bgColorValue)
        }
    }
}
