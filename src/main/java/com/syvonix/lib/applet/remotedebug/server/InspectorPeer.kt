package com.syvonix.lib.applet.remotedebug.server

/**
 * One client connected to the inspector server over a WebSocket; [send] writes a text frame to it.
 */
abstract class InspectorPeer(val path: String) {

    abstract fun send(message: String)
}
