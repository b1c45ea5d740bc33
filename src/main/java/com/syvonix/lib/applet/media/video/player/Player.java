/*
 * Read-only view of a media player's duration, position, id, playing flag and size. Nested
 * callback interfaces cover preparation, info, buffering, seek completion, completion, errors,
 * state, position and background playback. Each callback receives the Player it concerns as a
 * non-null argument, so one listener can serve several players.
 */
package com.syvonix.lib.applet.media.video.player;

import org.jetbrains.annotations.NotNull;

public interface Player {
    int getDuration();

    int getCurrentPosition();

    String getPlayerId();

    boolean isPlaying();

    int getWidth();

    int getHeight();


    interface OnPreparedListener {
        void onPrepared(@NotNull Player player);
    }

    interface OnInfoListener {
        void onInfo(@NotNull Player player, int what, int extra);
    }

    interface OnBufferingUpdateListener {
        void onBufferingUpdate(@NotNull Player player, int buffered);
    }

    /**
     * Separate from the Binder-based OnSeekCompleteListener in the video package; this one takes a
     * Player rather than an IPlayer.
     */
    interface OnSeekCompleteListener {
        void onSeekComplete(@NotNull Player player);
    }

    interface OnCompletionListener {
        void onCompletion(@NotNull Player player);
    }

    interface OnErrorListener {
        void onError(@NotNull Player player, int what, int extra, String source);
    }

    interface OnStateChangeListener {
        void onStateChanged(@NotNull Player player, int state);
    }

    interface OnPositionChangeListener {
        void onPositionChanged(@NotNull Player player, int position, int duration);
    }

    interface OnBackgroundPlaybackChangeListener {
        /**
         * Receives whether the player is now in background playback.
         */
        void onBackgroundPlaybackChanged(@NotNull Player player, boolean isBackgroundPlayback);
    }
}
