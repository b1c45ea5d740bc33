/*
 * Params of a request to hide the native view with this id.
 */
package com.syvonix.lib.applet.model

data class HideNativeViewParams(
    val nativeViewId: String
)
