/*
 * When invoked, reports disableAuthorized for the stored API name, and does nothing if the
 * callback is null.
 */
package com.syvonix.lib.applet.api.audio

import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.interfaces.ICallback

internal class DisableAuthCallback(
    private val callback: ICallback?,
    private val apiName: String
) : Function0<Unit> {
    override fun invoke() {
        callback?.let {
            it.disableAuthorized(apiName)
        }
    }
}
