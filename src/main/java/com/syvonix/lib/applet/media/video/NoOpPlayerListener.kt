/*
 * State listener that ignores every event, used by the pip player.
 */
package com.syvonix.lib.applet.media.video

import com.syvonix.lib.applet.media.video.player.Player

internal object NoOpPlayerListener : Player.OnStateChangeListener {

  override fun onStateChanged(player: Player, event: Int) {
    // NO-OP
  }
}
