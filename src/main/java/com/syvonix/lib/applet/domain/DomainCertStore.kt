/*
 * Holds a replaceable list of domain certificates, finds one by bare host, and decodes its stored
 * text into a byte stream.
 */
package com.syvonix.lib.applet.domain

import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.network.ByteCodec
import java.io.ByteArrayInputStream
import java.io.InputStream

class DomainCertStore {

    private var domainCrts: List<DomainCrt>? = null

    fun setDomainCrts(domainCrts: List<DomainCrt>?) {
        this.domainCrts = domainCrts
    }

    fun findByDomain(domain: String?): DomainCrt? {
        if (domain.isNullOrBlank()) {
            return null
        }
        return domainCrts?.firstOrNull {
            it.domain.removePrefix("http://")
                .removePrefix("https://")
                .substringBefore("/")
                .substringBefore(":")
                .substringBefore("：") == domain
        }
    }

    /**
     * Spaces and newlines are removed first. Blank text or a decode failure gives null.
     */
    fun openCertificate(crt: DomainCrt): InputStream? {
        val crtString = crt.crt.replace(" ", "").replace("\n", "")
        if (crtString.isBlank()) {
            return null
        }

        return try {
            ByteArrayInputStream(ByteCodec.decode(crtString))
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }
}
