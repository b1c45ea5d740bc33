package com.syvonix.lib.applet.utils

import android.os.Handler

/**
 * The main-looper handler under the names its callers use; all of them are the one handler
 * [ThreadUtils.getMainHandler] holds.
 */
object MainHandler {

    @get:JvmName("handlerValue")
    val handler: Handler
        get() = ThreadUtils.getMainHandler()

    val instance: Handler
        get() = handler

    @JvmStatic
    fun get(): Handler = handler

    @JvmStatic
    fun getHandler(): Handler = handler

    @JvmStatic
    fun handler(): Handler = handler
}
