/*
 * Declares three voice event names through apis() and, in invoke, routes each matching event to a
 * private handler that passes the callback and its own event name to apiUnimplemented.
 */
package com.syvonix.lib.applet.api.audio

import android.app.Activity

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiUnimplemented
import com.syvonix.lib.applet.interfaces.ICallback

import org.json.JSONObject

class VoiceModule(mActivity: Activity) : BaseApi(mActivity) {

    companion object {
        private const val API_STOP_VOICE = "stopVoice"
        private const val API_PLAY_VOICE = "playVoice"
        private const val API_PAUSE_VOICE = "pauseVoice"
    }

    /**
     * These names are the same constants invoke switches on, so a new event must be added to both
     * places.
     */
    override fun apis(): Array<String> {
        return arrayOf(API_STOP_VOICE, API_PLAY_VOICE, API_PAUSE_VOICE)
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // An event outside the three names matches no branch, so invoke returns without touching
        // the callback.
        when (event) {
            API_STOP_VOICE -> stopVoice(param, callback)
            API_PLAY_VOICE -> playVoice(param, callback)
            API_PAUSE_VOICE -> pauseVoice(param, callback)
        }
    }

    private fun stopVoice(param: JSONObject, callback: ICallback) {
        apiUnimplemented(callback, API_STOP_VOICE)
    }

    private fun playVoice(param: JSONObject, callback: ICallback) {
        apiUnimplemented(callback, API_PLAY_VOICE)
    }

    private fun pauseVoice(param: JSONObject, callback: ICallback) {
        apiUnimplemented(callback, API_PAUSE_VOICE)
    }
}
