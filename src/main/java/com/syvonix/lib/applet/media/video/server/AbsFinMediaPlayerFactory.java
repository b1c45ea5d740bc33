package com.syvonix.lib.applet.media.video.server;

/**
 * Builds media player engines of one kind; FinMediaPlayerClient holds the factory it picked.
 */
public abstract class AbsFinMediaPlayerFactory<T extends AbsFinMediaPlayer> {

    /** Builds a new engine; the caller owns it and must release it. */
    public abstract T createPlayer();
}
