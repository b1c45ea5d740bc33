/*
 * Stops and releases the pip player, then notifies closeListener; does nothing when no player is
 * attached.
 */
package com.syvonix.lib.applet.media.video

import android.view.View

internal class CloseButtonClickListener(
  private val pipPlayer: PipPlayerView
) : View.OnClickListener {

  override fun onClick(v: View) {
    pipPlayer.run {
      player?.let {
        it.stop()
        release()
        closeListener?.invoke()
      }
    }
  }
}
