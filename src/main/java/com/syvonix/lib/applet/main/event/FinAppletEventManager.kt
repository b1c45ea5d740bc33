package com.syvonix.lib.applet.main.event

/**
 * Hands each applet event on to its reporters (the performance reporter).
 */
class FinAppletEventManager {

    private val reporters: List<EventReporter> = listOf(PerformanceEventReporter())

    fun notifyEvent(appId: String, eventName: String, timestamp: Long) {
        reporters.forEach { it.reportEvent(appId, eventName, timestamp) }
    }

    fun notifyEvent(appId: String, packName: String, eventName: String, timestamp: Long) {
        reporters.forEach { it.reportEvent(appId, packName, eventName, timestamp) }
    }
}
