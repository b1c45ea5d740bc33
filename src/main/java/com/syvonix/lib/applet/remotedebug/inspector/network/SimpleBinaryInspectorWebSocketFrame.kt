package com.syvonix.lib.applet.remotedebug.inspector.network

import android.util.Base64

/**
 * A binary frame (opcode 2); its payload is reported Base64-encoded.
 */
class SimpleBinaryInspectorWebSocketFrame(requestId: String, private val bytes: ByteArray) :
    InspectorWebSocketFrame(requestId) {

    override val opcode: Int = 2

    override val payloadData: String
        get() = Base64.encodeToString(bytes, Base64.NO_WRAP)
}
