/*
 * Small view queries in which a null view counts as not visible, and INVISIBLE and GONE both give
 * false.
 */
package com.syvonix.lib.applet.ui

import android.view.View
import android.widget.TextView

object ViewUtils {

    @JvmStatic
    fun isVisible(view: View?): Boolean = view?.visibility == View.VISIBLE

    @JvmStatic
    fun isViewVisible(view: View?): Boolean = isVisible(view)

    @JvmStatic
    fun getMaxLines(textView: TextView): Int = textView.maxLines
}
