/*
 * Defines the three outcomes of a domain check; DomainChecker.getIllegalPageUrl uses the two
 * illegal-case helpers to pick which error page variant to show.
 */
package com.syvonix.lib.applet.domain

/**
 * 域名校验结果
 */
enum class DomainCheckResult {

    /**
     * 合法
     */
    LEGAL,

    /**
     * 域名在外部配置的黑名单中
     */
    ILLEGAL_IN_BLACKLIST,

    /**
     * 域名不在外部配置的白名单中
     */
    ILLEGAL_NOT_IN_DOMAIN_LIST;

    fun isLegal(): Boolean {
        return this == LEGAL
    }

    fun isInBlacklist(): Boolean {
        return this == ILLEGAL_IN_BLACKLIST
    }

    fun isNotInDomainList(): Boolean {
        return this == ILLEGAL_NOT_IN_DOMAIN_LIST
    }
}
