package com.syvonix.lib.applet.main.launch.startup

import com.syvonix.lib.applet.main.FinAppHomeActivity

class ReadyStep(activity: FinAppHomeActivity) : BaseStartupStep(activity) {
    /**
     * Constructing a ReadyStep starts it immediately through onCreate().
     */
    init {
        onCreate()
    }
}
