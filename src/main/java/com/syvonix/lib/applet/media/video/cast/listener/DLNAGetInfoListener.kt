package com.syvonix.lib.applet.media.video.cast.listener

/**
 * Answers a query to a renderer: the value, or null and the reason it failed.
 */
interface DLNAGetInfoListener<T> {
    fun onGetInfoResult(result: T?, errMsg: String?)
}
