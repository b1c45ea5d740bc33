package com.syvonix.lib.applet.main.startup

import com.syvonix.lib.applet.main.state.BaseState

/**
 * The service and page load states' base under the name the startup tasks use.
 */
typealias HomeTask = BaseState
