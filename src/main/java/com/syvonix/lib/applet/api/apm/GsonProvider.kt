/*
 * Builds a new default Gson instance each time it is invoked.
 */
package com.syvonix.lib.applet.api.apm

import com.google.gson.Gson

internal object GsonProvider : () -> Gson {

    override fun invoke(): Gson {
        return Gson()
    }
}
