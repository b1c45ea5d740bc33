package com.syvonix.lib.applet.main.event

/**
 * A page API event (navigateTo, switchTab, navigateBack, reLaunch, appLaunch, ...) with the page
 * path it targets; boot marks the applet's launch event. callback carries it out.
 */
class FinAppletApiEvent(
    val name: String,
    val path: String,
    val boot: Boolean,
    val callback: ApiEventCallback
)
