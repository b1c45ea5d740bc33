/*
 * Adapts a Kotlin lambda into a Runnable that calls it.
 */
package com.syvonix.lib.applet.media.video

class InvokeRunnable(
    private val callback: () -> Unit
) : Runnable {

    override fun run() {
        callback()
    }
}
