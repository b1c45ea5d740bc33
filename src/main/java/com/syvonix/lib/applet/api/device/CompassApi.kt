/*
 * Exposes compass readings to applet callers by routing startCompass, stopCompass and
 * enableCompass calls to a CompassSensor. Each reading goes to the host activity as an
 * onCompassChange message carrying direction and accuracy. The pause, resume and destroy hooks
 * stop, restart and release that same sensor. Readings only flow once enableCompass has set enable
 * to true, because the sensor drops every event while disabled.
 */
package com.syvonix.lib.applet.api.device

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

internal class CompassApi(private val mActivity: Activity) : BaseApi(mActivity) {
    /**
     * Created on first use, and the lifecycle hooks below count as a first use.
     */
    private val compassHandler: CompassSensor by lazy { CompassSensor(getActivity()) }

    override fun apis(): Array<String> {
        return arrayOf("startCompass", "stopCompass", "enableCompass")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("InnerApi", "event: $event")
        // An event not matched here falls through without any callback being invoked.
        when (event) {
            "stopCompass" -> {
                compassHandler.release()
                callback.onSuccess(null)
            }
            "startCompass" -> {
                startCompass(callback)
            }
            "enableCompass" -> {
                // optBoolean yields false when "enable" is missing, so a call without it turns
                // readings off.
                compassHandler.setEnabled(param.optBoolean("enable"))
                callback.onSuccess(null)
            }

        }
    }

    /**
     *   开始监听罗盘数据
     *   onCompassChange
     */
    private fun startCompass(callback: ICallback) {
        // Both an accelerometer and a magnetic field sensor must exist; otherwise the caller gets
        // onFail and no listener is attached.
        if (compassHandler.isSupported()) {
            compassHandler.start()
            // The listener is attached after registration, so a reading that arrives before this
            // line finds no listener and is not reported.
            subscribeCompassChange()
            callback.onSuccess(null)
        } else {
            callback.onFail()
        }
    }

    private fun subscribeCompassChange() {
        compassHandler.setListener(object : CompassSensor.OrientationListener {
            override fun onCompassChanged(direction: Double, accuracy: String) {
                val param = JSONObject()
                param.put("direction", direction)
                param.put("accuracy", accuracy)
                (context as FinAppHomeActivity).subscribeHandler("onCompassChange", param.toString(), 0, null)
            }
        })
    }

    fun getActivity(): Activity {
        return mActivity
    }

    override fun onPause() {
        super.onPause()
        // Marks the sensor paused only if it was running, so onResume restarts only what was
        // stopped here.
        compassHandler.stop()
    }

    override fun onResume() {
        super.onResume()
        compassHandler.resume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Release also drops the listener, and startCompass sets it again on the next start.
        compassHandler.release()
    }
}
