package com.syvonix.lib.applet.ext.screen

import android.content.Context
import android.widget.Toast

/**
 * Shows immediately for the short duration; the toast is returned so the caller can cancel it.
 */
fun Context.toast(resId: Int): Toast {
    val toast = Toast.makeText(this, resId, Toast.LENGTH_SHORT)
    toast.show()
    return toast
}

fun Context.toast(message: CharSequence): Toast {
    val toast = Toast.makeText(this, message, Toast.LENGTH_SHORT)
    toast.show()
    return toast
}

fun showToast(context: Context, resId: Int) {
    context.toast(resId)
}

fun showToast(context: Context, message: CharSequence) {
    context.toast(message)
}
