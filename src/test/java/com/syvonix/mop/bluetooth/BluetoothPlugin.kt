package com.syvonix.mop.bluetooth

import android.content.Context
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/** Stands in the tests for the optional Bluetooth plugin, which the SDK loads by this name when present. */
class BluetoothPlugin(context: Context) : BaseApi(context) {
    override fun apis() = arrayOf("openBluetoothAdapter")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        callback.onSuccess(JSONObject().put("plugin", javaClass.name))
    }
}
