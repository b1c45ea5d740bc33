package com.syvonix.lib.applet.extensions.debug

import com.syvonix.lib.applet.debug.AppletDebugStore

/**
 * The per-applet debug switch is kept by AppletDebugStore.
 */
typealias AppletDebugManager = AppletDebugStore
