/*
 * Keeps one Handler that posts work to the main thread's looper.
 */
package com.syvonix.lib.applet.ui

import android.os.Handler
import android.os.Looper

private object MainHandler {
    val handler = Handler(Looper.getMainLooper())
}
