/*
 * Launcher for the stable state. Its constructor calls onCreate as soon as the base class is
 * built.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.main.FinAppHomeActivity

/**
 * 正式版状态Launcher
 */
internal class StableLauncher : ActivityLauncher {
    constructor(activity: FinAppHomeActivity) : super(activity) {
        onCreate()
    }
}
