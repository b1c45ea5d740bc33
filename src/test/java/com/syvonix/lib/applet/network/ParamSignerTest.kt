/*
 * Checks the signatures that ParamSigner and BaseReq.generateSign make: parameters joined with
 * ampersands, the secret appended last, the result hashed and written as upper-case hex.
 */
package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.rest.model.BaseReq
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.MessageDigest

@RunWith(RobolectricTestRunner::class)
class ParamSignerTest {

    /**
     * Two hex digits per digest byte, upper case, to match the signer's output.
     */
    private fun hex(algorithm: String, text: String): String =
        MessageDigest.getInstance(algorithm).digest(text.toByteArray())
            .joinToString("") { "%02X".format(it) }

    @Test
    fun storeRequestsAreSignedWithTheStoresSecretAndCryptType() {
        val md5Store = FinStoreConfig("key", "s e c", "http://127.0.0.1", "", "", "", "RSA")
        val smStore = FinStoreConfig("key", "sec", "http://127.0.0.1", "", "", "", "SM")

        // The RSA store hashes with MD5 and the SM store with SHA-256; the RSA store's secret, s e
        // c, is signed as sec, so spaces are dropped from it.
        assertEquals(
            hex("MD5", "timestamp=1&uuid=u&secret=sec"),
            ParamSigner.signConfigParams(gSon.toJson(md5Store), "timestamp=1", "uuid=u")
        )
        assertEquals(
            hex("SHA-256", "timestamp=1&uuid=u&secret=sec"),
            ParamSigner.signConfigParams(gSon.toJson(smStore), "timestamp=1", "uuid=u")
        )
    }

    @Test
    fun aSecretAmongTheParamsIsNotAddedAgain() {
        // The secret given as the first argument, other, is not appended, because a secret
        // parameter is already present.
        assertEquals(
            hex("MD5", "a=1&secret=x"),
            ParamSigner.signParams("other", "MD5", "a=1", "secret=x")
        )
    }

    @Test
    fun aRequestSignsItsTimestampAndUuid() {
        val req = BaseReq(timestamp = 7, uuid = "u7", sign = "")

        req.generateSign("sec", "MD5")

        assertEquals(hex("MD5", "timestamp=7&uuid=u7&secret=sec"), req.sign)
    }
}
