package com.syvonix.lib.applet.db.entity

/**
 * One applet event waiting to be reported, kept per store (apiUrl); payload is its JSON.
 */
data class ReportEvent(
    val id: String,
    val eventType: String,
    val eventName: String,
    val timestamp: Long,
    val appletId: String?,
    val appletVersion: String?,
    val appletSequence: Int?,
    val isGray: Boolean,
    val basicPackVersion: String?,
    val organId: String?,
    val apiUrl: String,
    val payload: String
)
