package com.syvonix.lib.applet.gifview

/**
 * A view that plays GIF data.
 */
interface GifImageHost {

    fun setGif(data: ByteArray)

    fun stop()

    val gifWidth: Int

    val gifHeight: Int
}
