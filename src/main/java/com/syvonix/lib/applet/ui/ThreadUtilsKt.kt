/*
 * Internal helpers: a membership test that returns false for a null element, a main-thread check
 * against the main looper's thread, and an unchecked cast.
 */
package com.syvonix.lib.applet.ui

import android.os.Looper

internal inline fun <T: Any> containsElement(element: T?, vararg ts: T): Boolean {
    element ?: return false
    return ts.contains(element)
}

internal fun isMainThread(): Boolean {
    return Looper.getMainLooper().thread == Thread.currentThread()
}

@Suppress("UNCHECKED_CAST")
internal inline fun <T> Any.justAs(): T {
    return this as T
}
