/*
 * Registers a fixed one-entry name list and accepts every invocation without doing anything, so
 * its callback is never called and it never reports success or failure.
 */
package com.syvonix.lib.applet.api.audio

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

class NoOpApi(activity: FinAppHomeActivity) : BaseApi(activity) {
    override fun apis(): Array<String> = apiNames
    override fun invoke(event: String?, param: JSONObject?, callback: ICallback?) {}

    companion object {
        private val apiNames = arrayOf("")
    }
}
