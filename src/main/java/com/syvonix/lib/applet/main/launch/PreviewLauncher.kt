/*
 * Launcher for the preview state. Its constructor calls onCreate immediately.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.main.FinAppHomeActivity

internal class PreviewLauncher : ActivityLauncher {
    constructor(activity: FinAppHomeActivity) : super(activity) {
        onCreate()
    }
}
