package com.syvonix.lib.applet.debugger.remote.model

/**
 * A DevTools protocol message to the remote-debug server (type 0): the envelope names the target.
 */
class CDPWSRequest(val data: CDPWSEnvelope) {
    val type: Int = 0
}
