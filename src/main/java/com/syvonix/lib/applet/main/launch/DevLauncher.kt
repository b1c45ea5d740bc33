/*
 * Launcher for the development state. Its constructor calls onCreate as soon as the base class is
 * built.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * 开发版状态Launcher
 */
internal class DevLauncher : ActivityLauncher {
    constructor(activity: FinAppHomeActivity) : super(activity) {
        onCreate()
    }
}
