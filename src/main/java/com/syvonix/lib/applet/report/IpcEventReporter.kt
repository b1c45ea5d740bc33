/*
 * Relays applet start, start-failure, crash, close, page, access-exception and custom events to
 * FinAppAidlServer methods, but only when the current applet activity is a FinAppHomeActivity
 * whose app type is "release". Each record method reads FinAppProcessClient.appletProcessActivity
 * and takes that activity's mFinAppInfo. It then wraps the caller's fields together with that
 * FinAppInfo in a private action class, and hands the action plus a server method name to
 * invokeAidlServerApi. Each action is a function from FinAppAidlServer to Void? whose invoke calls
 * one server method. Before the call it swaps in appInfo values through orDefaultProvider and
 * replaces a negative sequence with appInfo.sequence. The gray flag sent is always
 * appInfo.isGrayVersion, so no record method passes the caller's isGray on, and the class holds no
 * fields of its own.
 */
package com.syvonix.lib.applet.report

import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.syvonix.lib.applet.ipc.FinAppAidlServer
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.ext.screen.orDefaultProvider

/**
 * Every record override follows one shape: safe cast of the activity, release check, build an
 * action, call invokeAidlServerApi by name. A new event type therefore needs an override, an
 * action class whose invoke calls the matching server method, and a name string passed alongside
 * it.
 */
class IpcEventReporter : ReportRecorder {


    //--------------------------------------------------------------------
    // 注册回调
    //--------------------------------------------------------------------

    override fun <T : ReportRecorder.Callback> registerCallback(callback: T) {
    }


    //--------------------------------------------------------------------
    // 小程序启动
    //--------------------------------------------------------------------

    override fun recordAppletStart(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        time: Long,
        desc: String,
        duration: Long,
        startType: String,
        path: String
    ) {
        (FinAppProcessClient.appletProcessActivity as? FinAppHomeActivity)?.let {
            // mFinAppInfo is read at call time, and that FinAppInfo reference is stored in the
            // action, so invoke reads its fields from that same object whenever it runs.
            val appInfo = it.mFinAppInfo
            // The return exits recordAppletStart itself, a non-local return that works because let
            // is inline. For any appType other than "release" the event is dropped before an
            // action exists. When appletProcessActivity is null or not a FinAppHomeActivity, the
            // safe cast yields null and let never runs, so that event is dropped too.
            if (appInfo.appType != "release") {
                return
            }
            // Arguments are positional and several neighbours share a type (time and duration are
            // Long; desc, startType and path are String). Reordering them would still compile and
            // would silently put values in the wrong server fields.
            it.invokeAidlServerApi(
                "recordAppletStartEvent",
                AppletStartEventAction(
                    appInfo,
                    appletId,
                    appletVersion,
                    sequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    time,
                    desc,
                    duration,
                    startType,
                    path
                )
            )
        }
    }

    /**
     * Start-failure report with the same gate as recordAppletStart; it sends only desc and time
     * after the identifying fields, with no duration, startType or path.
     */
    override fun recordAppletStartFail(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        time: Long
    ) {
        (FinAppProcessClient.appletProcessActivity as? FinAppHomeActivity)?.let {
            val appInfo = it.mFinAppInfo
            // Non-release applets return here, before the action is built or the server is
            // reached.
            if (appInfo.appType != "release") {
                return
            }
            // desc precedes time, matching the message-then-time order of
            // AppletStartFailEventAction's constructor.
            it.invokeAidlServerApi(
                "recordAppletStartFailEvent",
                AppletStartFailEventAction(
                    appInfo,
                    appletId,
                    appletVersion,
                    sequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    desc,
                    time
                )
            )
        }
    }

    /**
     * Same release-only gate. The crash data goes through SandboxCrashEventAction, which
     * calls recordSandboxCrashEvent with desc as the message.
     */
    override fun recordSandboxCrash(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        desc: String,
        time: Long
    ) {
        (FinAppProcessClient.appletProcessActivity as? FinAppHomeActivity)?.let {
            // As in every record method, a missing or differently typed applet activity makes the
            // safe cast null and skips the whole block.
            val appInfo = it.mFinAppInfo
            if (appInfo.appType != "release") {
                // Leaves recordSandboxCrash without reporting; the caller gets no signal that the
                // crash was dropped.
                return
            }
            // isGray from the caller is not passed on. The gray flag always comes from
            // appInfo.isGrayVersion.
            it.invokeAidlServerApi(
                "recordSandboxCrashEvent",
                SandboxCrashEventAction(
                    appInfo,
                    appletId,
                    appletVersion,
                    sequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    desc,
                    time
                )
            )
        }

    }


    //--------------------------------------------------------------------
    // 小程序关闭
    //--------------------------------------------------------------------

    override fun recordAppletClose(
        appletId: String,
        appletVersion: String,
        sequence: Int,
        isGray: Boolean,
        frameworkVersion: String,
        organId: String,
        apiUrl: String,
        time: Long,
        duration: Long,
        onShow: Long,
        path: String
    ) {
        (FinAppProcessClient.appletProcessActivity as? FinAppHomeActivity)?.let {
            val appInfo = it.mFinAppInfo
            // Same release-only gate as the other record methods.
            if (appInfo.appType != "release") {
                return
            }
            // The action built here calls server.updateAppInfo in its invoke, passing time,
            // duration, onShow and path after the seven identifying fields.
            it.invokeAidlServerApi(
                "recordAppletCloseEvent",
                AppletCloseEventAction(
                    appInfo,
                    appletId,
                    appletVersion,
                    sequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    time,
                    duration,
                    onShow,
                    path
                )
            )
        }
    }

    /**
     * Holds close-event data. duration and onShow are adjacent Long fields, so their order in the
     * constructor call and in the updateAppInfo call is kept only by position.
     */
    private class AppletCloseEventAction(
        private val appInfo: FinAppInfo,
        private val appletId: String,
        private val appletVersion: String,
        private val sequence: Int,
        private val frameworkVersion: String,
        private val organId: String,
        private val apiUrl: String,
        private val time: Long,
        private val duration: Long,
        private val onShow: Long,
        private val path: String
    ) : ((FinAppAidlServer) -> Void?) {
        /**
         * Returns null because the function type requires Void?, which has no instance; callers
         * get no result from it.
         */
        override fun invoke(server: FinAppAidlServer): Void? {
            try {
                // Each identifying string goes through orDefaultProvider with a lambda reading the
                // matching appInfo field (appId, appVersion, frameworkVersion, groupId). The
                // apiUrl lambda yields finStoreConfig?.apiServer, or "" when either is null. For
                // sequence, -1 with appInfo.sequence 7 sends 7, while 0 or 3 are sent as given,
                // since only values below zero are replaced.
                server.updateAppInfo(
                    appletId.orDefaultProvider { appInfo.appId },
                    appletVersion.orDefaultProvider { appInfo.appVersion },
                    if (sequence < 0) appInfo.sequence else sequence,
                    appInfo.isGrayVersion,
                    frameworkVersion.orDefaultProvider { appInfo.frameworkVersion },
                    organId.orDefaultProvider { appInfo.groupId },
                    apiUrl.orDefaultProvider { appInfo.finStoreConfig?.apiServer ?: "" },
                    time,
                    duration,
                    onShow,
                    path
                )
            } catch (e: Exception) {
                // Any Exception from the server call is printed and swallowed, so invoke still
                // returns normally and the event is lost.
                e.printStackTrace()
            }
            return null
        }
    }


    //--------------------------------------------------------------------
    // 页面显示与隐藏
    //--------------------------------------------------------------------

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
        time: Long
    ) {
        (FinAppProcessClient.appletProcessActivity as? FinAppHomeActivity)?.let {
            val appInfo = it.mFinAppInfo
            // Same gate; debug or other non-release app types never report page visibility.
            if (appInfo.appType != "release") {
                return
            }
            // The caller's pageId fills the srcPagePath slot and pagePath fills path, so
            // recordPageShowEvent receives the page id in its source-path position.
            it.invokeAidlServerApi(
                "recordPageShowEvent",
                PageShowEventAction(
                    appInfo,
                    appletId,
                    appletVersion,
                    sequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    pageId,
                    pagePath,
                    time
                )
            )
        }
    }

    /**
     * Page-show data. srcPagePath and path are adjacent Strings, so only their position keeps
     * pageId and pagePath apart.
     */
    private class PageShowEventAction(
        private val appInfo: FinAppInfo,
        private val appletId: String,
        private val appletVersion: String,
        private val sequence: Int,
        private val frameworkVersion: String,
        private val organId: String,
        private val apiUrl: String,
        private val srcPagePath: String,
        private val path: String,
        private val time: Long
    ) : ((FinAppAidlServer) -> Void?) {
        override fun invoke(server: FinAppAidlServer): Void? {
            try {
                // Identity fields use the same appInfo fallbacks as every other action, the
                // sequence below zero becomes appInfo.sequence, and the gray flag comes only from
                // appInfo.
                server.recordPageShowEvent(
                    appletId.orDefaultProvider { appInfo.appId },
                    appletVersion.orDefaultProvider { appInfo.appVersion },
                    if (sequence < 0) appInfo.sequence else sequence,
                    appInfo.isGrayVersion,
                    frameworkVersion.orDefaultProvider { appInfo.frameworkVersion },
                    organId.orDefaultProvider { appInfo.groupId },
                    apiUrl.orDefaultProvider { appInfo.finStoreConfig?.apiServer ?: "" },
                    srcPagePath,
                    path,
                    time
                )
            } catch (e: Exception) {
                // A thrown Exception is only printed; the page-show event is not retried.
                e.printStackTrace()
            }

            return null
        }
    }

    /**
     * Mirrors recordPageShow field for field; only the server method name and the action class
     * differ, so a change to one usually belongs in both.
     */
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
        time: Long
    ) {
        (FinAppProcessClient.appletProcessActivity as? FinAppHomeActivity)?.let {
            val appInfo = it.mFinAppInfo
            // Page-hide events from non-release applets stop here.
            if (appInfo.appType != "release") {
                return
            }
            // pageId again fills srcPagePath and pagePath fills path.
            it.invokeAidlServerApi(
                "recordPageHideEvent",
                PageHideEventAction(
                    appInfo,
                    appletId,
                    appletVersion,
                    sequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    pageId,
                    pagePath,
                    time
                )
            )
        }
    }

    /**
     * Same fields and fallbacks as PageShowEventAction, but invoke calls recordPageHideEvent.
     */
    private class PageHideEventAction(
        private val appInfo: FinAppInfo,
        private val appletId: String,
        private val appletVersion: String,
        private val sequence: Int,
        private val frameworkVersion: String,
        private val organId: String,
        private val apiUrl: String,
        private val srcPagePath: String,
        private val path: String,
        private val time: Long
    ) : ((FinAppAidlServer) -> Void?) {
        override fun invoke(server: FinAppAidlServer): Void? {
            try {
                // Passes srcPagePath, path and time after the seven identifying values, the same
                // layout as the page-show call.
                server.recordPageHideEvent(
                    appletId.orDefaultProvider { appInfo.appId },
                    appletVersion.orDefaultProvider { appInfo.appVersion },
                    if (sequence < 0) appInfo.sequence else sequence,
                    appInfo.isGrayVersion,
                    frameworkVersion.orDefaultProvider { appInfo.frameworkVersion },
                    organId.orDefaultProvider { appInfo.groupId },
                    apiUrl.orDefaultProvider { appInfo.finStoreConfig?.apiServer ?: "" },
                    srcPagePath,
                    path,
                    time
                )
            } catch (e: Exception) {
                // Failures are printed and swallowed, matching the other actions.
                e.printStackTrace()
            }

            return null
        }
    }

    //--------------------------------------------------------------------
    // 其他上报
    //--------------------------------------------------------------------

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
        time: Long
    ) {
        (FinAppProcessClient.appletProcessActivity as? FinAppHomeActivity)?.let {
            val appInfo = it.mFinAppInfo
            // Access exceptions are reported only for "release" applets.
            if (appInfo.appType != "release") {
                return
            }
            // url and desc are both Strings passed positionally into the type and message slots;
            // swapping them would compile unnoticed.
            it.invokeAidlServerApi(
                "recordAccessExceptionEvent",
                AccessExceptionEventAction(
                    appInfo,
                    appletId,
                    appletVersion,
                    sequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    url,
                    desc,
                    time
                )
            )
        }

    }

    /**
     * The caller's url is stored as type and desc as message, in the positions recordAccessExceptionEvent receives
     * them.
     */
    private class AccessExceptionEventAction(
        private val appInfo: FinAppInfo,
        private val appletId: String,
        private val appletVersion: String,
        private val sequence: Int,
        private val frameworkVersion: String,
        private val organId: String,
        private val apiUrl: String,
        private val type: String,
        private val message: String,
        private val time: Long
    ) : ((FinAppAidlServer) -> Void?) {
        override fun invoke(server: FinAppAidlServer): Void? {
            try {
                // Same fallback pattern as the other actions, with the appInfo lookups done at
                // invoke time.
                server.recordAccessExceptionEvent(
                    appletId.orDefaultProvider { appInfo.appId },
                    appletVersion.orDefaultProvider { appInfo.appVersion ?: ""},
                    if (sequence < 0) appInfo.sequence else sequence,
                    appInfo.isGrayVersion,
                    frameworkVersion.orDefaultProvider { appInfo.frameworkVersion },
                    organId.orDefaultProvider { appInfo.groupId },
                    apiUrl.orDefaultProvider { appInfo.finStoreConfig?.apiServer ?: "" },
                    type,
                    message,
                    time
                )
            } catch (e: Exception) {
                // Exceptions are printed only; the access-exception event is then lost.
                e.printStackTrace()
            }

            return null
        }

    }

    /**
     * Custom events are sent under the server name "recordApmMonitorEvent". eventType becomes
     * type, eventName becomes message, and payload goes last unchanged.
     */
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
        time: Long,
        payload: String
    ) {
        (FinAppProcessClient.appletProcessActivity as? FinAppHomeActivity)?.let {
            val appInfo = it.mFinAppInfo
            // Custom events from non-release applets are discarded here without notice.
            if (appInfo.appType != "release") {
                return
            }
            // Argument order must match ApmMonitorEventAction's constructor: three Strings
            // (eventType, eventName) then time, then payload.
            it.invokeAidlServerApi(
                "recordApmMonitorEvent",
                ApmMonitorEventAction(
                    appInfo,
                    appletId,
                    appletVersion,
                    sequence,
                    frameworkVersion,
                    organId,
                    apiUrl,
                    eventType,
                    eventName,
                    time,
                    payload
                )
            )
        }

    }

    /**
     * Holds custom-event fields, including payload. It is the only action that calls
     * recordApmMonitorEvent.
     */
    private class ApmMonitorEventAction(
        private val appInfo: FinAppInfo,
        private val appletId: String,
        private val appletVersion: String,
        private val sequence: Int,
        private val frameworkVersion: String,
        private val organId: String,
        private val apiUrl: String,
        private val type: String,
        private val message: String,
        private val time: Long,
        private val payload: String
    ) : ((FinAppAidlServer) -> Void?) {

        override fun invoke(server: FinAppAidlServer): Void? {
            try {
                // Payload is forwarded as the caller gave it and is not checked or changed on the
                // way.
                server.recordApmMonitorEvent(
                    appletId.orDefaultProvider { appInfo.appId },
                    appletVersion.orDefaultProvider { appInfo.appVersion },
                    if (sequence < 0) appInfo.sequence else sequence,
                    appInfo.isGrayVersion,
                    frameworkVersion.orDefaultProvider { appInfo.frameworkVersion },
                    organId.orDefaultProvider { appInfo.groupId },
                    apiUrl.orDefaultProvider { appInfo.finStoreConfig?.apiServer ?: "" },
                    type,
                    message,
                    time,
                    payload
                )
            } catch (e: Exception) {
                // Printed and swallowed like the other actions.
                e.printStackTrace()
            }
            return null
        }
    }

    /**
     * Used by recordSandboxCrash. message holds the caller's desc.
     */
    private class SandboxCrashEventAction(
        private val appInfo: FinAppInfo,
        private val appletId: String,
        private val appletVersion: String,
        private val sequence: Int,
        private val frameworkVersion: String,
        private val organId: String,
        private val apiUrl: String,
        private val message: String,
        private val time: Long
    ) : ((FinAppAidlServer) -> Void?) {
        override fun invoke(server: FinAppAidlServer): Void? {
            try {
                // Sends message and time after the identifying fields; the sandbox crash has no
                // type, duration or path fields.
                server.recordSandboxCrashEvent(
                    appletId.orDefaultProvider { appInfo.appId },
                    appletVersion.orDefaultProvider { appInfo.appVersion },
                    if (sequence < 0) appInfo.sequence else sequence,
                    appInfo.isGrayVersion,
                    frameworkVersion.orDefaultProvider { appInfo.frameworkVersion },
                    organId.orDefaultProvider { appInfo.groupId },
                    apiUrl.orDefaultProvider { appInfo.finStoreConfig?.apiServer ?: "" },
                    message,
                    time
                )
            } catch (e: Exception) {
                // A crash report that fails here is printed, not retried.
                e.printStackTrace()
            }
            return null
        }
    }

    /**
     * desc is stored as message and startType as type. time, message, duration, type and path
     * reach recordAppletStartEvent in that order.
     */
    private class AppletStartEventAction(
        private val appInfo: FinAppInfo,
        private val appletId: String,
        private val appletVersion: String,
        private val sequence: Int,
        private val frameworkVersion: String,
        private val organId: String,
        private val apiUrl: String,
        private val time: Long,
        private val message: String,
        private val duration: Long,
        private val type: String,
        private val path: String
    ) : ((FinAppAidlServer) -> Void?) {

        override fun invoke(server: FinAppAidlServer): Void? {
            try {
                // The gray flag is taken from appInfo here too, so the isGray given to
                // recordAppletStart never reaches the server.
                server.recordAppletStartEvent(
                    appletId.orDefaultProvider { appInfo.appId },
                    appletVersion.orDefaultProvider { appInfo.appVersion },
                    if (sequence < 0) appInfo.sequence else sequence,
                    appInfo.isGrayVersion,
                    frameworkVersion.orDefaultProvider { appInfo.frameworkVersion },
                    organId.orDefaultProvider { appInfo.groupId },
                    apiUrl.orDefaultProvider { appInfo.finStoreConfig?.apiServer ?: "" },
                    time,
                    message,
                    duration,
                    type,
                    path
                )
            } catch (e: Exception) {
                // Exceptions are swallowed, so a failed start report never disturbs the start flow
                // that called it.
                e.printStackTrace()
            }
            return null
        }
    }

    /**
     * Holds start-failure fields for recordAppletStartFailEvent. message is the caller's desc.
     */
    private class AppletStartFailEventAction(
        private val appInfo: FinAppInfo,
        private val appletId: String,
        private val appletVersion: String,
        private val sequence: Int,
        private val frameworkVersion: String,
        private val organId: String,
        private val apiUrl: String,
        private val message: String,
        private val time: Long
    ) : ((FinAppAidlServer) -> Void?) {


        override fun invoke(server: FinAppAidlServer): Void? {
            try {
                // Uses the same fallbacks as the sandbox-crash action and the same
                // message-then-time order.
                server.recordAppletStartFailEvent(
                    appletId.orDefaultProvider { appInfo.appId },
                    appletVersion.orDefaultProvider { appInfo.appVersion },
                    if (sequence < 0) appInfo.sequence else sequence,
                    appInfo.isGrayVersion,
                    frameworkVersion.orDefaultProvider { appInfo.frameworkVersion },
                    organId.orDefaultProvider { appInfo.groupId },
                    apiUrl.orDefaultProvider { appInfo.finStoreConfig?.apiServer ?: "" },
                    message,
                    time
                )
            } catch (e: Exception) {
                // Printed only; the start-failure event is dropped after this.
                e.printStackTrace()
            }
            return null
        }
    }

    //--------------------------------------------------------------------
    // 上报事件
    //--------------------------------------------------------------------

    override fun getReportEvents(apiServer: String, sequence: Int): List<ReportEvent>? = null

    override fun saveReportEvents(apiServer: String, events: List<ReportEvent>) {
    }

    companion object {

    }
}
