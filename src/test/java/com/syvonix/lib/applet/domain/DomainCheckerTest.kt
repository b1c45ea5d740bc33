/*
 * Checks DomainChecker's verdicts on request and business URLs for an AppRuntimeDomain built from
 * optional whitelist, blacklist and request domain lists, and for the temporary-applet flag.
 */
package com.syvonix.lib.applet.domain

import com.syvonix.lib.applet.rest.model.AppRuntimeDomain
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DomainCheckerTest {

    /**
     * A list left null stays null in the AppRuntimeDomain rather than becoming empty; of the
     * service lists only request is filled.
     */
    private fun checker(whitelist: List<String>? = null, blacklist: List<String>? = null, request: List<String>? = null, isTemp: Boolean = false) =
        DomainChecker(AppRuntimeDomain(
            null,
            AppRuntimeDomain.Service(null, request, null, null),
            whitelist?.let { AppRuntimeDomain.DomainList(it) },
            blacklist?.let { AppRuntimeDomain.DomainList(it) }
        ), isTemp)

    @Test
    fun blacklistWinsOverTheWildcardWhitelist() {
        // The wildcard whitelist would admit any URL, yet a blacklisted prefix still gives
        // isInBlacklist.
        val result = checker(whitelist = listOf(".*"), blacklist = listOf("https://bad.example")).checkRequest("https://bad.example/x")
        assertTrue(result.isInBlacklist())
        assertTrue(checker(whitelist = listOf(".*")).checkRequest("https://any.example/x").isLegal())
    }

    @Test
    fun aDomainPrefixEndsAtTheHostBoundary() {
        val checker = checker(request = listOf("https://api.example.com"))
        assertTrue(checker.checkRequest("https://api.example.com/v1").isLegal())
        assertTrue(checker.checkRequest("https://api.example.com:8443/v1").isLegal())
        // A configured domain matches only when the next character ends the host, as a path or a
        // port does; api.example.com.evil.net carries on the host and is refused.
        assertTrue(checker.checkRequest("https://api.example.com.evil.net/v1").isNotInDomainList())
    }

    @Test
    fun noDomainsRefuseEveryUrlButTemporaryAppletsSkipTheCheck() {
        assertTrue(checker().checkRequest("https://api.example.com").isNotInDomainList())
        // The text null gets the same refusal as a real URL.
        assertTrue(checker().checkRequest("null").isNotInDomainList())
        assertTrue(checker(isTemp = true).checkRequest("https://api.example.com").isLegal())
    }

    @Test
    fun businessChecksOnlyWebUrls() {
        // A file URL passes the business check even with no domains, while an https page is
        // refused.
        assertTrue(checker().checkBusiness("file:///android_asset/a.html").isLegal())
        assertTrue(checker().checkBusiness("https://page.example.com").isNotInDomainList())
    }
}
