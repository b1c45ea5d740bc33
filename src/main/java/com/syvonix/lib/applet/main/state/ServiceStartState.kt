/*
 * Handles the service-start step: it emits on_service_start, initialises the app config from the
 * start data and notifies the listener.
 */
package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity

class ServiceStartState(
    activity: FinAppHomeActivity,
    private val eventListener: OnEventListener,
    private val startData: String?
) : BaseState(activity) {
    override fun onCreate() {
        super.onCreate()
        notifyServiceStart()
    }

    private fun notifyServiceStart() {
        components.onFinAppletEvent("on_service_start", isSync = false)

        // Unlike ServiceReadyState, this calls initConfig without checking isLoaded.
        appConfig.initConfig(activity, startData)

        eventListener.onServiceStart()
    }
}
