package com.syvonix.lib.applet.model

/**
 * An event a native view sends to its page: its name, the view's id and the event's detail.
 */
data class NativeViewEvent(
    val eventName: String,
    val nativeViewId: String,
    val detail: Map<String, Any>
)
