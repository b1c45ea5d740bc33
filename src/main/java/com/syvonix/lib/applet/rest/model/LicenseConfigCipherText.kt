package com.syvonix.lib.applet.rest.model

/**
 * The licence configuration as the store sends it: cipher text for the licence service to decode.
 */
data class LicenseConfigCipherText(
    val configCipherText: String?
)
