package com.syvonix.lib.applet.api.audio

import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.ui.ParamUtils
import org.json.JSONObject

class VoiceApi(activity: FinAppHomeActivity) : BaseApi(activity) {

    private val managerLazy = lazy { InnerAudioPlayerManager(activity) }

    private val manager by managerLazy

    /**
     * Key of the player last started by play. It is null before the first play and after stop.
     */
    private var currentPath: String? = null

    override fun apis(): Array<String> {
        return arrayOf("playVoice", "pauseVoice", "stopVoice")
    }

    /**
     * An event not matched here gets neither onSuccess nor onFail.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "playVoice" -> play(param, callback)
            "pauseVoice" -> pause(callback)
            "stopVoice" -> stop(callback)
        }
    }

    override fun onPause() {
        super.onPause()
        currentPath?.let {
            manager.pausePlayer(it)
        }
    }

    private fun play(param: JSONObject, callback: ICallback) {
        if (ParamUtils.isInvalidParam(param)) {
            callback.onFail()
            return
        }
        val path = resolveFilePath(param.optString("filePath"))
        if (path.isNullOrBlank()) {
            callback.onFail()
            return
        }
        // optLong gives 0 for a missing or unparseable value, so an absent duration fails with
        // "duration invalid".
        val duration = param.optLong("duration")
        if (duration <= 0) {
            callback.fail("duration invalid")
            return
        }
        val player = manager.findPlayer(path)

        // For a new path, the previous current player is removed first so that only one voice
        // player is kept. For example, playing a then b removes a's player and leaves currentPath
        // as b. The new player is then added and updated with the same path and duration.
        if (player == null) {
            currentPath?.let { manager.removePlayer(it) }
            currentPath = path
            manager.addPlayer(path, path, 0.0, false, false, 1F, 1F, duration, object : InnerAudioPlayer.PositionListener {
                // The player is removed when reached, but currentPath keeps the path, so pause and
                // stop still pass their blank check afterwards.
                override fun onReached() {
                    manager.removePlayer(path)
                }
            })
            manager.updatePlayer(path, path, true, false, 0.0, false, 1F, 1F, duration)
            callback.onSuccess(null)
        } else {
            currentPath = path
            player.play(path, true, false, 0.0, false, 1F, 1F, duration)
            callback.onSuccess(null)
        }

    }

    private fun pause(callback: ICallback) {
        val path = currentPath
        if (path.isNullOrBlank()) {
            callback.onFail()
            return
        }
        manager.pausePlayer(path)
        callback.onSuccess(null)
    }

    /**
     * Clearing currentPath makes a second stop, or a pause after stop, fail with onFail.
     */
    private fun stop(callback: ICallback) {
        val path = currentPath
        if (path.isNullOrBlank()) {
            callback.onFail()
            return
        }
        manager.removePlayer(path)
        currentPath = null
        callback.onSuccess(null)
    }

    private fun resolveFilePath(filePath: String?): String? {
        if (filePath.isNullOrBlank()) return null
        if (URLUtil.isNetworkUrl(filePath)) return null
        if (filePath.startsWith("finfile://")) {
            return AppletHolder.getAppRuntime().getLocalFileAbsolutePath(context, filePath)
        }
        return null
    }

}
