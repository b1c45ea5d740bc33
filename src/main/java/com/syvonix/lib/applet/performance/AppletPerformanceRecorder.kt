/*
 * Logs how long each stage of an applet launch takes. Events are kept in a list per app id, and
 * "start" resets that list. Each "done"-style event first logs the time since its matching start
 * event, then is appended so later stages can measure from it. Sub-package events use the same
 * lists, with names suffixed by the package name so that different packages are timed separately.
 */
package com.syvonix.lib.applet.performance

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.event.AppletEvent
import com.syvonix.lib.applet.ext.screen.copyForEach as forEachCopy

import java.text.SimpleDateFormat
import java.util.HashMap
import java.util.Locale

class AppletPerformanceRecorder {

    /**
     * Event history keyed by app id; each list grows until the next "start" event for that app
     * clears it.
     */
    private val appletEvents by lazy { HashMap<String, MutableList<AppletEvent>>() }

    private val format by lazy { SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault()) }

    /**
     * With no start name, logs the time since the most recently recorded event, or the raw
     * timestamp when the list is empty. Otherwise it logs once for every stored event of that
     * name, so duplicate start events give several lines.
     */
    private fun logEventCost(
        appId: String,
        eventList: MutableList<AppletEvent>,
        startEventName: String?,
        currentTime: Long,
        tag: String,
    ) {
        if (startEventName.isNullOrBlank()) {
            FinAppTrace.d(
                "AppletPerformance",
                "$appId $tag cost time : ${currentTime - (eventList.lastOrNull()?.timestamp ?: 0L)}"
            )
            return
        }
        eventList.forEachCopy { event: AppletEvent ->
            if (startEventName == event.name) {
                FinAppTrace.d(
                    "AppletPerformance",
                    "$appId $tag cost time : ${currentTime - event.timestamp}"
                )
            }
        }
    }

    fun recordEvent(appletEvent: AppletEvent) {
        val appId = appletEvent.appId

        // The first event for an app creates its list and registers it in the map.
        val eventList =
            appletEvents[appId]
                ?: kotlin.run {
                    mutableListOf<AppletEvent>().also {
                        appletEvents[appId] = it
                    }
                }

        val currentTime = appletEvent.timestamp

        when (appletEvent.name) {
            "start" -> {
                // Clearing the list here makes each launch measure only against its own events.
                eventList.clear()
                eventList.add(appletEvent)
                // The logged moment is the wall clock at recording time, not the event's own
                // timestamp.
                FinAppTrace.d(
                    "AppletPerformance",
                    "Start applet $appId ${format.format(System.currentTimeMillis())}"
                )
            }
            "get_applet_info_done" -> {
                logEventCost(appId, eventList, "get_applet_info_start", currentTime, "get_applet_info")
                eventList.add(appletEvent)
            }
            "get_framework_info_done" -> {
                logEventCost(appId, eventList, "get_framework_info_start", currentTime, "get_framework_info")
                eventList.add(appletEvent)
            }
            "launch_applet_start" -> {
                // Measures from "start": with start at 1000 and this event at 1500, the log reads
                // "start cost time : 500".
                logEventCost(appId, eventList, "start", currentTime, "start")
                eventList.add(appletEvent)
            }
            "download_framework_done" -> {
                logEventCost(appId, eventList, "download_framework_start", currentTime, "download_framework")
                eventList.add(appletEvent)
            }
            "unzip_framework_done" -> {
                logEventCost(appId, eventList, "unzip_framework_start", currentTime, "unzip_framework")
                eventList.add(appletEvent)
            }
            "download_applet_done" -> {
                logEventCost(appId, eventList, "download_applet_start", currentTime, "download_applet")
                eventList.add(appletEvent)
            }
            "unzip_applet_done" -> {
                logEventCost(appId, eventList, "unzip_applet_start", currentTime, "unzip_applet")
                eventList.add(appletEvent)
            }
            "launch_applet_done" -> {
                logEventCost(appId, eventList, "launch_applet_start", currentTime, "launch")
                eventList.add(appletEvent)
            }
            "on_service_ready" -> {
                // The "load_service_start" event it measures from is stored through the default
                // branch.
                logEventCost(appId, eventList, "load_service_start", currentTime, "service_ready")
                eventList.add(appletEvent)
            }
            "success" -> {
                logEventCost(appId, eventList, "on_service_ready", currentTime, "success")
                // The second line gives the whole launch time, from "start" to this event.
                logEventCost(appId, eventList, "start", currentTime, "all")
                eventList.add(appletEvent)
            }
            "failure" -> {
                // Failure has no named start event, so it logs the gap since the last recorded
                // event.
                logEventCost(appId, eventList, null, currentTime, "failure")
                logEventCost(appId, eventList, "start", currentTime, "all")
                eventList.add(appletEvent)
            }
            else -> {
                // Names not listed above, including the various "_start" events, are only stored
                // for later lookups.
                eventList.add(appletEvent)
            }
        }
    }

    fun recordSubPackageEvent(
        appletEvent: AppletEvent,
        packName: String,
    ) {
        val appId = appletEvent.appId

        val eventList =
            appletEvents[appId]
                ?: kotlin.run {
                    mutableListOf<AppletEvent>().also {
                        appletEvents[appId] = it
                    }
                }

        val eventName = appletEvent.name
        // Example: package "a" turns "download_sub_package_start" into
        // "download_sub_package_start_a". With that start at 200 and the done event at 650, the
        // done branch logs "download_package_a cost time : 450".
        val packedEventName = "${eventName}_$packName"

        val currentTime = appletEvent.timestamp
        // Names outside these four are neither logged nor stored.
        when (eventName) {
            "download_sub_package_start" -> {
                eventList.add(AppletEvent(appId, packedEventName, currentTime))
            }
            "download_sub_package_done" -> {
                logEventCost(
                    appId,
                    eventList,
                    "download_sub_package_start" + "_$packName",
                    currentTime,
                    "download_package_$packName"
                )
                eventList.add(AppletEvent(appId, packedEventName, currentTime))
            }
            "unzip_sub_package_start" -> {
                eventList.add(AppletEvent(appId, packedEventName, currentTime))
            }
            "unzip_sub_package_done" -> {
                logEventCost(
                    appId,
                    eventList,
                    "unzip_sub_package_start" + "_$packName",
                    currentTime,
                    "unzip_package_$packName"
                )
                eventList.add(AppletEvent(appId, packedEventName, currentTime))
            }
        }
    }

    companion object
}
