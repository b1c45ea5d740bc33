package com.syvonix.lib.applet.modules.callback

import com.syvonix.lib.applet.interfaces.FinCallback

/**
 * A [FinCallback] for callers that only need the result: errors and progress are ignored unless
 * overridden.
 */
abstract class FinSimpleCallback<T> : FinCallback<T> {

    override fun onError(code: Int, error: String?) {
    }

    override fun onProgress(status: Int, info: String?) {
    }
}
