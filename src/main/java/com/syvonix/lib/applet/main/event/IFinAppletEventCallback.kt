package com.syvonix.lib.applet.main.event

/**
 * Receives the launch events of an applet (get_applet_info_start, download_framework_done, ...).
 * notifyState tells whether the startup state manager hears of the event too.
 */
interface IFinAppletEventCallback {

    fun onEvent(eventName: String, notifyState: Boolean)
}
