package com.syvonix.lib.applet.model

/**
 * The start page and query carried by an applet QR code's start info.
 */
data class StartParams(
    val path: String?,
    val query: String?
)
