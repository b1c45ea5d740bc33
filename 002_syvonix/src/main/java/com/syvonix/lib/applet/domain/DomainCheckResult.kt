/*
 * Outcome of a domain check: allowed, rejected by the blacklist, or matching no configured domain.
 */
package com.syvonix.lib.applet.domain

enum class DomainCheckResult {
    LEGAL,
    ILLEGAL_IN_BLACKLIST,
    ILLEGAL_NOT_IN_DOMAIN_LIST;

    fun isLegal() = this == LEGAL

    fun isIllegalInBlacklist() = this == ILLEGAL_IN_BLACKLIST

    fun isIllegalNotInDomainList() = this == ILLEGAL_NOT_IN_DOMAIN_LIST
}
