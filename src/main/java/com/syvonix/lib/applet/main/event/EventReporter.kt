package com.syvonix.lib.applet.main.event

/**
 * Takes the applet events that FinAppletEventManager hands on.
 */
interface EventReporter {

    fun reportEvent(appId: String, eventName: String, timestamp: Long)

    fun reportEvent(appId: String, packName: String, eventName: String, timestamp: Long)
}
