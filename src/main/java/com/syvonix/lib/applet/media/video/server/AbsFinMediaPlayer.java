package com.syvonix.lib.applet.media.video.server;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.util.Map;

/**
 * A media player engine the video component drives (the system MediaPlayer, or a plugin engine
 * picked by FinMediaPlayerClient). An engine reports its events to the one PlayerListener set on
 * it, passing itself as the source.
 */
public abstract class AbsFinMediaPlayer {

    protected PlayerListener playerListener;

    public void setPlayerListener(PlayerListener listener) {
        this.playerListener = listener;
    }

    /** Applies the engine's own options; called once when the engine is built. */
    public abstract void setOptions();

    /** A short name of the engine. */
    public abstract String getTag();

    public void setDataSource(Context context, String path) {
        setDataSource(context, path, null);
    }

    public abstract void setDataSource(Context context, String path, Map<String, String> headers);

    public abstract void setDataSource(AssetFileDescriptor fd);

    public abstract void start();

    public abstract void pause();

    public abstract void stop();

    public abstract void prepare();

    public abstract void prepareAsync();

    public abstract void reset();

    public abstract boolean isPlaying();

    public abstract void seekTo(long time);

    public abstract void release();

    public abstract int getCurrentPosition();

    public abstract int getDuration();

    public abstract int getBufferedPercentage();

    public abstract void setSurface(Surface surface);

    public abstract void setDisplay(SurfaceHolder holder);

    public abstract void setVolume(float leftVolume, float rightVolume);

    public abstract void setLooping(boolean isLooping);

    public abstract boolean isLooping();

    public abstract void setSpeed(float speed);

    public abstract float getSpeed();

    /** Network speed in bytes per second, 0 where the engine cannot tell. */
    public abstract long getTcpSpeed();

    public abstract int getVideoWidth();

    public abstract int getVideoHeight();

    public abstract void setAudioAttributes(AudioAttributes attributes);

    public abstract void setAudioStreamType(int streamType);

    /**
     * Receives an engine's events.
     */
    public interface PlayerListener {

        void onPrepared(AbsFinMediaPlayer mp);

        boolean onInfo(AbsFinMediaPlayer mp, int what, int extra);

        void onBufferingUpdate(AbsFinMediaPlayer mp, int percent);

        void onSeekComplete(AbsFinMediaPlayer mp);

        void onCompletion(AbsFinMediaPlayer mp);

        boolean onError(AbsFinMediaPlayer mp, int what, int extra, String error);

        /** An error the engine reports without a message. */
        default boolean onError(AbsFinMediaPlayer mp, int what, int extra) {
            return onError(mp, what, extra, null);
        }

        void onVideoSizeChanged(int width, int height);
    }
}
