/*
 * Holds a dedupe key, the OkHttp request and an optional callback; FinRequestManager groups these
 * by key.
 */
package com.syvonix.lib.applet.request.dedupe

import okhttp3.Request
import com.syvonix.lib.applet.interfaces.FinCallback

class FinRequest<T>(
    val key: String,
    val request: Request,
    val callback: FinCallback<T>? = null
) {

    override fun toString(): String {
        return "FinRequest(key='$key', request=$request, callback=$callback)"
    }

}
