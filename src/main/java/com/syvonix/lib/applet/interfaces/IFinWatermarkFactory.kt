package com.syvonix.lib.applet.interfaces

import android.content.Context
import android.view.View
import android.view.ViewGroup

/**
 * Host-supplied watermark: the applet screen lays the returned View over its pages. The factory
 * is named by class in the SDK config and built with its no-argument constructor.
 */
interface IFinWatermarkFactory {

    fun createWatermarkView(
        context: Context,
        layoutParams: ViewGroup.LayoutParams,
        appId: String?,
        extra: Any?
    ): View
}
