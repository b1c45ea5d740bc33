package com.syvonix.lib.applet.media.video

import android.view.Surface

/**
 * 用于清空所给定 Surface 的回调。
 */
object SurfaceClearer : (Surface) -> Unit {

    /**
     * 直接套用 EglSurfaceClearer 的方法清除所给定的 Surface
     */
    override fun invoke(surface: Surface) {
        EglSurfaceClearer.clearSurface(surface)
    }
}
