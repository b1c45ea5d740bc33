package com.syvonix.lib.applet.utils

/**
 * Progress of one unzip request.
 */
interface ZipCallback {

    fun onStarted()

    fun onSuccess()

    fun onFailure(error: String?)
}
