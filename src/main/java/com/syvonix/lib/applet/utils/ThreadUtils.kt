/*
 * Gives a main-looper Handler, created on first request and then reused, and tells whether the
 * caller runs on the main thread.
 */
package com.syvonix.lib.applet.utils

import android.os.Handler
import android.os.Looper

object ThreadUtils {

    private val mainHandlerLazy = lazy { Handler(Looper.getMainLooper()) }

    @JvmStatic
    fun getMainHandler(): Handler =
        mainHandlerLazy.value

    @JvmStatic
    fun isMainThread(): Boolean {
        return Looper.getMainLooper().thread == Thread.currentThread()
    }

}
