/*
 * Holds the report event sent when an applet closes. The type "applet_close" and its display name
 * are fixed in the Event base call, so callers pass only the timing, applet and package
 * identifiers, endpoint and payload.
 */
package com.syvonix.lib.applet.modules.report.model

/**
 * The payload is declared as AppletCloseEventPayload while the base is typed on EventPayload, so
 * code holding this class reads close-specific fields without a cast.
 */
data class AppletCloseEvent(
        override val timestamp: Long,
        override val applet_id: String,
        override val applet_ver: String,
        override val applet_sequence: Int,
        override val is_gray: Boolean,
        override val basic_pack_version: String,
        override val organ_id: String,
        override val api_url: String,
        override val payload: AppletCloseEventPayload
) : com.syvonix.lib.applet.modules.report.model.Event<EventPayload>(
        "applet_close",
        "小程序关闭",
        timestamp,
        applet_id,
        applet_ver,
        applet_sequence,
        is_gray,
        basic_pack_version,
        organ_id,
        api_url,
        payload
)
