package com.syvonix.lib.applet.rest.model

/**
 * The domains an applet may reach: business (web-view) domains, service domains per kind, and
 * the white and black lists.
 */
data class AppRuntimeDomain(
    val business: Business?,
    val service: Service?,
    val whitelist: DomainList?,
    val blacklist: DomainList?
) {
    data class Business(val domains: List<String>?)

    data class Service(
        val download: List<String>?,
        val request: List<String>?,
        val socket: List<String>?,
        val upload: List<String>?
    )

    data class DomainList(val domains: List<String>?)
}
