/*
 * Declares the recording contract: one method per report kind, each taking the same applet
 * identity fields from appletId through apiUrl plus that kind's own details, and two methods that
 * read and save stored events per API server. Callback is an empty marker type, so each
 * implementation decides by type checks which callbacks it keeps.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.db.entity.ReportEvent

interface ReportRecorder {
    /**
     * Has no members, so implementations check for their own subtype, as EventRecorder does with
     * RecordCallback.
     */
    interface Callback

    /**
     * The bound only requires a Callback, so a callback of a type the implementation does not
     * expect is accepted without error and may never be used.
     */
    fun <T : Callback> registerCallback(callback: T)

    fun recordAppletStart(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        startDuration: Long,
        desc: String,
        timestamp: Long,
        startType: String,
        path: String
    )

    fun recordAppletStartFail(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timestamp: Long
    )

    fun recordAppletClose(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        timestamp: Long,
        duration: Long,
        startTime: Long,
        path: String
    )

    fun recordPageShow(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long
    )

    fun recordPageHide(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        pageId: String,
        pagePath: String,
        timestamp: Long
    )

    /**
     * EventRecorder implements this as a no-op, so sandbox crashes are not stored there.
     */
    fun recordSandboxCrash(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timestamp: Long
    )

    fun recordAccessException(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        url: String,
        desc: String,
        timestamp: Long
    )

    fun recordCustomEvent(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        eventType: String,
        eventName: String,
        timestamp: Long,
        payload: String
    )

    /**
     * The nullable result lets an implementation report that its store loaded nothing, as distinct
     * from an empty list.
     */
    fun getReportEvents(apiServer: String, count: Int): List<ReportEvent>?

    fun saveReportEvents(apiServer: String, events: List<ReportEvent>)
}
