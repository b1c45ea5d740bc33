package com.syvonix.lib.applet.rest.model

/**
 * The "exp" part of a store request: the SDK's platform.
 */
internal data class Exp(
    val sdkPlat: String = "Android"
)
