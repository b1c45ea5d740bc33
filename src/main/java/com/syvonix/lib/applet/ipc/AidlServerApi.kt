package com.syvonix.lib.applet.ipc

/**
 * Pairs a name with a call that takes a FinAppAidlServer.
 */
internal data class AidlServerApi(val name: String, val api: (FinAppAidlServer) -> Any?)
