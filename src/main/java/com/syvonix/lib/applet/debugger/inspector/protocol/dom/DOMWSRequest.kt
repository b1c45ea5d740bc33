package com.syvonix.lib.applet.debugger.inspector.protocol.dom

/**
 * A DOM-domain DevTools message: a request when id is set, an event when it is null.
 */
class DOMWSRequest(val id: Int?, val method: String, val params: Any?)
