package com.syvonix.lib.applet.model

/**
 * A task for a native view: the view's id, the task's name and its data.
 */
data class InvokeNativeViewTaskParams(
    val nativeViewId: String,
    val eventName: String,
    val data: Map<String, Any>
)
