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

        topPage?.notifyApiPageWarmup(true)

        FinAppDataSource.AppConfig2.refresh()

        // If the store already holds loaded data, skip load() and report loaded straight away.
        if (store.isLoaded()) {
            stateManager.onLoaded(true)
        } else {
            stateManager.load()
        }
    }

}
