package com.syvonix.lib.applet.modules.report.model

import com.google.gson.Gson

/**
 * The host app in a private report.
 */
data class AppInfo(
    val app_id: String,
    val app_name: String,
    val app_version: String,
    val sdk_key: String,
    val sdk_version: String,
    val sdk_fingerprint: String
)

/**
 * The device in a private report.
 */
data class DeviceInfo(
    val device_id: String,
    val os: String,
    val os_version: String,
    val brand: String,
    val model: String,
    val screen_size: String
)

/**
 * A private report: app, device, the events and when they were sent, and the host's extra info.
 */
data class PrivateReportRecord(
    val app_info: AppInfo,
    val device_info: DeviceInfo,
    val events: List<Event<*>>,
    val timestamp: Long,
    val apm_extend_info: Map<String, Any?>
)

data class CommonAppInfo(
    val app_name: String,
    val sdk_version: String
)

data class CommonDeviceInfo(
    val device_id: String,
    val brand: String,
    val os: String,
    val osVersion: String
)

/**
 * Where the report goes: the store's scheme and host.
 */
data class EnvInfo(
    val domain: String
)

/**
 * The common (SDK usage) report.
 */
data class CommonReportRecord(
    val app_info: CommonAppInfo,
    val device_info: CommonDeviceInfo,
    val env_info: EnvInfo
)

/**
 * The report settings in force (interval in ms, size threshold in bytes) and when they were
 * fetched (cacheTime; -1 for the defaults).
 */
data class ReportConfigCache(
    val reportable: Boolean,
    val reportCountThreshold: Int,
    val reportInterval: Int,
    val reportMsgSizeThreshold: Int,
    val reportMsgTypes: List<String>,
    val cacheTime: Long
) {
    fun toJson(): String = gson.toJson(this)

    companion object {
        private val gson = Gson()

        /**
         * Null for an empty or unreadable string.
         */
        fun fromJson(json: String?): ReportConfigCache? =
            try {
                if (json.isNullOrBlank()) null else gson.fromJson(json, ReportConfigCache::class.java)
            } catch (e: Exception) {
                null
            }
    }
}
