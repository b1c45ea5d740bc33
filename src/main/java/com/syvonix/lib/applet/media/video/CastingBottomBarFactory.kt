/*
 * A no-argument function that builds a fresh CastingBottomBarUIController with the stored context
 * on each call.
 */
package com.syvonix.lib.applet.media.video

import android.content.Context
import com.syvonix.lib.applet.media.video.cast.ui.CastingBottomBarUIController

class CastingBottomBarFactory(
    private val context: Context
) : () -> CastingBottomBarUIController {
    override fun invoke(): CastingBottomBarUIController {
        return CastingBottomBarUIController(context)
    }
}
