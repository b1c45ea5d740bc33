/*
 * Home applet state whose constructor calls onCreate at once, adding nothing beyond
 * AbsFinAppletState.
 */
package com.syvonix.lib.applet.main.state.home

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

internal class AppletHomeState(activity: FinAppHomeActivity) : AbsFinAppletState(activity) {

    init {
        onCreate()
    }
}
