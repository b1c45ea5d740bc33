/*
 * Pairs an HTTP request with a grouping key and an optional result callback.
 */
package com.syvonix.lib.applet.f.request

import okhttp3.Request
import com.syvonix.lib.applet.interfaces.FinCallback

class FinRequest<T>(val key: String, val request: Request, val callback: FinCallback<T>? = null) {
    override fun toString(): String {
        return "FinRequest(key='$key', request=$request, callback=$callback)"
    }
}
