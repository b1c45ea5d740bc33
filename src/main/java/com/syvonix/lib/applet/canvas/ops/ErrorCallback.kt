package com.syvonix.lib.applet.canvas.ops

/**
 * Report export failures to the caller lambda.
 */
internal class ErrorCallback(private val callback: (Throwable) -> Unit) : (Throwable) -> Unit {
    /**
     * The trace is printed first, so it is logged even if the callback throws.
     */
    override fun invoke(throwable: Throwable) {
        throwable.printStackTrace()
        callback(throwable)
    }
}
