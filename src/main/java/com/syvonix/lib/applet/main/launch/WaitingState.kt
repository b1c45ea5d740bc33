/*
 * Waiting-state launcher; constructing it triggers onCreate, with nothing else added.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.main.FinAppHomeActivity

internal class WaitingState(activity: FinAppHomeActivity) : ActivityLauncher(activity) {

    init {
        onCreate()
    }
}
