/*
 * Holds a monitoring report event whose payload is a free-form Gson JsonObject. Every constructor
 * value goes unchanged to the Event base class, and the caller sets event_type and event_name.
 */
package com.syvonix.lib.applet.modules.report.model

import com.google.gson.JsonObject

/**
 * As a data class, equals, hashCode and copy cover all eleven properties, so two events with equal
 * payload content are equal.
 */
data class ApmMonitorEvent(
        override val event_type: String,
        override val event_name: String,
        override val timestamp: Long,
        override val applet_id: String,
        override val applet_ver: String,
        override val applet_sequence: Int,
        override val is_gray: Boolean,
        override val basic_pack_version: String,
        override val organ_id: String,
        override val api_url: String,
        override val payload: JsonObject
) : Event<JsonObject>(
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
        payload
)
