package com.syvonix.lib.applet.rest.model

/**
 * One API the applet may call (the store's api list): its name and the url it may call with.
 */
data class Api(
    val apiName: String?,
    val url: String?
)
