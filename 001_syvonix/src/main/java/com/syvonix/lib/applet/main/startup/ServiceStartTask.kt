/*
 * Handles the applet service start. onPageLoad reports "on_service_start" and loads the app config
 * from initParam without checking whether it is already loaded. It then tells the listener that
 * the service has started.
 */
package com.syvonix.lib.applet.main.startup

import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.load.AppletHost

@Suppress("DEPRECATION")
class ServiceStartTask(
    activity: FinAppHomeActivity,
    private val eventListener: OnEventListener,
    private val initParam: String?
) : HomeTask(activity) {

    private fun handleServiceStart() {
        AppletHost.ReportEvents.report(eventSource(), "on_service_start")
        appConfig().initConfig(hostActivity(), initParam)
        eventListener.onServiceStart()
    }
    override fun onPageLoad() {
        super.onPageLoad()
        handleServiceStart()
    }
}
