package com.syvonix.lib.applet.sdk.model

/**
 * A search for applets by text on one store server (apiServer).
 */
data class SearchAppletRequest(
    var apiServer: String = "",
    var text: String = ""
)
