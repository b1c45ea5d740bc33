/*
 * Callback for a subpackage pre-download that only writes debug logs under the CheckUpdateState
 * tag. Success logs a fixed line, and an error logs its code and message.
 */
package com.syvonix.lib.applet.main.launch

import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.callback.FinSimpleCallback
import java.io.File

internal class PreDownloadCallback internal constructor() :
    FinSimpleCallback<File>() {
    override fun onSuccess(result: File) {
        FinAppTrace.d("CheckUpdateState", "Pre downloadSubpackage onSuccess")
    }

    override fun onError(errorCode: Int, message: String?) {
        FinAppTrace.d("CheckUpdateState", "Pre downloadSubpackage onError $errorCode, $message")
    }
}
