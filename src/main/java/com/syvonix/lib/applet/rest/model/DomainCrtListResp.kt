package com.syvonix.lib.applet.rest.model

/**
 * The domain certificates the store sends (decoded from the cipher text of runtime/domain/crt).
 */
data class DomainCrtListResp(
    val organId: String?,
    val domains: List<DomainCrtItem>?
) {
    data class DomainCrtItem(
        val domain: String?,
        val crt: String?,
        val expired: Boolean?
    )
}
