package com.syvonix.lib.applet.rest.model

/**
 * An applet's privacy guide as an HTML page.
 */
data class PrivacyDoc(
    val htmlStr: String?
)
