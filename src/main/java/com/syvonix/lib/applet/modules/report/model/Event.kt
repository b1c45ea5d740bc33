/*
 * Converts report events both ways between the stored ReportEvent entity and the Event model,
 * using one file-level Gson instance for the payload JSON; the constants below hold event type
 * codes, start kinds and display names.
 */
package com.syvonix.lib.applet.modules.report.model

import com.syvonix.lib.applet.ext.screen.orZero
import com.syvonix.lib.applet.db.entity.ReportEvent
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.util.UUID

/**
 * Null text fields become empty strings, and the payload JSON is parsed into the payload class
 * that matches eventType, so an unmatched type such as sandbox_crash yields a generic JsonObject.
 */
fun ReportEvent.toEvent(): Event<Any> {
    return Event(
        eventType,
        eventName,
        timestamp,
        appletId ?: "",
        appletVersion ?: "",
        appletSequence.orZero().toInt(),
        isGray,
        basicPackVersion ?: "",
        organId ?: "",
        apiUrl,
        when (eventType) {
            REPORT_EVENT_TYPE_APPLET_START -> gson.fromJson(
                payload,
                AppletStartEventPayload::class.java
            )
            REPORT_EVENT_TYPE_PAGE_SHOW -> gson.fromJson(
                payload,
                PageShowEventPayload::class.java

            )
            REPORT_EVENT_TYPE_PAGE_HIDE -> gson.fromJson(
                payload,
                PageHideEventPayload::class.java
            )
            else -> gson.fromJson(payload, JsonObject::class.java)
        }
    )
}

/**
 * Each call generates a fresh random UUID as the entity key, so converting the same event twice
 * produces two distinct rows.
 */
fun <Payload> Event<Payload>.toReportEvent(): ReportEvent {
    // A String payload is stored unchanged, so it must already be JSON for toEvent to parse it
    // back; any other payload is serialized with Gson.
    return ReportEvent(
        UUID.randomUUID().toString(),
        event_type,
        event_name,
        timestamp,
        applet_id,
        applet_ver,
        applet_sequence,
        is_gray,
        basic_pack_version,
        organ_id,
        api_url,
        when (val p = payload) {
            is String -> p
            else -> gson.toJson(payload)
        }
    )
}

const val REPORT_EVENT_TYPE_APPLET_START = "applet_start"
private const val REPORT_EVENT_TYPE_APPLET_START_FAIL = "start_fail"
private const val REPORT_EVENT_TYPE_APPLET_CLOSE = "applet_close"
private const val REPORT_EVENT_TYPE_PAGE_SHOW = "page_show"
private const val REPORT_EVENT_TYPE_PAGE_HIDE = "page_hide"
private const val REPORT_EVENT_TYPE_SANDBOX_CRASH = "sandbox_crash"
private const val REPORT_EVENT_TYPE_ACCESS_EXCEPTION = "access_exception"

const val APPLET_START_TYPE_COLD = "cold_start"
const val APPLET_START_TYPE_HOT = "hot_start"

private const val REPORT_EVENT_NAME_APPLET_START = "小程序启动"
private const val REPORT_EVENT_NAME_APPLET_START_FAIL = "启动失败"
private const val REPORT_EVENT_NAME_APPLET_CLOSE = "小程序关闭"
private const val REPORT_EVENT_NAME_PAGE_SHOW = "页面显示"
private const val REPORT_EVENT_NAME_PAGE_HIDE = "页面隐藏"
private const val REPORT_EVENT_NAME_SANDBOX_CRASH = "安全沙箱崩溃"
private const val REPORT_EVENT_NAME_ACCESS_EXCEPTION = "无法访问业务内容"

private val gson = Gson()
