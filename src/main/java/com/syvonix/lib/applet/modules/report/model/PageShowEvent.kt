/*
 * Models a page-show report by fixing its event type and display name and passing every common
 * field straight through to the Event base, with the payload narrowed to PageShowEventPayload.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * The type literal equals the page_show code in Event.kt, so toEvent decodes stored rows of this
 * kind with PageShowEventPayload.
 */
data class PageShowEvent(
    override val timestamp: Long,
    override val applet_id: String,
    override val applet_ver: String,
    override val applet_sequence: Int,
    override val is_gray: Boolean,
    override val basic_pack_version: String,
    override val organ_id: String,
    override val api_url: String,
    override val payload: PageShowEventPayload
) : Event<EventPayload>(
    event_type = "page_show",
    event_name = "页面显示",
    timestamp = timestamp,
    applet_id = applet_id,
    applet_ver = applet_ver,
    applet_sequence = applet_sequence,
    is_gray = is_gray,
    basic_pack_version = basic_pack_version,
    organ_id = organ_id,
    api_url = api_url,
    payload = payload
)
