package com.syvonix.lib.applet.modules.supervise.model

/**
 * Device and host app details that getSuperviseInfo returns to the applet (as JSON through Gson).
 * Fields the SDK does not gather are empty strings.
 */
data class SuperviseInfo(
    val systemVersion: String,
    val deviceBrand: String,
    val machineIdentifier: String,
    val deviceId: String,
    val imei: String,
    val imsi: String,
    val iccid: String,
    val phoneNumber: String,
    val macAddress: String?,
    val model: String,
    val longitude: String,
    val latitude: String,
    val appName: String,
    val appVersion: String,
    val packageName: String
)
