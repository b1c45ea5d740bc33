/*
 * Holds the certificate list given to setCrtList, finds the entry whose stored domain matches a
 * host, and opens that entry's certificate text as a byte stream through CrtDecoder. Until
 * setCrtList is called, or after it is given null, every lookup returns null.
 */
package com.syvonix.lib.applet.domain

import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.network.ByteCodec as CrtDecoder
import java.io.ByteArrayInputStream
import java.io.InputStream

/**
 * 用于管理各域名配置的证书
 */
class DomainCrtManager {

    private var crtList: List<DomainCrt>? = null

    fun setCrtList(crtList: List<DomainCrt>?) {
        this.crtList = crtList
    }

    fun findCrtByDomain(domain: String?): DomainCrt? {
        return if (domain.isNullOrBlank())
            null
        else
            crtList?.find {
                val formattedDomain = it.domain
                    .removePrefix("http://")
                    .removePrefix("https://")
                    .substringBefore("/")
                    .substringBefore(":")
                    .substringBefore("：")
                // The argument is not reduced the same way, so it must already be a bare host, and
                // the match is exact and case-sensitive.
                formattedDomain == domain
            }
    }

    fun openCrtStream(domainCrt: DomainCrt): InputStream? {
        // Spaces and newlines are stripped before decoding.
        val str = domainCrt.crt.let { str ->
            str.replace(" ".toRegex(), "")
                .replace("\n".toRegex(), "")
        }
        if (str.isBlank()) return null
        // A decode failure gives null, the same as a blank certificate.
        try {
            return ByteArrayInputStream(CrtDecoder.decode(str))
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }
}
