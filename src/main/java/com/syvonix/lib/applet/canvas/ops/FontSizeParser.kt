package com.syvonix.lib.applet.canvas.ops

import org.json.JSONArray

internal class FontSizeParser(private val array: JSONArray) : () -> Float {
    // Takes the last "<n>px" token of the font string, or -1 when there is none.
    override fun invoke(): Float {
        val font = array.optString(0, "")
        // For "bold 16px  sans-serif" this gives 16f; "12.5px" does not match, so it gives -1.
        val size = font
            .trim()
            .split(" ")
            .filter { it.isNotEmpty() }
            .lastOrNull { it.matches("\\d+px".toRegex()) }
            ?.replace("px", "", true)
            ?.toFloat() ?: -1f
        return size
    }
}
