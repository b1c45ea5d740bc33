/*
 * Shared base for the applet home states, each bound to a FinAppHomeActivity.
 */
package com.syvonix.lib.applet.main.state

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.AbsFinAppletState

abstract class BaseState(activity: FinAppHomeActivity) : AbsFinAppletState(activity)
