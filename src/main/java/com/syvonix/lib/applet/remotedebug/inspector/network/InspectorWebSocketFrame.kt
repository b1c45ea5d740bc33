package com.syvonix.lib.applet.remotedebug.inspector.network

/**
 * A WebSocket frame as the Network domain reports it: the connection's request id, the frame's
 * opcode and its payload as text.
 */
abstract class InspectorWebSocketFrame(val requestId: String) {

    abstract val opcode: Int

    abstract val payloadData: String
}
