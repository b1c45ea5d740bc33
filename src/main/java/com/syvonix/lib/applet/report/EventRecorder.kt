/*
 * Turns each applet start, start failure, close, page show, page hide and access-exception report
 * into an event, converts it to a ReportEvent and hands it to the first registered RecordCallback
 * that accepts it. That callback uploads the event and then confirms it. The event is written to a
 * file store keyed by its apiUrl only when the upload reports true and the confirmation reports
 * false, and every callback is then told. With no callbacks registered, each record call only logs
 * and drops the event, so callbacks must be registered first.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEvent
import com.syvonix.lib.applet.modules.report.model.AccessExceptionEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletCloseEvent
import com.syvonix.lib.applet.modules.report.model.AppletCloseEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletStartEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartEventPayload
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEvent
import com.syvonix.lib.applet.modules.report.model.AppletStartFailEventPayload
import com.syvonix.lib.applet.modules.report.model.Event
import com.syvonix.lib.applet.modules.report.model.PageHideEvent
import com.syvonix.lib.applet.modules.report.model.PageHideEventPayload
import com.syvonix.lib.applet.modules.report.model.PageShowEvent
import com.syvonix.lib.applet.modules.report.model.PageShowEventPayload
import com.syvonix.lib.applet.modules.report.model.toReportEvent
import com.syvonix.lib.applet.filestore.FileStoreManager

class EventRecorder : ReportRecorder {

    /**
     * Upload and confirmation report their outcome through a Boolean lambda instead of a return
     * value, so recordEvent chains them as nested continuations.
     */
    interface RecordCallback : ReportRecorder.Callback {
        /**
         * Checked in registration order, and the first callback that returns true is the only one
         * asked to upload the event.
         */
        fun accepts(event: ReportEvent): Boolean

        fun uploadEvent(event: ReportEvent, callback: (Boolean) -> Unit)

        fun confirmUpload(event: ReportEvent, callback: (Boolean) -> Unit)

        /**
         * Called on every registered callback, not only the accepting one, after the event has
         * been added to its store.
         */
        fun onEventRecorded(event: ReportEvent)
    }

    /**
     * Built when the recorder is constructed. The !! throws a NullPointerException if
     * FinAppClient.application is still null, so the recorder must be created only after the
     * application is set.
     */
    private val storage = FileStoreManager(FinAppClient.application!!)
    /**
     * A mutableSetOf keeps insertion order, which decides which callback wins in recordEvent, and
     * it ignores a second registration of an equal callback.
     */
    private val callbacks by lazy { mutableSetOf<RecordCallback>() }

    private fun <Payload> recordEvent(event: Event<Payload>) {
        FinAppTrace.d(TAG, "record $event")

        if (callbacks.isEmpty()) {
            FinAppTrace.d(TAG, "record callbacks is empty")
            return
        }

        val reportEvent = event.toReportEvent()
        // Example: callbacks A then B are registered and only B accepts, so B uploads. If the
        // upload yields false, nothing more happens. If it yields true, confirmUpload runs, and a
        // false there stores the event. No accepting callback means the event is dropped.
        callbacks.firstOrNull { callback -> callback.accepts(reportEvent) }?.apply {
            uploadEvent(reportEvent) {
                if (it) {
                    confirmUpload(reportEvent) {
                        if (!it) {
                            recordReportEvent(reportEvent)
                        }
                    }
                }
            }
        }
    }

    /**
     * Appends to the store for the event's own apiUrl, so each server's events stay in a separate
     * store that getReportEvents reads by the same key.
     */
    private fun recordReportEvent(reportEvent: ReportEvent) {
        FinAppTrace.d(TAG, "recordReportEvent : $reportEvent")

        storage.getReportStore(reportEvent.apiUrl).addEvent(reportEvent)

        callbacks.forEach {
            it.onEventRecorded(reportEvent)
        }
    }

    /**
     * Callbacks that are not RecordCallback are silently ignored, since recordEvent needs their
     * accept, upload and confirm methods.
     */
    override fun <T : ReportRecorder.Callback> registerCallback(callback: T) {
        if (callback is RecordCallback) {
            callbacks.add(callback)
        }
    }

    override fun recordAppletStart(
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
    ) {
        // The payload takes desc before startDuration, the reverse of this method's parameter
        // order, so keep the arguments matched to the payload constructor's positions when
        // editing.
        recordEvent(
            AppletStartEvent(
                timestamp,
                appletId,
                appletVersion,
                sequence,
                isGray,
                frameworkVersion,
                organId,
                apiUrl,
                AppletStartEventPayload(desc, startDuration, startType, path)
            )
        )
    }

    override fun recordAppletStartFail(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timestamp: Long
    ) {
        recordEvent(
            AppletStartFailEvent(
                timestamp,
                appletId,
                appletVersion,
                sequence,
                isGray,
                frameworkVersion,
                organId,
                apiUrl,
                AppletStartFailEventPayload(desc)
            )
        )
    }

    override fun recordAppletClose(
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
    ) {
        // startTime goes before duration in the payload, the opposite of the parameter order here.
        recordEvent(
            AppletCloseEvent(
                timestamp,
                appletId,
                appletVersion,
                sequence,
                isGray,
                frameworkVersion,
                organId,
                apiUrl,
                AppletCloseEventPayload(startTime, duration, path)
            )
        )
    }

    override fun recordPageShow(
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
    ) {
        recordEvent(
            PageShowEvent(
                timestamp,
                appletId,
                appletVersion,
                sequence,
                isGray,
                frameworkVersion,
                organId,
                apiUrl,
                PageShowEventPayload(pageId, pagePath)
            )
        )
    }

    override fun recordPageHide(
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
    ) {
        recordEvent(
            PageHideEvent(
                timestamp,
                appletId,
                appletVersion,
                sequence,
                isGray,
                frameworkVersion,
                organId,
                apiUrl,
                PageHideEventPayload(pageId, pagePath)
            )
        )
    }

    override fun recordSandboxCrash(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        timestamp: Long
    ) {
        // Nothing to do
    }

    override fun recordAccessException(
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
    ) {
        recordEvent(
            AccessExceptionEvent(
                timestamp,
                appletId,
                appletVersion,
                sequence,
                isGray,
                frameworkVersion,
                organId,
                apiUrl,
                AccessExceptionEventPayload(url, desc)
            )
        )
    }

    override fun recordCustomEvent(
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
    ) {
        // Custom events are not recorded
    }

    /**
     * Returns null when the store loads null. Otherwise it returns the first count events: with 5
     * stored, a count of 3 gives the first 3 and a count above 5 gives all 5. A negative count
     * makes take throw IllegalArgumentException.
     */
    override fun getReportEvents(apiServer: String, count: Int): List<ReportEvent>? {
        return storage.getReportStore(apiServer).loadAll()?.take(count)
    }

    /**
     * Hands the whole list to the store for apiServer, the same key recordReportEvent appends
     * under.
     */
    override fun saveReportEvents(apiServer: String, events: List<ReportEvent>) {
        storage.getReportStore(apiServer).saveAll(events)
    }

    companion object {
        private const val TAG = "EventRecorder"
    }
}
