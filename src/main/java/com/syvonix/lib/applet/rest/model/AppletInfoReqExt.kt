package com.syvonix.lib.applet.rest.model

/**
 * One extra key/value of an applet info request.
 */
data class AppletInfoReqExt(
    val key: String,
    val value: String?
)
