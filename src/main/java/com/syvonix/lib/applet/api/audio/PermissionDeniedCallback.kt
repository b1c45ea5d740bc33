/*
 * Invoked with the denied permissions, it reports them as unauthorized for the stored API name. A
 * null callback reports nothing.
 */
package com.syvonix.lib.applet.api.audio

import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback

internal class PermissionDeniedCallback(
    private val callback: ICallback?,
    private val apiName: String
) : (Array<String>) -> Unit {
    override fun invoke(permissions: Array<String>) {
        callback?.let { it.unauthorized(apiName, permissions) }
    }
}
