package com.syvonix.lib.applet.main.launch.state

import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.main.FinAppHomeActivity

internal class WarmStartState(activity: FinAppHomeActivity) : BaseStartState(activity) {

    override fun onCreate() {
        super.onCreate()
        restoreState()
    }

    private fun restoreState() {
        reportLaunchStart()

        pageManager?.setPageVisible(true)

        FinAppDataSource.recordPageOpen()

        // If the service is already ready, skip loading it and start the page as a hot start
        // straight away.
        if (appService.isServiceReady()) {
            stateManager.loadStartPage(true)
        } else {
            stateManager.loadService()
        }
    }

}
