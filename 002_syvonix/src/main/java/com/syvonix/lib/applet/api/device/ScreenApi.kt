/*
 * Handles the applet's screen calls on the host activity. invoke sends each supported event name
 * to a private handler, which answers through the callback it was given; unknown names get no
 * answer. Brightness is written to the window, clamped to 0..1, and read back from the system-wide
 * setting. Keep-screen-on toggles a window flag. The screenshot listener is the only lasting
 * state: enabling it first goes through a storage-permission check, every detected shot is
 * forwarded as onUserCaptureScreen, and onDestroy stops it.
 */
package com.syvonix.lib.applet.api.device

import android.Manifest
import android.provider.Settings
import android.support.v7.app.AppCompatActivity
import android.view.Window
import android.view.WindowManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.extensions.screen.isEmpty
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.ScreenShotListenManager
import com.syvonix.lib.applet.modules.permission.checkPermissions
import org.json.JSONObject

class ScreenApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    /**
     * Built on first use from the application context; onDestroy uses it too, so it is created
     * then even if capture was never enabled.
     */
    private val screenShotListenManager by lazy {
        ScreenShotListenManager.newInstance((activity as AppCompatActivity)
                .applicationContext)
    }

    private fun setScreenBrightness(param: JSONObject, callback: ICallback) {
        if (param.isEmpty()) {
            callback.onFail()
            return
        }
        // Values outside 0..1 are clamped, e.g. 1.7 becomes 1.0 and -0.2 becomes 0.0.
        var value = param.optDouble("value")
        if (value < 0) {
            value = 0.0
        } else if (value > 1) {
            value = 1.0
        }
        val window: Window = (activity as AppCompatActivity).window ?: kotlin.run {
            callback.onFail()
            return
        }
        val lp = window.attributes
        lp?.screenBrightness = value.toFloat()
        // Assigning the attributes back is what applies the change to the window; editing the
        // returned object alone does not.
        window.attributes = lp
        callback.onSuccess(null)
    }

    private fun getScreenBrightness(callback: ICallback) {
        try {
            // The system setting runs from 0 to 255, so dividing by 255 gives the same 0..1 scale
            // the setter takes, e.g. 128 gives about 0.502.
            val value = Settings.System.getFloat((activity as AppCompatActivity).contentResolver,
                    Settings.System.SCREEN_BRIGHTNESS) / 255
            callback.onSuccess(JSONObject().put("value", value))
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun setKeepScreenOn(param: JSONObject, callback: ICallback) {
        if (param.isEmpty()) {
            callback.onFail()
            return
        }
        val window: Window = (activity as AppCompatActivity).window ?: kotlin.run {
            callback.onFail()
            return
        }
        // A missing key reads as false, which clears the flag.
        val keepScreenOn = param.optBoolean("keepScreenOn")
        if (keepScreenOn) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        callback.onSuccess(null)
    }

    private fun toggleCaptureListener(event: String, param: JSONObject, callback: ICallback) {
        val enable = param.optBoolean("enable")
        if (enable) {
            enableCaptureListener(event, callback)
        } else {
            stopCaptureListener(callback)
        }
    }

    private fun enableCaptureListener(event: String, callback: ICallback) {
        // The first handler starts listening and then reports success; the other two answer with
        // unauthorized, passing on their argument, or with disableAuthorized.
        activity.checkPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), {
            startCaptureListener()
            callback.onSuccess(null)
        }, null, {
            unauthorized(callback, event, it)
        }, {
            disableAuthorized(callback, event)
        })
    }

    private fun startCaptureListener() {
        // Stopping first means each enable begins from a stopped state before the new listener is
        // set and listening restarts.
        stopCaptureListener(null)
        screenShotListenManager.setListener(object : ScreenShotListenManager.OnScreenShotListener {
            override fun onShot(filePath: String?) {
                // The file path is ignored; the applet only receives an empty JSON object under
                // onUserCaptureScreen.
                activity.subscribeHandler("onUserCaptureScreen", "{}", 0, null)
            }
        })
        screenShotListenManager.startListen()
    }

    private fun stopCaptureListener(callback: ICallback?) {
        screenShotListenManager.stopListen()
        callback?.onSuccess(null)
    }

    override fun apis(): Array<String> = arrayOf(
            "setScreenBrightness",
            "getScreenBrightness",
            "setKeepScreenOn",
            "enableUserCaptureScreenListener"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "setScreenBrightness" -> setScreenBrightness(param, callback)
            "getScreenBrightness" -> getScreenBrightness(callback)
            "setKeepScreenOn" -> setKeepScreenOn(param, callback)
            "enableUserCaptureScreenListener" -> toggleCaptureListener(event, param, callback)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Ends screenshot listening together with the activity.
        stopCaptureListener(null)
    }
}
