/*
 * Holds nullable connection debug data: channel, connection type, URL list.
 */
package com.syvonix.lib.applet.model

data class DebugInfo(
    val channelId: String?,
    val connectionType: String?,
    val url: List<String>?
)
