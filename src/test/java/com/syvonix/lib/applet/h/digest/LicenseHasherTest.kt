/*
 * Pins how LicenseHasher signs. Each method joins the event name and its extra parts with commas,
 * and the result is compared with a local SHA-256 digest in lowercase hex.
 */
package com.syvonix.lib.applet.h.digest

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class LicenseHasherTest {

    /**
     * Two lowercase hex digits per byte.
     */
    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

    @Test
    fun eventsAreSignedByTheirParamNamesNotValues() {
        // Only the JSON keys a and b go into the text, so changing their values leaves the
        // signature the same.
        assertEquals(sha256("open,a,b,extra"), LicenseHasher.signWithExtra("open", """{"a":1,"b":2}""", "extra"))
        assertEquals(sha256("open,a,b,extra"), LicenseHasher.signWithExtra("open", """{"a":9,"b":"x"}""", "extra"))
    }

    @Test
    fun codesAreSignedAsShorts() {
        // Each code is cut to a 16-bit short: 65537 is 0x10001, giving 1, and 40000 is above
        // 32767, so it wraps to 40000 − 65536 = −25536.
        assertEquals(sha256("err,k,1,-25536"), LicenseHasher.signWithCodes("err", """{"k":0}""", intArrayOf(65537, 40000)))
        // A null JSON adds no key parts, leaving just the name and the code.
        assertEquals(sha256("err,5"), LicenseHasher.signWithCode("err", null, 5))
    }

    @Test
    fun anObjectIsSignedByItsHashCode() {
        assertEquals(sha256("tap,5"), LicenseHasher.signWithObject("tap", 5))
        // A null object adds nothing; 5 gives "5" because an Int's hashCode is its value.
        assertEquals(sha256("tap"), LicenseHasher.signWithObject("tap", null))
    }
}
