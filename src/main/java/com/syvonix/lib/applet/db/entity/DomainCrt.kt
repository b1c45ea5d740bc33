package com.syvonix.lib.applet.db.entity

/**
 * The certificate of one domain of an organisation, kept in the domain certificate store.
 */
data class DomainCrt(
    var organId: String = "",
    var domain: String = "",
    var crt: String = "",
    var expired: Boolean = false
) {
    fun deepCopy(): DomainCrt = copy()
}
