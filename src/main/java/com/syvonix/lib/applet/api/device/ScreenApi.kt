/*
 * Handles screen calls against the host activity's window: reading and setting the brightness
 * override, toggling keep-screen-on, and switching screenshot detection on or off. Brightness is
 * exchanged as a fraction from 0 to 1. When the window has no override, the fraction is derived
 * from the system brightness setting. Screenshot listening first asks for READ_EXTERNAL_STORAGE;
 * once it is granted, the listener is restarted and each screenshot is forwarded as an
 * onUserCaptureScreen message. onDestroy stops listening.
 */
package com.syvonix.lib.applet.api.device

import android.Manifest.permission.READ_EXTERNAL_STORAGE
import android.content.res.Resources
import android.provider.Settings
import android.view.WindowManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.modules.common.ScreenShotListenManager
import com.syvonix.lib.applet.modules.permission.checkPermissions
import com.syvonix.lib.applet.ui.ParamUtils
import com.syvonix.xlog.FLog
import org.json.JSONObject
import kotlin.math.max

internal class ScreenApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    /**
     * Built lazily from the application context on first use.
     */
    private val screenShotListenManager: ScreenShotListenManager by lazy {
        ScreenShotListenManager.create(activity.applicationContext)
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "setScreenBrightness",
            "getScreenBrightness",
            "setKeepScreenOn",
            "enableUserCaptureScreenListener"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // An unmatched event gets no callback.
        when (event) {
            "setScreenBrightness" -> {
                setScreenBrightness(param, callback)
            }
            "getScreenBrightness" -> {
                getScreenBrightness(callback)
            }
            "setKeepScreenOn" -> {
                setKeepScreenOn(param, callback)
            }
            "enableUserCaptureScreenListener" -> {
                enableUserCaptureScreenListener(event, param, callback)
            }
        }
    }

    /**
     * Looks up the framework's integer resource by name; a resId of 0 means it was not found, and
     * both that case and any exception give 255.
     */
    private fun getMaxScreenBrightness() = try {
        val res = Resources.getSystem()
        val resId = res.getIdentifier("config_screenBrightnessSettingMaximum", "integer", "android")
        if (resId == 0) 255 else res.getInteger(resId)
    } catch (e: Exception) {
        e.printStackTrace()
        255
    }

    private fun getScreenBrightness(callback: ICallback) {
        val window = activity.window
        val layoutParams = window.attributes
        if (layoutParams == null) {
            callback.onFail()
            return
        }
        var brightness = layoutParams.screenBrightness
        // BRIGHTNESS_OVERRIDE_NONE (-1) means the window follows the system setting.
        if (brightness == WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE) {
            // 当window的亮度值为-1.0是，表用默认的亮度，此时我们用设置里的亮度来计算比例.
            val max = max(getMaxScreenBrightness(), 255)
            brightness = android.provider.Settings.System.getFloat(
                activity.contentResolver,
                android.provider.Settings.System.SCREEN_BRIGHTNESS
            ) / max
        }
        try {
            callback.onSuccess(JSONObject().put("value", brightness))
        } catch (e: Settings.SettingNotFoundException) {
            e.printStackTrace()
            callback.onFail()
        }
    }

    private fun setScreenBrightness(param: JSONObject, callback: ICallback) {
        // Empty params fail before the window is touched.
        if (ParamUtils.isEmpty(param)) {
            callback.onFail()
            return
        }
        val window = activity.window
        if (window == null) {
            callback.onFail()
            return
        }

        // A missing value defaults to -1.0, which equals BRIGHTNESS_OVERRIDE_NONE and hands
        // brightness back to the system.
        var brightness = param.optDouble("value", -1.0)
        // Clamps to 0..1 but keeps exactly -1.0; for example, -0.5 becomes 0.0 and 1.7 becomes
        // 1.0.
        if (brightness < 0 && brightness != -1.0) {
            brightness = 0.0
        } else if (brightness > 1) {
            brightness = 1.0
        }
        val layoutParams = window.attributes
        layoutParams?.screenBrightness = brightness.toFloat()
        // Assigning the attributes back is what makes the window apply the new brightness.
        window.attributes = layoutParams
        callback.onSuccess(null)
    }

    private fun setKeepScreenOn(param: JSONObject, callback: ICallback) {
        if (ParamUtils.isEmpty(param)) {
            callback.onFail()
            return
        }
        val window = activity.window
        if (window == null) {
            callback.onFail()
            return
        }

        // A missing keepScreenOn reads as false and clears the flag.
        if (param.optBoolean("keepScreenOn")) {
            window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        }
        callback.onSuccess(null)
    }

    private fun enableUserCaptureScreenListener(event: String, param: JSONObject, callback: ICallback) {
        // A missing enable reads as false, so the call stops listening.
        if (param.optBoolean("enable")) {
            FLog.i("ScreenModule", "start to listen screen shot")
            startListenScreenShot(event, callback)
        } else {
            FLog.i("ScreenModule", "stop to listen screen shot")
            stopScreenShotListening(callback)
        }
    }

    private fun startListenScreenShot(event: String, callback: ICallback) {
        // The granted lambda registers the listener and reports success; the denied and disabled
        // objects report to the caller through their own helpers.
        activity.checkPermissions(
            arrayOf(READ_EXTERNAL_STORAGE),
            {
                FLog.i("ScreenModule", "listen screen shot, granted permission")
                registerScreenShotListener()
                callback.onSuccess(null)
            },
            null,
            PermissionDeniedCallback(callback, event),
            PermissionDisabledCallback(callback, event)
        )
    }

    private fun registerScreenShotListener() {
        // Stops any earlier listening first so a repeated enable does not stack listeners; the
        // null callback keeps the caller from being notified twice.
        stopScreenShotListening(null)

        screenShotListenManager.setListener(object : ScreenShotListenManager.ScreenShotListener {
            override fun onScreenshotTaken(imagePath: String) {
                FLog.i("ScreenModule", "onShot")
                // The image path is not forwarded, and the payload is always an empty JSON object.
                activity.subscribeHandler("onUserCaptureScreen", "{}", 0, null)
            }
        })
        screenShotListenManager.startListening()
    }

    private fun stopScreenShotListening(callback: ICallback?) {
        screenShotListenManager.stopListening()
        // A null callback marks an internal stop with no reply.
        callback?.onSuccess(null)
    }

    override fun onDestroy() {
        super.onDestroy()
        stopScreenShotListening(null)
    }

}
