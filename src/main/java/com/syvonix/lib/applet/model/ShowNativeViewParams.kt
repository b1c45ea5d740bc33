/*
 * Read-only holder for a native view request; params and style may be null.
 */
package com.syvonix.lib.applet.model

data class ShowNativeViewParams(
    val id: String,
    val type: String,
    val params: Map<String, Any?>?,
    val nativeViewId: String,
    val style: NativeViewStyle?
)
