package com.syvonix.lib.applet.media.video.cast.listener

/**
 * Told how one cast action (cast, play, pause, stop, seek, volume...) ended.
 */
interface IDLNACastActionCallback<T> {
    fun onSuccess(result: T?)

    fun onFailed(errMsg: String?)
}
