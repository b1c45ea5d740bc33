package com.syvonix.lib.applet.rest.model

/**
 * The store's report settings: interval in seconds, message size threshold in KB.
 */
data class ReportConfig(
    val reportable: Boolean?,
    val reportCountThreshold: Int?,
    val reportInterval: Int?,
    val reportMsgSizeThreshold: Int?,
    val reportMsgTypes: List<String?>?
)
