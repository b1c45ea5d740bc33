/*
 * Converts between dp and px and turns null numbers into zero.
 */
package com.syvonix.lib.applet.ui

import android.content.Context
import com.syvonix.lib.applet.ext.screen.orZero

object DensityUtils {

    /**
     * dp to px, truncated like [dp2pixels].
     */
    @JvmStatic
    fun dp2px(dp: Number, context: Context): Int = context.dp2pixels(dp)

    /**
     * Divides by the context's density: 30 px at density 3 gives 10 dp.
     */
    @JvmStatic
    fun pxToDp(px: Number, context: Context): Float = px.toFloat() / context.density

    @JvmStatic
    inline fun <reified T : Number> orZero(value: T?): T = value.orZero()

    @JvmStatic
    fun convert(value: Int?): Int = value ?: 0
}
