package com.syvonix.lib.applet.main.state

/**
 * The applet states' base under the name the start stages use.
 */
typealias HomeStage = AbsFinAppletState
