/*
 * Function object that logs a failed framework fetch at debug level under the CheckUpdateState
 * tag.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.client.FinAppTrace

internal object FrameworkFailureLogger : (String) -> Unit {
    override fun invoke(failureInfo: String) {
        FinAppTrace.d("CheckUpdateState", "getFramework failed : $failureInfo")
    }
}
