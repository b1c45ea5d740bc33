package com.syvonix.lib.applet.media.video

internal class PlayerProgressListener(private val pipPlayer: PipPlayerView) : PlayerContract.PlayerListeners.ProgressListener {

    override fun onProgress(player: PlayerContract.PlayerListeners, position: Int, duration: Int) {
        pipPlayer.progressBar.apply {
            // Max is set first because ProgressBar clamps progress to the current max.
            max = duration
            progress = position
        }
    }
}
