package com.syvonix.lib.applet.main.launch.startup

import com.syvonix.lib.applet.main.FinAppHomeActivity

class DefaultStep(activity: FinAppHomeActivity) : BaseStartupStep(activity) {
    /**
     * start() runs from the constructor, so creating the step starts it.
     */
    init {
        start()
    }
}
