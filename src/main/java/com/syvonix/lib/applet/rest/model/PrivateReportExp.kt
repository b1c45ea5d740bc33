/*
 * Extra data of a private report: the device's uuid.
 */
package com.syvonix.lib.applet.rest.model

internal data class PrivateReportExp(
    val deviceUuid: String
)
