/*
 * Validates URLs an applet wants to reach against per-type allowed domain lists plus a runtime
 * blacklist and whitelist, and routes non-web URLs to other apps. Each public check method passes
 * its own list from domainConfig to checkDomain, which records the URL per type for getCheckedUrl
 * before deciding. Temporary applets skip all list checks. openUrl is independent of the checks:
 * it returns true when it has handled a URL itself and false when the caller should load it
 * normally.
 */
package com.syvonix.lib.applet.domain

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.webkit.URLUtil
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.rest.model.AppRuntimeDomain

class DomainChecker(
    private val domainConfig: AppRuntimeDomain?,
    private val isTemp: Boolean
) {

    /**
     * Holds the last URL checked for each type name. It is written before the decision, so
     * rejected URLs are stored too, and a later check of the same type overwrites it.
     */
    private val resultsByType: MutableMap<String, String?> = mutableMapOf()

    private fun checkDomain(type: String, domains: List<String>?, url: String?): DomainCheckResult {
        FinAppTrace.d("DomainChecker", "checkDomain : $type $domains $url")
        resultsByType[type] = url
        if (isTemp) {
            // 临时小程序不检查安全域名列表
            return DomainCheckResult.LEGAL
        } else {
            // A blank URL, a null URL or the literal text "null" always fails before any list is
            // consulted.
            if (url.isNullOrBlank() || url == "null")
                return DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
            // The blacklist is checked first and by plain prefix, so a blacklisted prefix rejects
            // a URL even when the URL is also whitelisted.
            domainConfig?.blacklist?.domains?.let { domainList ->
                domainList.find { it.isNotBlank() && url.startsWith(it) }?.let {
                    FinAppTrace.d("DomainChecker", "url in blacklist")
                    return DomainCheckResult.ILLEGAL_IN_BLACKLIST
                }
            }
            // A whitelist entry of exactly ".*" allows every URL that is not blacklisted; it is
            // compared as a literal string, not as a pattern.
            domainConfig?.whitelist?.domains?.let { domainList ->
                if (domainList.contains(".*")) {
                    FinAppTrace.d("DomainChecker", "url is legal")
                    return DomainCheckResult.LEGAL
                }
            }
            // Type-specific domains and the global whitelist are merged; when both are missing or
            // empty, nothing is allowed.
            val allowedDomains =
                (domains ?: emptyList()) + (domainConfig?.whitelist?.domains ?: emptyList())
            if (allowedDomains.isEmpty()) {
                FinAppTrace.d("DomainChecker", "url not in domain list")
                return DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
            }
            // 如果url是以白名单中的某个url开头，则是合法url
            allowedDomains.let { domainList ->
                domainList.find { it.isNotBlank() && matchesAllowedPrefix(url, it) }?.let {
                    FinAppTrace.d("DomainChecker", "url is legal")
                    return DomainCheckResult.LEGAL
                }
                FinAppTrace.d("DomainChecker", "url not in domain list")
                return DomainCheckResult.ILLEGAL_NOT_IN_DOMAIN_LIST
            }
        }
    }

    private fun matchesAllowedPrefix(url: String, prefix: String): Boolean {
        if (!url.startsWith(prefix)) return false
        if (url.length == prefix.length) return true
        if (prefix.last() in "/:?#") return true
        // Skips past "://" so the scheme's own slashes are not taken for a path; without a scheme
        // the search starts at 0.
        val authorityStart = prefix.indexOf("://").let { if (it >= 0) it + 3 else 0 }
        if (prefix.indexOf('/', authorityStart) >= 0) return true
        // Indexing is in range here, because startsWith held and the lengths differ, so the URL is
        // longer than the prefix.
        return url[prefix.length] in "/:?#"
    }

    /**
     * Only http and https URLs are checked against the business list; any other scheme, and null,
     * is reported LEGAL.
     */
    fun checkBusiness(url: String?): DomainCheckResult {
        if (URLUtil.isNetworkUrl(url)) {
            return checkDomain(
                "business",
                domainConfig?.business?.domains,
                url
            )
        }
        return DomainCheckResult.LEGAL
    }

    fun checkUpload(url: String?): DomainCheckResult {
        return checkDomain(
            "upload",
            domainConfig?.service?.upload,
            url
        )
    }

    fun checkDownload(url: String?): DomainCheckResult {
        return checkDomain(
            "download",
            domainConfig?.service?.download,
            url
        )
    }

    fun checkRequest(url: String?): DomainCheckResult {
        return checkDomain(
            "request",
            domainConfig?.service?.request,
            url
        )
    }

    fun checkSocket(url: String?): DomainCheckResult {
        return checkDomain(
            "socket",
            domainConfig?.service?.socket,
            url
        )
    }

    /**
     * Returns null for a type that was never checked.
     */
    fun getCheckedUrl(type: String): String? {
        return resultsByType[type]
    }

    fun openUrl(context: Context, url: String): Boolean {
        // Dial URLs only open the dialer. A failed launch is just logged and still counts as
        // handled.
        if (url.startsWith("tel:")) {
            try {
                context.startActivity(Intent(Intent.ACTION_DIAL, Uri.parse(url)))
            } catch (e: Exception) {
                e.printStackTrace()
                FinAppTrace.e("DomainChecker", "start intent with url : $url failed, ${e.localizedMessage}")
            }
            return true
        }

        // 小程序路由scheme、支付宝及微信的url直接打开
        val scheme = context.getString(R.string.fin_applet_router_url_scheme)
        // The router scheme comes from a string resource. It is matched by prefix, as are the
        // alipay and weixin prefixes.
        if (url.startsWith(scheme) || url.startsWith("alipay") || url.startsWith("weixin")) {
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
        // 如果url是自定义scheme则跳转到其他app
        val customScheme = AppletHolder.primaryConfig().customScheme
        // Custom schemes come from the primary config whenever its list is non-null. The fallback
        // config is consulted only when that list is null, so an empty primary list disables the
        // fallback.
        if (customScheme != null) {
            customScheme.find { url.startsWith(it) }
                ?.let {
                    try {
                        context.startActivity(
                            Intent().setAction(Intent.ACTION_VIEW).addFlags(
                                Intent.FLAG_ACTIVITY_NEW_TASK
                            ).setData(Uri.parse(url))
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
        } else {
            AppletHolder.fallbackConfig().customScheme?.find { scheme ->
                url.startsWith(scheme)
            }?.let {
                try {
                    context.startActivity(
                        Intent().setAction(Intent.ACTION_VIEW).addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                        ).setData(Uri.parse(url))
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
        }

        // Web URLs and about:blank return false so the caller loads them; every other unmatched
        // URL is swallowed by returning true.
        if (url.startsWith("http") || url == "about:blank") {
            // 不处理
            return false
        }
        return true
    }

    companion object {

        /**
         * Maps a result to the error page's type query: 0 for not in the list, 1 for blacklisted,
         * and 2 for anything else, including LEGAL.
         */
        fun getIllegalPageUrl(checkResult: DomainCheckResult): String {
            return if (checkResult.isNotInDomainList()) {
                "file:///android_asset/web/illegal_domain.html?type=0"
            } else if (checkResult.isInBlacklist()) {
                "file:///android_asset/web/illegal_domain.html?type=1"
            } else {
                "file:///android_asset/web/illegal_domain.html?type=2"
            }
        }

    }
}
