package com.syvonix.lib.applet.sdk.model

/**
 * The applet a WeChat QR code stands for, as the store server resolves it.
 */
data class ParsedAppletInfo(
    val appId: String? = null,
    val path: String? = null,
    val query: String? = null
)
