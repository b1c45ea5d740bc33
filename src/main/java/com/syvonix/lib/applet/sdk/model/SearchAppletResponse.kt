package com.syvonix.lib.applet.sdk.model

/**
 * The store server's answer to a search: the applets found and their count.
 */
data class SearchAppletResponse(
    val total: Int = 0,
    val list: List<SearchAppletInfo>? = null
) {
    data class SearchAppletInfo(
        val appId: String? = null,
        val appName: String? = null,
        val logo: String? = null,
        val desc: String? = null,
        val organName: String? = null
    )
}
