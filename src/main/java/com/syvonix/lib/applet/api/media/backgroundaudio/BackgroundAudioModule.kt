/*
 * Connects an applet's "backgroundAudioManager" calls to BackgroundAudioService. invoke reads the
 * "cname" field and hands off to play, pause, seek or stop, and each of these builds an Intent
 * with an "action" extra and its parameters and starts the service. Events go the other way
 * through a broadcast receiver, which turns the service's broadcasts into "backgroundAudioEvent"
 * messages for the applet. A stop listener shares the playing flag with invoke and stops the
 * service when the activity stops. onCreate registers the receiver and listener, and onDestroy
 * removes them.
 */
package com.syvonix.lib.applet.api.media.backgroundaudio

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.webkit.URLUtil
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.fail
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.isEmpty as isNull
import com.syvonix.lib.applet.ext.screen.isPermissionDeclared
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.lifecycle.ActivityStopListener
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.xlog.FLog
import org.json.JSONObject

internal class BackgroundAudioModule(private val activity: FinAppHomeActivity) : BaseApi(activity) {
    companion object {
        private const val TAG = "BackgroundAudioModule"
    }

    override fun apis(): Array<String> {
        return arrayOf("backgroundAudioManager")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke event:$event, param:$param")
        if (event == "backgroundAudioManager") {
            // An unknown or missing cname falls through every branch, so nothing runs and the
            // callback is never answered.
            when (param.optString("cname")) {
                "play" -> {
                    // The flag is set before play checks its input, and nothing in this class sets
                    // it back to false, so it stays true after any play request.
                    playing = true
                    play(param, callback)
                }
                "pause" -> pause(callback)
                "seek" -> seek(param, callback)
                "stop" -> stop(callback)
            }
        }
    }

    /**
     * Read only by lifecycleObserver, to skip the stop logic until play has been requested at
     * least once.
     */
    private var playing = false

    /**
     * Lazy so that registerReceiver and unregisterReceiver both get the same receiver instance.
     */
    private val broadcastReceiver by lazy {
        object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    "finclip.backgroundaudio.NEXT" -> {
                        notifyEvent("onNext")
                    }
                    "finclip.backgroundaudio.PREVIOUS" -> {
                        notifyEvent("onPrev")
                    }
                    "finclip.backgroundaudio.EVENT" -> {
                        // A broadcast without an "event" extra throws NullPointerException here.
                        val event = intent.getStringExtra("event")!!
                        // The optional "data" extra must be JSON object text, or the JSONObject
                        // constructor throws JSONException.
                        val json = intent.getStringExtra("data")?.let { JSONObject(it) }
                        notifyEvent(event, json)
                    }
                }
            }
        }
    }

    // Stops playback when the activity stops, unless the applet declared background audio
    private val lifecycleObserver by lazy {
        object : ActivityStopListener {
            override fun onStop() {
                if (!playing) {
                    return
                }
                // No callback is passed, so stop only sends the service intent and reports nothing
                // to the applet.
                if (!activity.mAppConfig.hasRequiredBackgroundAudio()) {
                    stop()
                }
            }
        }
    }

    private fun registerReceiver() {
        val intentFilter = IntentFilter().apply {
            addAction("finclip.backgroundaudio.EVENT")
            addAction("finclip.backgroundaudio.PREVIOUS")
            addAction("finclip.backgroundaudio.NEXT")
        }
        // Only senders that hold broadcastPermission() can deliver to this receiver, and the null
        // handler runs onReceive on the main thread.
        activity.registerReceiver(broadcastReceiver, intentFilter, activity.broadcastPermission(), null)
    }

    private fun unregisterReceiver() {
        activity.unregisterReceiver(broadcastReceiver)
    }

    private fun play(param: JSONObject, callback: ICallback) {
        val data = param.optJSONObject("data")
        if (data == null || data.isNull()) {
            fail(callback, "data is null!")
            return
        }

        val srcParam = data.optString("src")
        if (srcParam.isBlank()) {
            fail(callback, "src is empty!")
            return
        }
        // Network URLs pass through as they are, and any other path goes to the file resolver. A
        // blank result is rejected below.
        val src = if (URLUtil.isNetworkUrl(srcParam)) srcParam else AppletHolder.getFileResolver().getLocalFileAbsolutePath(context, srcParam)
        if (src.isBlank()) {
            fail(callback, "src is invalid!")
            return
        }

        val title = data.optString("title")
        if (title.isBlank()) {
            fail(callback, "title is empty!")
            return
        }

        val epname = data.optString("epname")
        val singer = data.optString("singer")
        val coverImgUrlParam = data.optString("coverImgUrl")
        // The cover image has no check of its own. It is resolved the same way as src and sent to
        // the service only if the result is not blank.
        val coverImgUrl =
            if (URLUtil.isNetworkUrl(coverImgUrlParam)) coverImgUrlParam else AppletHolder.getFileResolver().getLocalFileAbsolutePath(
                context,
                coverImgUrlParam
            )
        val startTime = data.optDouble("startTime", 0.0)
        // The rate is clamped to 0.5..2.0, so 3.0 becomes 2.0, 0.2 becomes 0.5, and a missing
        // value stays 1.0.
        val playbackRate = data.optDouble("playbackRate", 1.0).coerceAtLeast(0.5).coerceAtMost(2.0)

        val backgroundIntent = Intent(activity, BackgroundAudioService::class.java).apply {
            putExtra("action", "play")
            putExtra("isLogEnable", FinAppTrace.isLogEnable())
            putExtra("src", src)
            putExtra("title", title)
            if (epname.isNotBlank()) putExtra("epname", epname)
            if (singer.isNotBlank()) putExtra("singer", singer)
            if (coverImgUrl.isNotBlank()) putExtra("coverImgUrl", coverImgUrl)
            putExtra("startTime", startTime)
            putExtra("playbackRate", playbackRate)
        }
        // Success means the service start call returned, not that playback began.
        if (startBackgroundService(backgroundIntent, callback)) callback.onSuccess(null)
    }

    private fun pause(callback: ICallback) {
        val backgroundIntent = Intent(activity, BackgroundAudioService::class.java).apply {
            putExtra("action", "pause")
        }
        if (startBackgroundService(backgroundIntent, callback)) callback.onSuccess(null)
    }

    private fun seek(param: JSONObject, callback: ICallback) {
        val data = param.optJSONObject("data")
        if (data == null || data.isNull()) {
            fail(callback, "data is null!")
            return
        }

        // A missing currentTime seeks to 0.0.
        val currentTime = data.optDouble("currentTime", 0.0)
        val backgroundIntent = Intent(activity, BackgroundAudioService::class.java).apply {
            putExtra("action", "seek")
            putExtra("currentTime", currentTime)
        }
        if (startBackgroundService(backgroundIntent, callback)) callback.onSuccess(null)
    }

    private fun stop(callback: ICallback? = null) {
        val backgroundIntent = Intent(activity, BackgroundAudioService::class.java).apply {
            putExtra("action", "stop")
        }
        // Unlike the other actions, stop calls startService directly on every API level and never
        // checks the foreground-service permission.
        activity.startService(backgroundIntent)
        if (callback != null) {
            callback.onSuccess(null)
        }
    }

    private fun notifyEvent(method: String, data: JSONObject? = null) {
        val json = JSONObject()
        json.put("method", method)
        if (data != null) {
            json.put("data", data)
        }
        FinAppTrace.d(TAG, "backgroundAudioEvent $json")
        activity.notifyServiceSubscribeHandler("backgroundAudioEvent", json.toString(), 0)
    }

    /**
     * Chooses how to start the service by API level: startService below O, and
     * startForegroundService from O on. From P on, startForegroundService is used only if
     * FOREGROUND_SERVICE is declared. Returns false only when that permission is missing, after
     * failing the callback. Callers call onSuccess only on true, so the callback gets exactly one
     * answer.
     */
    private fun startBackgroundService(intent: Intent, callback: ICallback): Boolean {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android 9+ needs FOREGROUND_SERVICE declared to start a foreground service
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                if (activity.isPermissionDeclared(Manifest.permission.FOREGROUND_SERVICE)) {
                    activity.startForegroundService(intent)
                } else {
                    FLog.e(
                        TAG,
                        "BackgroundAudioManager need uses-permission:${Manifest.permission.FOREGROUND_SERVICE}"
                    )
                    fail(
                        callback,
                        "BackgroundAudioManager need uses-permission:${Manifest.permission.FOREGROUND_SERVICE}"
                    )
                    return false
                }
            } else {
                activity.startForegroundService(intent)
            }
        } else {
            activity.startService(intent)
        }
        return true
    }

    /**
     * The receiver and stop listener go live here, so broadcasts and activity stops before
     * onCreate are not handled.
     */
    override fun onCreate() {
        super.onCreate()
        registerReceiver()
        activity.lifecycleRegistry.register(lifecycleObserver)
    }

    /**
     * Undoes both registrations from onCreate.
     */
    override fun onDestroy() {
        unregisterReceiver()
        activity.lifecycleRegistry.unregister(lifecycleObserver)
    }

}
