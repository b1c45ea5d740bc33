package com.syvonix.lib.applet.main.launch.startup

import com.syvonix.lib.applet.main.FinAppHomeActivity

class FallbackStep(activity: FinAppHomeActivity) : BaseStartupStep(activity) {
    /**
     * Instantiation alone triggers onCreate() for this step.
     */
    init {
        onCreate()
    }
}
