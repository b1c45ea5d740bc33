/*
 * Holds the InnerAudioPlayer instances of one activity and routes calls to them by id. Each per-id
 * method acts on the first player with that id and does nothing if none matches.
 */
package com.syvonix.lib.applet.api.audio

import com.syvonix.lib.applet.main.FinAppHomeActivity

class InnerAudioPlayerManager(
        private val activity: FinAppHomeActivity
) {

    /**
     * addPlayer keeps at most one entry per id.
     */
    private val innerAudioContexts: MutableList<InnerAudioPlayer> by lazy { mutableListOf<InnerAudioPlayer>() }

    fun addPlayer(
            id: String,
            src: String,
            startTime: Double,
            obeyMuteSwitch: Boolean,
            looping: Boolean,
            volume: Float,
            playbackRate: Float,
            callbackTime: Long? = null,
            callback: InnerAudioPlayer.PositionListener? = null
    ) {
        // Any existing player with the same id is destroyed inside the predicate and removed, so
        // adding an id again replaces it.
        innerAudioContexts.removeAll { innerAudioContext ->
            innerAudioContext.id == id && run { innerAudioContext.destroy(); true }
        }
        // autoplay is always false here, so playback starts through updatePlayer, or on
        // preparation when obeyMuteSwitch is true.
        val player = InnerAudioPlayer(
                activity,
                id,
                src,
                startTime,
                false,
                obeyMuteSwitch,
                looping,
                volume,
                playbackRate,
                callbackTime,
                callback
        )
        innerAudioContexts.add(player)
    }

    fun updatePlayer(
            id: String,
            src: String,
            autoplay: Boolean,
            obeyMuteSwitch: Boolean,
            startTime: Double,
            looping: Boolean,
            volume: Float,
            playbackRate: Float,
            callbackTime: Long? = null
    ) {
        findPlayer(id)?.play(
                src,
                autoplay,
                obeyMuteSwitch,
                startTime,
                looping,
                volume,
                playbackRate,
                callbackTime
        )
    }

    fun seekPlayer(id: String, position: Double) {
        findPlayer(id)?.seek(position)
    }

    fun pauseAll() {
        innerAudioContexts.forEach {
            it.pause()
        }
    }

    fun pausePlayer(id: String) {
        findPlayer(id)?.pause()
    }

    /**
     * Stops playback, then drops the player from the list.
     */
    fun removePlayer(id: String) {
        findPlayer(id)?.apply {
            stop()
            innerAudioContexts.remove(this)
        }
    }

    fun stopPlayer(id: String) {
        findPlayer(id)?.stop()
    }

    /**
     * Players stay in the list after this, so findPlayer still returns them and calls on them
     * become no-ops.
     */
    fun destroyAll() {
        innerAudioContexts.forEach {
            it.destroy()
        }
    }

    fun destroyPlayer(id: String) {
        findPlayer(id)?.destroy()
    }

    fun findPlayer(id: String): InnerAudioPlayer? {
        return innerAudioContexts.firstOrNull {
            it.id == id
        }
    }
}
