package com.syvonix.lib.applet.debugger.remote.model

/**
 * A DevTools protocol message addressed to one debug target ("network", "dom" or "runtime").
 */
class CDPWSEnvelope(val target: String, val data: Any)
