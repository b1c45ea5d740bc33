/*
 * Supplies a new default Gson instance on every call, as a plain function object.
 */
package com.syvonix.lib.applet.api.misc

import com.google.gson.Gson

internal object GsonProvider : () -> Gson {

    override fun invoke(): Gson {
        return Gson()
    }
}
