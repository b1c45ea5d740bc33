package com.syvonix.lib.applet.media.video.player;

import org.jetbrains.annotations.NotNull;

/**
 * Read-only view of a player's state, with the listener interfaces its events are delivered
 * through.
 */
public interface Player {
    int getDuration();

    int getCurrentPosition();

    String getSource();

    boolean isPlaying();

    int getWidth();

    int getHeight();


    interface OnStopListener {
        void onStop(@NotNull Player player);
    }

    interface OnInfoListener {
        void onInfo(@NotNull Player player, int what, int extra);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(@NotNull Player player, int buffered);
    }

    interface OnCompletionListener {
        void onCompletion(@NotNull Player player);
    }

    interface OnPreparedListener {
        void onPrepared(@NotNull Player player);
    }

    interface OnErrorListener {
        /**
         * Includes the source along with what and extra, so a listener can tell which media
         * failed.
         */
        void onError(@NotNull Player player, int what, int extra, String source);
    }

    interface OnProgressListener {
        void onProgress(@NotNull Player player, int progress);
    }

    interface OnSizeChangedListener {
        void onSizeChanged(@NotNull Player player, int width, int height);
    }

    interface OnPlayStateChangeListener {
        /**
         * Receives the new playing flag, the same value isPlaying reports.
         */
        void onPlayStateChanged(@NotNull Player player, boolean isPlaying);
    }
}
