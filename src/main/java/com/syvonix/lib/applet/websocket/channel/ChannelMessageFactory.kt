/*
 * Builds the text of the message that asks to join a channel. It is a JSON object with action
 * connectToChannel, the given channelId and type sdk, wrapped in ChannelMessage and converted to a
 * JSON string.
 */
package com.syvonix.lib.applet.websocket.channel

import com.syvonix.lib.applet.remotedebug.channel.model.ChannelMessage
import com.syvonix.lib.applet.remotedebug.json.ObjectMapper
import org.json.JSONObject

object ChannelMessageFactory {

    private fun toJsonString(message: Any): String {
        return ObjectMapper().convertValue(message, JSONObject::class.java).toString()
    }

    fun connectToChannel(channelId: String): String {
        return toJsonString(
            ChannelMessage(
                JSONObject().put("action", "connectToChannel")
                    .put("channelId", channelId)
                    .put("type", "sdk")
            )
        )
    }

}
