/*
 * Exposes one bridge event, innerAudio, whose method field selects create, play, pause, stop, seek
 * or destroy for an audio player keyed by innerAudioContextId. Each handler validates the id (and,
 * where needed, the data object), normalizes the values, then delegates to a shared
 * InnerAudioPlayerManager. A handler answers success once that call returns, and fails early if
 * validation does not pass. Because the manager is created lazily on first use, lifecycle
 * callbacks touch it only if some request has already built it.
 */
package com.syvonix.lib.applet.api.audio

import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.ext.screen.isEmpty
import org.json.JSONObject

class InnerAudioContextApi(
    activity: FinAppHomeActivity
) : BaseApi(activity) {

    companion object {
        private const val EVENT_INNER_AUDIO = "innerAudio"
    }

    /**
     * Kept as a Lazy handle rather than only a delegate so the lifecycle hooks can ask
     * isInitialized() without forcing the manager into existence.
     */
    private val innerAudioContextManagerLazy = lazy { InnerAudioPlayerManager(activity) }

    private val innerAudioContextManager by innerAudioContextManagerLazy

    override fun apis(): Array<String> = arrayOf(
        EVENT_INNER_AUDIO
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("InnerAudioContextModule", "invoke $event, $param")
        // Events other than innerAudio fall through silently and the callback is never called.
        when (event) {
            EVENT_INNER_AUDIO -> {
                dispatchMethod(param, callback)
            }
        }
    }

    override fun onPause() {
        // Checking first avoids building a manager, and its players, only to pause an empty set.
        if (innerAudioContextManagerLazy.isInitialized()) {
            innerAudioContextManager.pauseAll()
        }
    }

    override fun onDestroy() {
        if (innerAudioContextManagerLazy.isInitialized()) {
            innerAudioContextManager.destroyAll()
        }
    }

    /**
     * A payload that the isEmpty extension reports as empty, or a method name not listed here,
     * fails with no error message.
     */
    private fun dispatchMethod(param: JSONObject, callback: ICallback) {
        if (param.isEmpty()) {
            callback.onFail()
            return
        }
        val method = param.optString("method")
        when (method) {
            "create" -> handleCreate(param, callback)
            "play" -> handlePlay(param, callback)
            "pause" -> handlePause(param, callback)
            "stop" -> handleStop(param, callback)
            "seek" -> handleSeek(param, callback)
            "destroy" -> handleDestroy(param, callback)
            else -> callback.onFail()
        }
    }

    private fun handleCreate(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        val data = param.optJSONObject("data")
        if (data == null || data.isEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        // src is optional on create: an empty value is passed on unchanged, and only non-empty
        // values that are not http or https URLs are turned into an absolute path.
        var src = data.optString("src")
        //本地文件转文件路径  已经是http路径 不用转
        if (src.isNotEmpty() && !URLUtil.isNetworkUrl(src)) {
            val localFileAbsolutePath =
                AppletHolder.AppRuntime.getAppConfig().getLocalFileAbsolutePath(context, src)
            src = localFileAbsolutePath
        }
        val startTime = data.optDouble("startTime", 0.0)
        val autoplay = data.optBoolean("autoplay", false)
        val loop = data.optBoolean("loop", false)
        val volume = data.optDouble("volume", 1.0)
        // Clamped to the range 0.5 to 2.0, so 3.0 becomes 2.0 and 0.2 becomes 0.5; volume is
        // passed on unclamped.
        val playbackRate =
            data.optDouble("playbackRate", 1.0).coerceAtLeast(0.5).coerceAtMost(2.0)
        innerAudioContextManager.addPlayer(
            innerAudioContextId,
            src,
            startTime,
            autoplay,
            loop,
            volume.toFloat(),
            playbackRate.toFloat()
        )
        callback.onSuccess(null)
    }

    private fun handlePlay(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        val data = param.optJSONObject("data")
        if (data == null || data.isEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        var src = data.optString("src")
        // Unlike create, play requires a source, and it is checked both before and after path
        // resolution.
        if (src.isBlank()) {
            fail(callback, "src is empty!")
            return
        }
        if (!URLUtil.isNetworkUrl(src)) {
            val localFileAbsolutePath =
                AppletHolder.AppRuntime.getAppConfig().getLocalFileAbsolutePath(context, src)
            src = localFileAbsolutePath
        }
        // Repeated because the resolver can return a blank path for a source that was not blank.
        if (src.isBlank()) {
            fail(callback, "src is invalid!")
            return
        }
        val startTime = data.optDouble("startTime", 0.0)
        // A missing isPlayMethod counts as true, but a present value that is not a boolean reads
        // as false.
        val isPlay = if (data.has("isPlayMethod")) {
            data.optBoolean("isPlayMethod", false)
        } else {
            true
        }
        val autoplay = data.optBoolean("autoplay", false)
        val loop = data.optBoolean("loop", false)
        val volume = data.optDouble("volume", 1.0)
        val playbackRate =
            data.optDouble("playbackRate", 1.0).coerceAtLeast(0.5).coerceAtMost(2.0)
        // The argument order differs from addPlayer: isPlay and autoplay come before startTime
        // here.
        innerAudioContextManager.updatePlayer(
            innerAudioContextId,
            src,
            isPlay,
            autoplay,
            startTime,
            loop,
            volume.toFloat(),
            playbackRate.toFloat()
        )
        callback.onSuccess(null)
    }

    /**
     * Pause, stop and destroy need only the id, so a missing data object does not fail them.
     */
    private fun handlePause(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        innerAudioContextManager.pausePlayer(innerAudioContextId)
        callback.onSuccess(null)
    }

    private fun handleStop(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        innerAudioContextManager.stopPlayer(innerAudioContextId)
        callback.onSuccess(null)
    }

    private fun handleSeek(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        val data = param.optJSONObject("data")
        if (data == null || data.isEmpty()) {
            callback.onFail(JSONObject().put("errMsg", "data is $data"))
            return
        }
        // A missing or non-numeric position seeks to 0.0.
        val position = data.optDouble("position", 0.0)
        innerAudioContextManager.seekPlayer(innerAudioContextId, position)
        callback.onSuccess(null)
    }

    private fun handleDestroy(param: JSONObject, callback: ICallback) {
        val innerAudioContextId = param.optString("innerAudioContextId")
        if (innerAudioContextId.isBlank()) {
            callback.onFail(JSONObject().put("errMsg", "innerAudioContextId is $innerAudioContextId"))
            return
        }
        innerAudioContextManager.destroyPlayer(innerAudioContextId)
        callback.onSuccess(null)
    }
}
