package com.syvonix.lib.applet.rest.model

/**
 * What the SDK holds of one domain's certificate: its MD5 and whether it has expired.
 */
data class ValidateDomainCrtValue(
    val md5: String,
    val expired: Boolean
)
