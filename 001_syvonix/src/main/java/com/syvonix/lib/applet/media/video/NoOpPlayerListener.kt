package com.syvonix.lib.applet.media.video

/**
 * Ignores every playback event; one shared instance lets the same object be removed from any
 * player.
 */
internal object NoOpPlayerListener : PlayerContract.PlayerListeners.PlaybackStateListener {

  override fun onPlayerEvent(player: PlayerContract.PlayerListeners, event: Int) {
    // NO-OP
  }
}
