/*
 * Vibrates the device for the applet: vibrateShort gives a 150 ms pulse and vibrateLong a 400 ms
 * one. Each call checks the VIBRATE permission and answers unauthorized when it is missing. From
 * Android O a VibrationEffect is used, so vibrateShort can scale strength by type; older versions
 * call the plain duration overload.
 */
package com.syvonix.lib.applet.api.device

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.modules.permission.isPermissionGranted
import org.json.JSONObject

class VibrateApi(val activity: Activity) : BaseApi(activity) {

    /**
     * Null when the service lookup throws or returns something other than a Vibrator; the vibrate
     * calls are then skipped by the safe calls, yet success is still reported.
     */
    private val vibrator by lazy {
        try {
            activity.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    /**
     * The lint check is suppressed because the permission is checked by hand at the top of the
     * method.
     */
    @SuppressLint("MissingPermission")
    private fun vibrateShort(param: JSONObject, callback: ICallback) {
        if (!isPermissionGranted(context, Manifest.permission.VIBRATE)) {
            unauthorized(callback, "vibrateShort", arrayOf(Manifest.permission.VIBRATE))
            return
        }
        val type: String
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            type = param.optString("type")
            FinAppTrace.d("InnerApi", "vibrateShort $type")
            // Steps of 85 give light 85, medium 170 and heavy 255, the top of the 1..255 amplitude
            // range; any other or missing type uses the device default.
            val amplitude = when (type) {
                "light" -> 1 * 85
                "medium" -> 2 * 85
                "heavy" -> 3 * 85
                else -> VibrationEffect.DEFAULT_AMPLITUDE
            }
            vibrator?.vibrate(VibrationEffect.createOneShot(150, amplitude))
        } else {
            // Before O the type is never read.
            vibrator?.vibrate(150L)
        }
        callback.onSuccess(null)
    }

    @SuppressLint("MissingPermission")
    private fun vibrateLong(param: JSONObject, callback: ICallback) {
        if (!isPermissionGranted(context, Manifest.permission.VIBRATE)) {
            unauthorized(callback, "vibrateLong", arrayOf(Manifest.permission.VIBRATE))
            return
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            vibrator?.vibrate(VibrationEffect.createOneShot(400, VibrationEffect.DEFAULT_AMPLITUDE))
        } else {
            vibrator?.vibrate(400L)
        }
        callback.onSuccess(null)
    }

    override fun apis(): Array<String> = arrayOf(
            "vibrateShort",
            "vibrateLong"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "vibrateLong" -> vibrateLong(param, callback)
            "vibrateShort" -> vibrateShort(param, callback)
        }
    }
}
