@file:JvmName("CommonUtils")

package com.syvonix.lib.applet.ext.screen

import android.os.Looper

/**
 * @param value the value to look for
 * @param ts call this with the elements you wish to check against
 * the value
 * @return `true` if the value is in the array
 */
fun <T: Any> contains(value: T?, vararg ts: T): Boolean {
    // A null value never matches, even if ts is empty.
    if (value == null) {
        return false
    }
    return ts.any { it == value }
}

/**
 * True only on the thread that owns the main looper.
 */
fun isMainThread() = Looper.getMainLooper().thread == Thread.currentThread()
