/*
 * Launcher for the gray state. Its constructor calls onCreate as soon as the base class is built.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * 体验版状态Launcher
 */
internal class GrayLauncher : ActivityLauncher {
    constructor(activity: FinAppHomeActivity) : super(activity) {
        onCreate()
    }
}
