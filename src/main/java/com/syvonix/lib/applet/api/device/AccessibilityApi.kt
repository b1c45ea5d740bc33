/*
 * Answers checkIsOpenAccessibility with a JSON object whose open flag is true only when
 * accessibility is enabled, touch exploration is on, and at least one enabled service gives spoken
 * feedback; the result is also logged before it is returned.
 */
package com.syvonix.lib.applet.api.device

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.view.accessibility.AccessibilityManager
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

class AccessibilityApi(context: Context) : BaseApi(context) {
    private fun checkAccessibility(callback: ICallback) {
        val accessibilityManager = context.getSystemService(Context.ACCESSIBILITY_SERVICE) as? AccessibilityManager
        // A missing AccessibilityManager makes every check false, so open ends up false.
        val accessibilityEnabled = accessibilityManager?.isEnabled ?: false
        val touchExplorationEnabled = accessibilityManager?.isTouchExplorationEnabled ?: false

        var serviceEnabled = false
        if (accessibilityEnabled && touchExplorationEnabled) {
            // Queried only when both switches are on; a null or empty list leaves open false.
            val services = accessibilityManager?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_SPOKEN)
            serviceEnabled = !services.isNullOrEmpty()
        }
        val data = JSONObject().put("open", serviceEnabled)
        FinAppTrace.d("InnerApi", "checkIsOpenAccessibility res : $data")
        callback.onSuccess(data)
    }

    override fun apis(): Array<String> = arrayOf(
            "checkIsOpenAccessibility"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "checkIsOpenAccessibility" -> checkAccessibility(callback)
        }
    }
}
