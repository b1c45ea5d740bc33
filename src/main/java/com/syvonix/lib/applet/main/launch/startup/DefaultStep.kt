package com.syvonix.lib.applet.main.launch.startup

import com.syvonix.lib.applet.main.FinAppHomeActivity

class DefaultStep(activity: FinAppHomeActivity) : BaseStartupStep(activity) {
    /**
     * onCreate() runs from the constructor, so creating the step starts it.
     */
    init {
        onCreate()
    }
}
