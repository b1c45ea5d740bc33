/*
 * Shared start behaviour for launch states: onCreate forwards a non-sync "start" event stamped
 * with the applet's start time to the container's loader, and reportLaunchStart emits launch-start
 * then launch-done events.
 */
package com.syvonix.lib.applet.main.launch.state

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

internal abstract class BaseStartState(activity: FinAppHomeActivity) :
    AbsFinAppletState(activity) {

    override fun onCreate() {
        super.onCreate()
        val loader = finAppletContainer.finAppletLoader
        val time = finAppInfo.startTime
        loader.onFinAppletEvent("start", time = time, isSync = false)
    }

    fun reportLaunchStart() {
        components.onFinAppletEvent("launch_applet_start", time = finAppInfo.launchTime)
        components.onFinAppletEvent("launch_applet_done")
    }

}
