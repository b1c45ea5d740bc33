/*
 * Extension helpers for Android views: they reach the toolbar's private navigation and logo views
 * through reflection, keep at most one delayed callback per view in a view tag, count the lines a
 * TextView's text needs at a given width, find the caret's line, and judge from the root view's
 * visible bounds whether a navigation bar takes screen space.
 */
package com.syvonix.lib.applet.ext.screen

import android.annotation.TargetApi
import android.graphics.Rect
import android.graphics.drawable.Drawable
import android.os.Build
import android.support.v7.widget.Toolbar
import android.text.Layout
import android.text.StaticLayout
import android.text.TextDirectionHeuristics
import android.util.Log
import android.view.View
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.TextView

import com.syvonix.uniplugins_mopsdk.R

/**
 * Replaces the background of the toolbar's navigation button, and does nothing when the button
 * cannot be reached or does not exist yet.
 */
internal fun Toolbar.setNavigationButton(drawable: Drawable?) {
    getNavigationButton()?.background = drawable
}

/**
 * Reads the toolbar's private navigation button field by reflection. Any failure, such as a
 * missing field, is logged and yields null, and so does a value that is not an ImageButton.
 */
internal fun Toolbar.getNavigationButton(): ImageButton? {
    return try {
        val field = Toolbar::class.java.getDeclaredField("mNavButtonView")
        field.isAccessible = true
        field.get(this) as? ImageButton
    } catch (e: Exception) {
        Log.e("View", "setNavigationButton", e)
        null
    }
}

internal fun Toolbar.getNavigationLogo(): ImageView? {
    return try {
        val field = Toolbar::class.java.getDeclaredField("mLogoView")
        field.isAccessible = true
        field.get(this) as? ImageView
    } catch (e: Exception) {
        Log.e("View", "setNavigationLogo", e)
        null
    }
}

internal fun View.isVisible(): Boolean {
    return visibility == View.VISIBLE
}

/**
 * The view's tag holds only one remembered runnable, so a new call cancels the pending one first.
 * The wrapper clears the tag before it runs the callback, so a callback that posts again keeps its
 * new entry.
 */
internal fun View.postDelayWithRemember(delayMillis: Long, callback: Runnable) {
    cancelRememberedPostDelayed()
    val runnable = Runnable {
        setTag(R.id.fin_applet_delay_runnable, null)
        callback.run()
    }
    setTag(R.id.fin_applet_delay_runnable, runnable)
    postDelayed(runnable, delayMillis)
}

internal fun View.cancelRememberedPostDelayed() {
    (getTag(R.id.fin_applet_delay_runnable) as? Runnable)?.let {
        removeCallbacks(it)
        setTag(R.id.fin_applet_delay_runnable, null)
    }
}

/**
 * Lays the text out at the given width minus the compound padding, for example 300 − 10 − 10 = 280
 * px, then caps the line count by maxLines. A negative maxLines means no cap: 5 laid-out lines
 * give 2 with maxLines 2, and 5 with maxLines −1.
 */
internal fun TextView.getTextLineCount(width: Int): Int {
    val contentWidth = width - compoundPaddingLeft - compoundPaddingRight
    val layout = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        createBuilderLayout(contentWidth)
    } else {
        createStaticLayout(contentWidth)
    }
    val layoutLineCount = layout.lineCount
    var displayLineCount = maxLines
    if (displayLineCount < 0 || displayLineCount > layoutLineCount) {
        displayLineCount = layoutLineCount
    }
    return displayLineCount
}

@TargetApi(Build.VERSION_CODES.M)
private fun TextView.createBuilderLayout(width: Int): StaticLayout {
    return StaticLayout
        .Builder
        .obtain(text, 0, text.length, paint, width)
        .setAlignment(Layout.Alignment.ALIGN_NORMAL)
        .setTextDirection(TextDirectionHeuristics.FIRSTSTRONG_LTR)
        .setLineSpacing(lineSpacingExtra, lineSpacingMultiplier)
        .setIncludePad(includeFontPadding)
        .setBreakStrategy(breakStrategy)
        .setHyphenationFrequency(hyphenationFrequency)
        .setMaxLines(if (maxLines == -1) Int.MAX_VALUE else maxLines)
        .also {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                it.setJustificationMode(justificationMode)
            }
            // Ellipsizing is applied only when no key listener is set on the TextView.
            if (ellipsize != null && keyListener == null) {
                it.setEllipsize(ellipsize).setEllipsizedWidth(width)
            }
        }
        .build()
}

private fun TextView.createStaticLayout(width: Int) = StaticLayout(
    text,
    0,
    text.length,
    paint,
    width,
    Layout.Alignment.ALIGN_NORMAL,
    lineSpacingMultiplier,
    lineSpacingExtra,
    includeFontPadding,
    ellipsize,
    width,
)

/**
 * Returns the 1-based layout line that holds the selection start, or −1 when there is no
 * selection.
 */
internal fun TextView.getCursorLine(): Int {
    val selectionOffset = selectionStart
    val layout = layout
    return if (selectionOffset != -1) {
        layout.getLineForOffset(selectionOffset) + 1
    } else {
        -1
    }
}

/**
 * 根视图可见区域底部既不等于屏幕高度，也不等于屏幕高度加状态栏高度时，认为导航栏正在显示
 */
internal fun View.isNavigationBarShown(): Boolean {
    // Example: with a display height of 1920 px and a 72 px status bar, a visible bottom of 1920
    // or 1992 means no bar, while 1800 means a bar is shown.
    val rect = Rect()
    rootView.getGlobalVisibleRect(rect)
    val bottom = rect.bottom
    val screenHeight = context.resources.displayMetrics.heightPixels
    return bottom != screenHeight && bottom != screenHeight + context.getStatusBarHeightInPixel()
}

internal fun View.getNavigationBarHeightIfShown(): Int {
    return if (isNavigationBarShown()) context.getNavigationBarHeightInPixel() else 0
}
