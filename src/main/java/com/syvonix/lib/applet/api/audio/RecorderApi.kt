package com.syvonix.lib.applet.api.audio

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.support.v4.content.ContextCompat
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiFail
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject
import java.io.File

/**
 * The applet's recorder manager: "operateRecorder" with operationType start, pause, resume or stop
 * drives one MediaRecorder writing AAC into the applet's temp directory. Each change of state is
 * also sent to the service layer as "onRecorderStateChange" ({"state": ...}; stop adds
 * tempFilePath, duration in ms and fileSize).
 */
class RecorderApi(private val activity: FinAppHomeActivity, private val apiListener: ApiListener) : BaseApi(activity) {

    companion object {
        private const val TAG = "RecorderApi"
        private const val API_OPERATE_RECORDER = "operateRecorder"
    }

    private var recorder: MediaRecorder? = null
    private var outputFile: File? = null
    private var startTime = 0L
    private var recordedTime = 0L

    override fun apis(): Array<String> = arrayOf(API_OPERATE_RECORDER)

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(TAG, "invoke $event, $param")
        when (param.optString("operationType")) {
            "start" -> start(event, param, callback)
            "pause" -> pause(event, callback)
            "resume" -> resume(event, callback)
            "stop" -> stop(event, callback)
            else -> callback.onFail(apiFail(event, "invalid operationType"))
        }
    }

    private fun start(event: String, param: JSONObject, callback: ICallback) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            unauthorized(callback, event, arrayOf(Manifest.permission.RECORD_AUDIO))
            return
        }
        if (recorder != null) {
            callback.onFail(apiFail(event, "recorder is already started"))
            return
        }
        val file = File(apiListener.getAppConfig().getMiniAppTempPath(activity), "tmp_record_${System.currentTimeMillis()}.aac")
        try {
            file.parentFile?.mkdirs()
            MediaRecorder().also { recorder = it }.apply {
                setAudioSource(MediaRecorder.AudioSource.MIC)
                setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS)
                setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
                setAudioSamplingRate(param.optInt("sampleRate", 8000))
                setAudioChannels(param.optInt("numberOfChannels", 2))
                setAudioEncodingBitRate(param.optInt("encodeBitRate", 48000))
                setOutputFile(file.absolutePath)
                prepare()
                start()
            }
        } catch (e: Exception) {
            FinAppTrace.e(TAG, "start record failed: ${e.message}")
            release()
            notifyState(JSONObject().put("state", "error").put("errMsg", e.message ?: ""))
            callback.onFail(apiFail(event, e))
            return
        }
        outputFile = file
        startTime = System.currentTimeMillis()
        recordedTime = 0L
        notifyState(JSONObject().put("state", "start"))
        callback.onSuccess(null)
    }

    private fun pause(event: String, callback: ICallback) {
        val r = recorder ?: return callback.onFail(apiFail(event, "recorder is not started"))
        r.pause()
        if (startTime > 0) {
            recordedTime += System.currentTimeMillis() - startTime
        }
        startTime = 0L
        notifyState(JSONObject().put("state", "pause"))
        callback.onSuccess(null)
    }

    private fun resume(event: String, callback: ICallback) {
        val r = recorder ?: return callback.onFail(apiFail(event, "recorder is not started"))
        r.resume()
        startTime = System.currentTimeMillis()
        notifyState(JSONObject().put("state", "resume"))
        callback.onSuccess(null)
    }

    private fun stop(event: String, callback: ICallback) {
        val r = recorder ?: return callback.onFail(apiFail(event, "recorder is not started"))
        if (startTime > 0) {
            recordedTime += System.currentTimeMillis() - startTime
        }
        try {
            r.stop()
        } catch (e: RuntimeException) {
            FinAppTrace.e(TAG, "stop record failed: ${e.message}")
            release()
            outputFile = null
            notifyState(JSONObject().put("state", "error").put("errMsg", e.message ?: ""))
            callback.onFail(apiFail(event, e))
            return
        }
        release()
        val file = outputFile
        outputFile = null
        val result = JSONObject()
            .put("state", "stop")
            .put("tempFilePath", "finfile://${file?.name}")
            .put("duration", recordedTime)
            .put("fileSize", file?.length() ?: 0L)
        notifyState(result)
        callback.onSuccess(JSONObject(result.toString()).apply { remove("state") })
    }

    private fun release() {
        recorder?.release()
        recorder = null
        startTime = 0L
    }

    private fun notifyState(data: JSONObject) {
        activity.notifyServiceSubscribeHandler("onRecorderStateChange", data.toString(), 0)
    }

    override fun onDestroy() {
        if (recorder != null) {
            try {
                recorder?.stop()
            } catch (e: RuntimeException) {
                FinAppTrace.e(TAG, "stop record failed: ${e.message}")
            }
            release()
        }
    }
}
