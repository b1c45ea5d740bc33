package com.syvonix.lib.applet.canvas.ops

/**
 * Small helper for the format check at export time.
 */
internal class PngFormatCheck(private val format: String) : () -> Boolean {
    /**
     * This is an exact, case-sensitive match, so "PNG" or "jpg" give false and the export uses
     * JPEG.
     */
    override fun invoke(): Boolean = format == "png"
}
