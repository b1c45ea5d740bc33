/*
 * Gives startup steps a shared HomeStage base bound to the home activity.
 */
package com.syvonix.lib.applet.main.launch.startup

import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.main.state.HomeStage

abstract class BaseStartupStep(activity: FinAppHomeActivity) : HomeStage(activity)
