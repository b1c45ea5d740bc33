/*
 * Checks that SDKKey.parseSDKKey returns null for a non-empty key string, a blank one and null
 * alike.
 */
package com.syvonix.lib.applet.sdkkey

import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SDKKeyTest {

    @Test
    fun noKeyParsesBecauseTheLicenceServiceRefusesEveryKey() {
        assertNull(SDKKey.parseSDKKey("MTAwJmNvbS5leGFtcGxlJjEmMSYx"))
        assertNull(SDKKey.parseSDKKey(" "))
        assertNull(SDKKey.parseSDKKey(null))
    }
}
