/*
 * One timed text item whose getters compute milliseconds and a parsed color on each read.
 */
package com.syvonix.lib.applet.model

import android.graphics.Color

data class DanmuItem(val time: Int, val text: String, val color: String) {

    val timeInMills: Int
        get() = time * 1000

    /**
     * A string that cannot be parsed gives -1, which is the same int as opaque white.
     */
    val colorValue: Int
        get() = runCatching {
            Color.parseColor(color)
        }.getOrDefault(-1)

}
