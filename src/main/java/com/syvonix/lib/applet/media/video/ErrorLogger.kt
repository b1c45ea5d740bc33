/*
 * A function object that logs any throwable under the VideoPlayer tag and prints its stack trace.
 */
package com.syvonix.lib.applet.media.video

import com.syvonix.lib.applet.client.FinAppTrace

internal object ErrorLogger : (Throwable) -> Unit {
    override fun invoke(throwable: Throwable) = logError(throwable)

    fun logError(e: Throwable) {
        FinAppTrace.d("VideoPlayer", "capture onError $e")
        e.printStackTrace()
    }
}
