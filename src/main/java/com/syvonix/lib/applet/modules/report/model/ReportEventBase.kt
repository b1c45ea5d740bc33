package com.syvonix.lib.applet.modules.report.model

/**
 * One applet event as the report sends it (snake_case names are the report's JSON keys).
 */
open class Event<Payload>(
    open val event_type: String,
    open val event_name: String,
    open val timestamp: Long,
    open val applet_id: String,
    open val applet_ver: String,
    open val applet_sequence: Int,
    open val is_gray: Boolean,
    open val basic_pack_version: String,
    open val organ_id: String,
    open val api_url: String,
    open val payload: Payload
) {
    override fun toString(): String =
        "Event(event_type=$event_type, applet_id=$applet_id, timestamp=$timestamp, payload=$payload)"
}

/**
 * The payload of a typed event.
 */
interface EventPayload

data class AppletStartEventPayload(
    val desc: String,
    val startDuration: Long,
    val startType: String,
    val path: String
) : EventPayload

data class AppletStartFailEventPayload(
    val desc: String
) : EventPayload

data class AppletCloseEventPayload(
    val startTime: Long,
    val duration: Long,
    val path: String
) : EventPayload

data class PageShowEventPayload(
    val pageId: String,
    val pagePath: String
) : EventPayload

data class PageHideEventPayload(
    val pageId: String,
    val pagePath: String
) : EventPayload

data class AccessExceptionEventPayload(
    val url: String,
    val desc: String
) : EventPayload

data class AppletStartEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: AppletStartEventPayload
) : Event<EventPayload>(
    "applet_start", "小程序启动", timestamp, applet_id, applet_ver, applet_sequence, is_gray,
    basic_pack_version, organ_id, api_url, payload
)

data class AppletStartFailEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: AppletStartFailEventPayload
) : Event<EventPayload>(
    "start_fail", "启动失败", timestamp, applet_id, applet_ver, applet_sequence, is_gray,
    basic_pack_version, organ_id, api_url, payload
)

data class AccessExceptionEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: AccessExceptionEventPayload
) : Event<EventPayload>(
    "access_exception", "无法访问业务内容", timestamp, applet_id, applet_ver, applet_sequence, is_gray,
    basic_pack_version, organ_id, api_url, payload
)
