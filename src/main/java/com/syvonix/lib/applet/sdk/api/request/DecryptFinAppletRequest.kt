/*
 * Wraps an opaque info string as a StartAppletDecryptRequest and passes it, with the single-task
 * flag and an optional custom scheme, to the starter's decrypt overload of startApplet.
 */
package com.syvonix.lib.applet.sdk.api.request

import android.content.Context

import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.sdk.model.StartAppletDecryptRequest

class DecryptFinAppletRequest(
    private val info: String
) : IFinAppletRequest() {

    private var customScheme: Array<String>? = null

    override fun startApplet(context: Context, appStarter: IAppStarter?, callback: FinCallback<String>?) {
        // Nothing runs when appStarter is null, so the callback is then never called.
        appStarter?.startApplet(
            context,
            StartAppletDecryptRequest(info),
            isSingleTask = isSingleTask,
            customScheme = customScheme,
            callback = callback
        )
    }

    fun setCustomScheme(customScheme: Array<String>?): DecryptFinAppletRequest {
        this.customScheme = customScheme
        return this
    }

}
