/*
 * Handles the service-ready step. It emits an on_service_ready event, loads the app config if it
 * is not yet loaded, and notifies the listener. It then gives the service WebView a transparent
 * background and applies the dark-mode settings.
 */
package com.syvonix.lib.applet.main.state

import android.support.v4.content.ContextCompat
import com.syvonix.lib.applet.interfaces.OnEventListener
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.utils.ThemeUtil

class ServiceReadyState(
    activity: FinAppHomeActivity,
    private val eventListener: OnEventListener,
    private val startData: String?
) :
    BaseState(activity) {
    override fun onCreate() {
        super.onCreate()
        notifyServiceReady()
    }

    private fun notifyServiceReady() {
        components.onFinAppletEvent(
            "on_service_ready",
            isSync = false
        )

        // The guard avoids a second initConfig when the config already reports loaded, for example
        // after ServiceStartState has run it.
        if (!appConfig.isLoaded) {
            appConfig.initConfig(activity, startData)
        }
        eventListener.onServiceReady()

        appService.setWebViewBackgroundColor(
            ContextCompat.getColor(
                activity,
                android.R.color.transparent
            )
        )
        ThemeUtil.applyDarkModeUpdate(activity, appService, appConfig)
    }
}
