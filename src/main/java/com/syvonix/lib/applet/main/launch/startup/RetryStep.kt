package com.syvonix.lib.applet.main.launch.startup

import com.syvonix.lib.applet.main.FinAppHomeActivity

class RetryStep(activity: FinAppHomeActivity) : BaseStartupStep(activity) {
    /**
     * onCreate() is called in init, so each new instance runs once.
     */
    init {
        onCreate()
    }
}
