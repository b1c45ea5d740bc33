/*
 * Decides whether an applet URL is allowed using the runtime domain configuration. Each typed
 * check first records the URL. It then tests blacklist prefixes, then a '.*' whitelist entry, then
 * boundary-aware prefix matching against that type's domains plus the whitelist. A temp instance
 * records URLs but allows everything. handleScheme sends non-web links to other apps, and
 * getIllegalDomainUrl maps a rejection to a local error page.
 */
package com.syvonix.lib.applet.domain

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import com.syvonix.uniplugins_mopsdk.R

class DomainChecker(
    private val runtimeDomain: AppRuntimeDomain?,
    private val isTemp: Boolean
) {

    /**
     * Last URL passed to checkDomain for each type name, kept even when the check fails or isTemp
     * is set. getDomainUrl reads it.
     */
    private val domainsByType = mutableMapOf<String, String?>()

    fun checkBusiness(url: String?): DomainCheckResult {
        // Only http and https URLs are checked. Anything else, including null, is LEGAL and is not
        // recorded.
        return if (URLUtil.isNetworkUrl(url)) {
            checkDomain(
                "business",
                runtimeDomain?.business?.domains,
                url
            )
        } else {
            DomainCheckResult.LEGAL
        }
    }

    fun checkUpload(url: String?): DomainCheckResult {
        return checkDomain("upload", runtimeDomain?.service?.upload, url)
    }

    fun checkDownload(url: String?): DomainCheckResult {
        return checkDomain("download", runtimeDomain?.service?.download, url)
    }

    fun checkRequest(url: String?): DomainCheckResult {
        return checkDomain("request", runtimeDomain?.service?.request, url)
    }

    fun checkSocket(url: String?): DomainCheckResult {
        return checkDomain("socket", runtimeDomain?.service?.socket, url)
    }

    /**
     * Null for a type that has never been checked.
     */
    fun getDomainUrl(type: String): String? = domainsByType[type]

    /**
     * Returns true when the URL must not load as a web page. tel: opens the dialer, the router
     * scheme and the two app prefixes go to an ACTION_VIEW intent, and any other non-http URL is
     * also treated as handled. Launch failures are logged but still return true.
     */
    fun handleScheme(context: Context, url: String): Boolean {
        if (url.startsWith("tel:")) {
            try {
                context.startActivity(
                    Intent(
                        Intent.ACTION_DIAL,
                        Uri.parse(url)
                    )
                )
            } catch (e: Exception) {
                e.printStackTrace()
                FinAppTrace.e(
                    "DomainChecker",
                    "start intent with url : $url failed, ${e.localizedMessage}"
                )
            }
            return true
        }
        if (url.startsWith(
                context.getString(R.string.fin_applet_router_url_scheme)
            ) || url.startsWith("alipay") || url.startsWith("weixin")
        ) {
            try {
                context.startActivity(
                    Intent()
                        .setAction(Intent.ACTION_VIEW)
                        .setData(Uri.parse(url))
                )
            } catch (e: Exception) {
                e.printStackTrace()
                FinAppTrace.e(
                    "DomainChecker",
                    "start intent with url : $url failed, ${e.localizedMessage}"
                )
            }
            return true
        }

        return !url.startsWith("http")
    }

    private fun checkDomain(
        type: String,
        domains: List<String>?,
        url: String?
    ): DomainCheckResult {
        FinAppTrace.d("DomainChecker", "checkDomain : $type $domains $url")
        // Stored before any early return, so temp and rejected URLs are still recorded.
        domainsByType[type] = url
        if (isTemp) {
            return DomainCheckResult.LEGAL
        }

        if (url == null || url.isBlank()) {
            return DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
        }

        // This is a plain prefix test and runs before the whitelist, so a blacklisted prefix wins
        // even over '.*'. Blank entries are skipped.
        val isInBlacklist =
            runtimeDomain?.blacklist?.domains?.firstOrNull { !it.isBlank() && url.startsWith(it) } != null

        if (isInBlacklist) {
            FinAppTrace.d("DomainChecker", "url in blacklist")
            return DomainCheckResult.ILLEGAL_IN_BLACKLIST
        }

        val whitelist = runtimeDomain?.whitelist?.domains
        // '.*' counts only as an exact list entry and is never used as a pattern.
        if (whitelist != null && whitelist.contains(".*")) {
            FinAppTrace.d("DomainChecker", "url is legal")
            return DomainCheckResult.LEGAL
        }

        // Whitelist entries apply to every type, in addition to the type's own list.
        val allDomains = (domains ?: emptyList()) + (whitelist ?: emptyList())
        if (allDomains.isEmpty()) {
            FinAppTrace.d("DomainChecker", "url not in domain list")
            return DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
        }

        allDomains.firstOrNull { matchesDomain(url, it) } ?: run {
            FinAppTrace.d("DomainChecker", "url not in domain list")
            return DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
        }

        FinAppTrace.d("DomainChecker", "url is legal")
        return DomainCheckResult.LEGAL
    }

    private fun matchesDomain(url: String, domain: String): Boolean {
        if (domain.isBlank() || !url.startsWith(domain)) {
            return false
        }
        if (domain.last() in "/?#") {
            return true
        }
        val rest = url.substring(domain.length)
        if (rest.isEmpty() || rest[0] in "/?#") {
            return true
        }
        if (rest[0] == ':') {
            val afterPort = rest.substring(1).dropWhile { it.isDigit() }
            return afterPort.length < rest.length - 1 &&
                    (afterPort.isEmpty() || afterPort[0] in "/?#")
        }
        return false
    }

    companion object {
        /**
         * type=0 means not in list, type=1 means blacklisted, and type=2 covers everything else,
         * LEGAL included.
         */
        fun getIllegalDomainUrl(checkResult: DomainCheckResult): String = when {
            checkResult.isIllegalNotInDomainList() -> "file:///android_asset/web/illegal_domain.html?type=0"
            checkResult.isIllegalInBlacklist() -> "file:///android_asset/web/illegal_domain.html?type=1"
            else -> "file:///android_asset/web/illegal_domain.html?type=2"
        }
    }
}
