/*
 * Invoking it reports disableAuthorized under the stored API name, and a null callback means
 * nothing is reported.
 */
package com.syvonix.lib.applet.api.audio

import com.syvonix.lib.applet.api.disableAuthorized
import com.syvonix.lib.applet.interfaces.ICallback

internal class DisableAuthListener(
    private val callback: ICallback?,
    private val apiName: String
) : Function0<Unit> {
    override fun invoke() {
        callback?.let {
            it.disableAuthorized(apiName)
        }
    }

}
