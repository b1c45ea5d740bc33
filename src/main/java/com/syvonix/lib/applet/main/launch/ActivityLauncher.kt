/*
 * Abstract base for launchers that are built from a FinAppHomeActivity and pass it up to
 * AbsFinAppletState.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

abstract class ActivityLauncher : AbsFinAppletState {
    constructor(activity: FinAppHomeActivity) : super(activity)
}
