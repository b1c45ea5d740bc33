/*
 * Creating a ResumeStep runs onCreate at once from its initializer.
 */
package com.syvonix.lib.applet.main.launch.startup

import com.syvonix.lib.applet.main.FinAppHomeActivity

class ResumeStep(activity: FinAppHomeActivity) : BaseStartupStep(activity) {
    init {
        onCreate()
    }
}
