/*
 * Checks what getNonBusinessDomainHtmlParams tells an H5 page: the applet's name, and the URL the
 * domain checker last checked.
 */
package com.syvonix.lib.applet.api.appinfo

import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.main.FinAppDataSource
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HtmlParamsApiTest {

    private lateinit var applet: AppletApiHarness

    @Before
    fun setUp() {
        applet = AppletApiHarness()
    }

    @After
    fun tearDown() {
        applet.finish()
    }

    @Test
    fun paramsNameTheAppletAndTheLastCheckedBusinessUrl() {
        val before = applet.callWeb("getNonBusinessDomainHtmlParams")
        assertEquals("Applet API test", before.getString("appName"))
        // There is no url key until a URL has gone through checkBusiness.
        assertFalse(before.has("url"))
        // Checking a URL is enough for the next call to report it.
        FinAppDataSource.getDomainChecker()!!.checkBusiness("https://page.example.com/a")
        assertEquals("https://page.example.com/a", applet.callWeb("getNonBusinessDomainHtmlParams").getString("url"))
    }
}
