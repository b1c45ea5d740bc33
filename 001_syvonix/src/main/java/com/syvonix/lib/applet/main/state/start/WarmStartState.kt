/*
 * Resumes an applet that is already loaded. After the base start, it reports the launch events,
 * marks the page active, resumes the runtime, and then either marks the page loader ready or
 * resets it, depending on restorability.
 */
package com.syvonix.lib.applet.main.state.start

import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity

internal class WarmStartState(activity: FinAppHomeActivity) : LaunchState(activity) {
    override fun start() {
        super.start()
        applyWarmStart()
    }

    private fun applyWarmStart() {
        reportLaunchEvents()
        pageInfo?.setActive(true)
        AppletHolder.AppRuntime.resume()
        if (launchConfig.isRestorable()) {
            pageLoader.setReady(true)
        } else {
            pageLoader.reset()
        }
    }
}
