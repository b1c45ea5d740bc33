package com.syvonix.lib.applet.remotedebug.inspector.network

/**
 * A text frame (opcode 1); its payload is the text itself.
 */
class SimpleTextInspectorWebSocketFrame(requestId: String, private val text: String) :
    InspectorWebSocketFrame(requestId) {

    override val opcode: Int = 1

    override val payloadData: String
        get() = text
}
