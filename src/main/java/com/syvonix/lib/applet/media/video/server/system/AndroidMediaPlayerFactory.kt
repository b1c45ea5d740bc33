/*
 * Creates a new AndroidMediaPlayer, with its listeners attached, on each createPlayer call.
 */
package com.syvonix.lib.applet.media.video.server.system

import com.syvonix.lib.applet.media.video.server.AbsFinMediaPlayerFactory

class AndroidMediaPlayerFactory: AbsFinMediaPlayerFactory<AndroidMediaPlayer>() {

    override fun createPlayer(): AndroidMediaPlayer {
        return AndroidMediaPlayer()
    }

}
