/*
 * Wraps the platform CookieManager to expire every cookie visible for a URL and to set single
 * cookies, flushing to storage on API 21 and up. clearCookies reads the cookie string for the URL.
 * For each name=value pair it writes an empty cookie with a 1970 expiry under every key from
 * buildDomainKeys, so copies stored for the host, its dotted form or its parent domain are all
 * overwritten.
 */
package com.syvonix.lib.applet.modules.webview

import android.net.Uri
import android.os.Build
import android.webkit.CookieManager

open class CookieManagerHelper {

    private fun buildDomainKeys(domain: String): HashSet<String> {
        val set = HashSet<String>()
        val uri = Uri.parse(domain)
        val host = uri.host ?: return set
        set.add(host)

        // 加域名
        set.add(".$host")

        // 加上级域名
        if (host.indexOf(".") != host.lastIndexOf(".")) {
            set.add(host.substring(host.indexOf('.')))
        }
        return set
    }

    fun clearCookies(domain: String) {
        val cm = CookieManager.getInstance() ?: return

        // With no cookies the method returns early, without flushing.
        val cookies = cm.getCookie(domain)?.split(";") ?: return    // 获取domain下的所有的cookie
        for (cookie in cookies) {
            val kv = cookie.split("=")
            // Entries without "=" have no name to expire and are skipped.
            if (kv.size < 2) {
                continue
            }
            // 通过匹配domain，得到一组domain
            val domainKeys = buildDomainKeys(domain)
            if (domainKeys.isEmpty()) continue

            // 每个domain都设置一次过期的cookie
            for (key in domainKeys) {
                cm.setCookie(key, "${kv[0]}=; Expires=Mon, 1 Jan 1970 00:00:00 GMT")
            }
        }

        // 强制写入
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cm.flush()
        }
    }

    fun setCookie(url: String, cookie: String) {
        val cm = CookieManager.getInstance() ?: return
        // Expired cookies are purged before the new one is written.
        cm.removeExpiredCookie()
        cm.setCookie(url, cookie)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            cm.flush()
        }
    }

    companion object {

    }
}
