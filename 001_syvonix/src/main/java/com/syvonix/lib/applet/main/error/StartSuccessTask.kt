/*
 * Records a successful applet start as soon as it is constructed, because the init block runs
 * onPageLoad. That call marks the app as launched in AppRuntime and reports a "success" event. It
 * then tells the AIDL server that init is complete and records a start-success entry that carries
 * the start type and page path.
 */
package com.syvonix.lib.applet.main.error

import com.syvonix.lib.applet.main.FinAppBaseActivity
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.load.AppletHost
import com.syvonix.lib.applet.main.AppletHolder.AppRuntime
import com.syvonix.lib.applet.main.state.HomeStage
import com.syvonix.lib.applet.modules.common.getEventRecorder

class StartSuccessTask(
    activity: FinAppHomeActivity,
    private val startType: String,
    private val pagePath: String

) : HomeStage(activity) {

    init {
        onPageLoad()
    }

    private fun notifyInitComplete() {
        (hostActivity() as FinAppBaseActivity).invokeAidlServerApi("onAppInitComplete") {
            it.onAppInitComplete(appInfo().appId)
        }
    }

    /**
     * Null app fields are sent as empty strings, and the timestamp is taken at the moment of the
     * call.
     */
    private fun recordStartEvent() {
        getEventRecorder()
            .recordStartSuccess(
                appInfo().appId ?: "",
                appInfo().appVersion ?: "",
                appInfo().sequence,
                appInfo().isGrayVersion,
                appInfo().frameworkVersion ?: "",
                appInfo().groupId ?: "",
                appInfo().finStoreConfig.apiServer,
                AppRuntime.appType(),
                "",
                System.currentTimeMillis(),
                startType,
                pagePath
            )
    }

    override fun onPageLoad() {
        super.onPageLoad()
        AppRuntime.onAppLaunched()
        AppletHost.ReportEvents.report(eventSource(), "success")
        notifyInitComplete()
        recordStartEvent()
    }

    companion object
}
