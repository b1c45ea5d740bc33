package com.syvonix.lib.applet.remotedebug.server

/**
 * Serves the WebSocket connections of the inspector server: told when a peer connects, for every
 * text message it sends, and when it goes away.
 */
interface InspectorHandler {

    fun onOpen(peer: InspectorPeer)

    fun onMessage(peer: InspectorPeer, message: String)

    fun onClose(peer: InspectorPeer)
}
