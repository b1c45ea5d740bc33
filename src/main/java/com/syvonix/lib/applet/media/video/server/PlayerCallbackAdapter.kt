/*
 * Receives the prepared callback through the binder stub and posts it to MainHandler, so
 * onEventDispatched runs later on that handler's thread.
 */
package com.syvonix.lib.applet.media.video.server

import com.syvonix.lib.applet.media.video.IOnPrepared
import com.syvonix.lib.applet.utils.MainHandler

internal abstract class PlayerCallbackAdapter : IOnPrepared.Stub() {

    abstract fun onEventDispatched()

    override fun onPrepared() {
        MainHandler.get().post {
            onEventDispatched()
        }
    }
}
