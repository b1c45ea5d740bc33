/*
 * Checks that EventDigest keys are the SHA-256 hex of the event name, joined by commas with the
 * JSON attribute names, then the user or the numbers.
 */
package com.syvonix.lib.applet.license.digest

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class EventDigestTest {

    private fun sha256(text: String): String =
        MessageDigest.getInstance("SHA-256").digest(text.toByteArray())
            .joinToString("") { "%02x".format(it) }

    @Test
    fun eventKeysDigestTheAttributeNamesAndTheUser() {
        // Only the attribute names a and b go in, not their values; with null attributes and user
        // the key is just the name.
        assertEquals(sha256("open,a,b,u1"), EventDigest.buildKey("open", """{"a":1,"b":2}""", "u1"))
        assertEquals(sha256("open"), EventDigest.buildKey("open", null, null))
    }

    @Test
    fun intKeysAreDigestedAsShorts() {
        // 40000 digested as a short wraps to 40000 - 65536 = -25536.
        assertEquals(sha256("err,k,-25536"), EventDigest.buildKeyForInts("err", """{"k":0}""", intArrayOf(40000)))
        assertEquals(sha256("err,3"), EventDigest.buildKeyForInt("err", null, 3))
        assertEquals(sha256("tap,5"), EventDigest.buildKeyForObject("tap", 5))
    }
}
