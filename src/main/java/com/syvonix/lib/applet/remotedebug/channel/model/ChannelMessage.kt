package com.syvonix.lib.applet.remotedebug.channel.model

/**
 * A channel-level message to the remote-debug server (type 2, as the server's channel events
 * are); data carries the channel action.
 */
class ChannelMessage(val data: Any) {
    val type: Int = 2
}
