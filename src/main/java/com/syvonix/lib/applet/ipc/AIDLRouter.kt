package com.syvonix.lib.applet.ipc

import android.app.Application

/**
 * Main-process entry of the AIDL link to the applet processes; it keeps the application the link
 * runs in.
 */
internal object AIDLRouter {

    var application: Application? = null
        private set

    fun init(application: Application) {
        this.application = application
    }
}
