/*
 * Routes the "innerAudio" event to an InnerAudioManager. dispatchMethod picks a handler from the
 * request's "method" string. Each handler checks "innerAudioContextId", and create, play and seek
 * also check the "data" object. The handler then makes one manager call and reports success. A
 * single manager holds every context and is addressed by id, and onPause pauses all of them at
 * once.
 */
package com.syvonix.lib.applet.api.audio

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.utils.screen.isEmpty
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class InnerAudioContextApi(activity: FinAppHomeActivity) : BaseApi(activity) {

    /**
     * Built on first access, which may come from any handler or from onPause, and then shared by
     * all context ids.
     */
    private val innerAudioContextManager by lazy {
        InnerAudioManager(activity)
    }

    companion object {
        private const val LOG_TAG = "InnerAudioContext"
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "innerAudio"
        )
    }

    /**
     * Events other than "innerAudio" match no branch and the callback is never invoked.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(LOG_TAG, "invoke $event, $param")
        when (event) {
            "innerAudio" -> dispatchMethod(param, callback)
        }
    }

    override fun onPause() {
        super.onPause()
        innerAudioContextManager.pauseAll()
    }

    private fun dispatchMethod(param: JSONObject, callback: ICallback) {
        // An empty request fails with no errMsg, before any method is looked at.
        if (param.isEmpty()) {
            callback.onFail()
            return
        }
        val method = param.optString("method")
        FinAppTrace.d(LOG_TAG, "innerAudio method : $method")
        // optString returns an empty string for a missing "method", so a missing or unknown method
        // falls to the else branch and fails.
        when (method) {
            "create" -> handleCreate(param, callback)
            "play" -> handlePlay(param, callback)
            "seek" -> handleSeek(param, callback)
            "stop" -> handleStop(param, callback)
            "pause" -> handlePause(param, callback)
            "destroy" -> handleDestroy(param, callback)
            else -> callback.onFail()
        }
    }

    private fun handleCreate(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        // A missing id becomes an empty string, so absent, empty and whitespace-only ids all fail
        // here, and errMsg echoes the value received.
        if (id.isBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $id"))
            return
        }
        val data = param.optJSONObject("data")
        // Create requires a non-empty data object but does not check src, unlike handlePlay.
        if (data != null && !data.isEmpty()) {
            val src = data.optString("src")
            // Defaults are startTime 0, no autoplay, no loop, volume 1.0 and playbackRate 1.0.
            // optInt truncates fractional input, so 2.9 becomes 2, and the doubles are narrowed to
            // Float.
            val startTime = data.optInt("startTime", 0)
            val autoPlay = data.optBoolean("autoPlay", false)
            val loop = data.optBoolean("loop", false)
            val volume = data.optDouble("volume", 1.0).toFloat()
            val playbackRate = data.optDouble("playbackRate", 1.0).toFloat()
            innerAudioContextManager.create(
                id, src, startTime, autoPlay, loop, volume, playbackRate
            )
            callback.onSuccess(null)
        } else {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
        }
    }

    private fun handlePlay(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (id.isBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $id"))
            return
        }
        val data = param.optJSONObject("data")
        if (data != null && !data.isEmpty()) {
            val src = data.optString("src")
            if (src.isBlank()) {
                callback.onFail(JSONObject().put("errMsg", "src is $src"))
                return
            }
            val startTime = data.optInt("startTime", 0)
            val autoPlay = data.optBoolean("autoPlay", false)
            val loop = data.optBoolean("loop", false)
            val volume = data.optDouble("volume", 1.0).toFloat()
            val playbackRate = data.optDouble("playbackRate", 1.0).toFloat()
            // Play sends the full configuration to update, so every play call must carry a
            // non-blank src and restates all options.
            innerAudioContextManager.update(
                id, src, startTime, autoPlay, loop, volume, playbackRate
            )
            callback.onSuccess(null)
        } else {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
        }
    }

    private fun handlePause(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (id.isBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $id"))
            return
        }
        // Pause, stop and destroy read only the id, and report success once the manager call
        // returns.
        innerAudioContextManager.pause(id)
        callback.onSuccess(null)
    }

    private fun handleStop(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (id.isBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $id"))
            return
        }
        innerAudioContextManager.stop(id)
        callback.onSuccess(null)
    }

    private fun handleSeek(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (id.isBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $id"))
            return
        }
        val data = param.optJSONObject("data")
        if (data != null && !data.isEmpty()) {
            // A missing or non-numeric position defaults to -1, so an explicit -1 is also rejected
            // with "no position".
            val position = data.optInt("position", -1)
            if (position != -1) {
                innerAudioContextManager.seek(id, position)
                callback.onSuccess(null)
            } else {
                callback.onFail(JSONObject().put("errMsg", "no position"))
            }
        } else {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
        }
    }

    private fun handleDestroy(param: JSONObject, callback: ICallback) {
        val id = param.optString("innerAudioContextId")
        if (id.isBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $id"))
            return
        }
        innerAudioContextManager.release(id)
        callback.onSuccess(null)
    }
}
