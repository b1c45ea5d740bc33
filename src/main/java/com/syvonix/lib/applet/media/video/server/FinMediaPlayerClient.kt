/*
 * Chooses once, when the object is first used, which factory creates media players: the ijk
 * factory if both it and the ijk player class load by name, otherwise the Android system factory.
 * getMediaPlayer then asks that factory for a new player on each call.
 */
package com.syvonix.lib.applet.media.video.server

import android.util.Log
import com.syvonix.lib.applet.media.video.server.system.AndroidMediaPlayerFactory

object FinMediaPlayerClient {
    const val TAG = "FinMediaPlayerClient"

    /**
     * 播放器配置
     */
    val finMediaPlayerConfig by lazy { FinMediaPlayerConfig.newBuilder().build() }

    /**
     * 播放器工厂
     */
    private var mediaPlayerFactory: AbsFinMediaPlayerFactory<out AbsFinMediaPlayer> =
        AndroidMediaPlayerFactory()

    /**
     * Runs after the field initializer, so the default system factory is replaced when ijk is
     * present.
     */
    init {
        initMediaPlayerFactory()
    }

    /**
     * 初始化多媒体播放器工厂，目前支持ijk播放器和系统播放器
     */
    private fun initMediaPlayerFactory() {
        mediaPlayerFactory = when {
            hasIjkPlayer() -> {
                Log.d(TAG, "initMediaPlayerFactory hasIjkPlayer")
                Class.forName("com.syvonix.finclip.plugins.media.player.ijk.FinIjkMediaPlayerFactory")
                    .newInstance() as AbsFinMediaPlayerFactory<out AbsFinMediaPlayer>
            }

            else -> {
                AndroidMediaPlayerFactory()
            }
        }
    }

    /**
     * A class lookup that fails has its stack trace printed and counts as absent; both names must
     * resolve.
     */
    private fun hasIjkPlayer(): Boolean {
        val ijkFactoryClass = try {
            Class.forName("com.syvonix.finclip.plugins.media.player.ijk.FinIjkMediaPlayerFactory")
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
        val ijkPlayerClass = try {
            Class.forName("tv.danmaku.ijk.media.player.IjkMediaPlayer")
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
        return ijkFactoryClass != null && ijkPlayerClass != null
    }

    private fun hasExoPlayer() = false

    fun getMediaPlayer(): AbsFinMediaPlayer {
        return mediaPlayerFactory.createPlayer()
    }
}
