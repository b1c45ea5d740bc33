/*
 * Forwards reported events to an AppletPerformanceRecorder, wrapping each in an AppletEvent.
 * Sub-package events also pass their package name.
 */
package com.syvonix.lib.applet.main.event

import com.syvonix.lib.applet.performance.AppletPerformanceRecorder

class PerformanceEventReporter : EventReporter {


    /**
     * The recorder is created on first use and reused for every later report.
     */
    private val profilerLazy = lazy {
        AppletPerformanceRecorder()
    }

    fun getProfiler(): AppletPerformanceRecorder {
        return profilerLazy.value
    }

    override fun reportEvent(appId: String, eventName: String, timestamp: Long) {
        val appEvent = AppletEvent(appId, eventName, timestamp)
        getProfiler().recordEvent(appEvent)
    }

    /**
     * Same as the three-argument form, but passes packName to recordSubPackageEvent instead of
     * calling recordEvent.
     */
    override fun reportEvent(appId: String, packName: String, eventName: String, timestamp: Long) {
        val appEvent = AppletEvent(appId, eventName, timestamp)
        getProfiler().recordSubPackageEvent(appEvent, packName)
    }
}
