/*
 * Shows a toast through the Context.toast extension; showToast is only a second name for show.
 */
package com.syvonix.lib.applet.ui

import android.content.Context
import com.syvonix.lib.applet.ext.screen.toast

object ToastUtils {

    @JvmStatic
    fun show(context: Context, message: CharSequence) {
        context.toast(message)
    }

    @JvmStatic
    fun showToast(context: Context, message: CharSequence) = show(context, message)
}
