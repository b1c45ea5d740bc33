package com.syvonix.lib.applet.f.request

import com.syvonix.lib.applet.b.b.a0
import com.syvonix.lib.applet.interfaces.FinCallback

/**
 * FinRequestManager merges requests that share a key; callback may be null.
 */
class FinRequest<T>(val key: String, val request: a0, val callback: FinCallback<T>? = null) {
    override fun toString(): String {
        return "FinRequest(key='$key', request=$request, callback=$callback)"
    }
}
