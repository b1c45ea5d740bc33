/*
 * License settings: a flag, a URL, and a nullable domain.
 */
package com.syvonix.lib.applet.rest.model

data class LicenseConfigInfo(
    val openCommonAPM: Boolean,
    val commonAPMUrl: String,
    val domain: String?
)
