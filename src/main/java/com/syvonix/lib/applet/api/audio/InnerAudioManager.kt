/*
 * Keeps the audio players in a list and forwards create, update, pause, stop, seek and release
 * calls to the player whose id matches. Creating an id that already exists first destroys and
 * removes the old player, so each id has at most one entry. Calls for an id with no player are
 * ignored.
 */
package com.syvonix.lib.applet.api.audio

import com.syvonix.lib.applet.main.FinAppHomeActivity

class InnerAudioManager(private val activity: FinAppHomeActivity) {

    private val innerAudioContexts by lazy { mutableListOf<InnerAudioPlayer>() }

    fun create(
        id: String,
        src: String,
        startTime: Int,
        autoPlay: Boolean,
        loop: Boolean,
        volume: Float,
        playbackRate: Float
    ) {
        // run destroys each matching player and then returns true, so cleanup and removal happen
        // in a single pass.
        innerAudioContexts.removeAll { it.id == id && run { it.destroy(); true } }
        val audio =
            InnerAudioPlayer(
                activity,
                id,
                src,
                startTime.toDouble(),
                autoPlay, false,
                loop,
                volume,
                playbackRate, null, null
            )
        innerAudioContexts.add(audio)
    }

    fun update(
        id: String,
        src: String,
        startTime: Int,
        autoPlay: Boolean,
        loop: Boolean,
        volume: Float,
        playbackRate: Float
    ) {
        innerAudioContexts.firstOrNull { it.id == id }?.play(
            src,
            autoPlay, false,
            startTime.toDouble(),
            loop,
            volume,
            playbackRate, null
        )
    }

    fun pause(id: String) {
        innerAudioContexts.firstOrNull { it.id == id }?.pause()
    }

    /**
     * Each player skips the pause itself when it is stopped, released or not playing.
     */
    fun pauseAll() {
        innerAudioContexts.forEach {
            it.pause()
        }
    }

    fun stop(id: String) {
        innerAudioContexts.firstOrNull { it.id == id }?.stop()
    }

    fun seek(id: String, position: Int) {
        innerAudioContexts.firstOrNull { it.id == id }?.seek(position.toDouble())
    }

    fun release(id: String) {
        innerAudioContexts.firstOrNull { it.id == id }?.destroy()
    }

}
