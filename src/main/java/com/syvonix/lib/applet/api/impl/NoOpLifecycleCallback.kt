/*
 * Implements the applet lifecycle callback with empty bodies, so each lifecycle or failure
 * notification is accepted and ignored.
 */
package com.syvonix.lib.applet.api.impl

import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback

internal class NoOpLifecycleCallback : IAppletLifecycleCallback {
    override fun onCreate(appId: String) {
    }

    override fun onInitComplete(appId: String) {
    }

    override fun onStart(appId: String) {
    }

    override fun onResume(appId: String) {
    }

    override fun onPause(appId: String) {
    }

    override fun onStop(appId: String) {
    }

    override fun onDestroy(appId: String) {
    }

    /**
     * The error message is dropped too; failures are neither logged nor rethrown.
     */
    override fun onFailure(appId: String, errMsg: String) {
    }
}
