package com.syvonix.lib.applet.ipc

/**
 * Pairs a name with a call run with a FinAppAidlServer as receiver.
 */
internal data class AidlServerApi(val name: String, val api: FinAppAidlServer.() -> Any)
