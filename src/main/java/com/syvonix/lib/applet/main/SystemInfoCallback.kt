/*
 * Logs the result of the system info script under the MeasureManager tag, without acting on it.
 */
package com.syvonix.lib.applet.main

import android.webkit.ValueCallback
import com.syvonix.lib.applet.client.FinAppTrace

internal object SystemInfoCallback : ValueCallback<String> {
    override fun onReceiveValue(value: String?) {
        FinAppTrace.d("MeasureManager", "syncSystemInfo : $value")
    }
}
