/*
 * Receives an array of denied permissions and passes it with the stored API name to unauthorized.
 * A null callback makes the invocation do nothing.
 */
package com.syvonix.lib.applet.api.audio

import com.syvonix.lib.applet.api.unauthorized
import com.syvonix.lib.applet.interfaces.ICallback

internal class PermissionDeniedListener(
    private val callback: ICallback?,
    private val apiName: String
) : Function1<Array<String>, Unit> {
    override fun invoke(permissions: Array<String>) {
        callback?.let {
            it.unauthorized(apiName, permissions)
        }
    }

}
