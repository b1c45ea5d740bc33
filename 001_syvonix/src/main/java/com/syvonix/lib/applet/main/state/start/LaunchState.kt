/*
 * Base for launch stages. start runs the HomeStage start and then queues a "start" event stamped
 * with appInfo.startTime, without flushing. reportLaunchEvents is shared by the cold and warm
 * paths.
 */
package com.syvonix.lib.applet.main.state.start

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.HomeStage

internal abstract class LaunchState(activity: FinAppHomeActivity) : HomeStage(activity) {
    override fun start() {
        super.start()
        finAppletContainer.finAppletLoader.reportEvent("start", timestamp = appInfo.startTime, flush = false)
    }

    fun reportLaunchEvents() {
        appletHost.reportEvent("launch_applet_start", timestamp = appInfo.launchTime)
        appletHost.reportEvent("launch_applet_done")
    }
}
