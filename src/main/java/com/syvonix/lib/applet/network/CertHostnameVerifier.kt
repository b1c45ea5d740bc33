/*
 * Checks TLS hostnames and pins certificates for domains that have an entry in the domain
 * certificate store. verify reads the peer chain and looks up the host's entry. It loads the
 * entry's certificate through findCertificate, lets checkDomainCert settle expiry and hostname
 * match, then requires one peer certificate to equal the stored one. When the store or entry is
 * missing, whitelisted hosts are rejected and other hosts fall back to OkHttp's standard
 * verification. Outcomes are reported through the optional VerifyCallback.
 */
package com.syvonix.lib.applet.network

import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.main.FinAppDataSource
import okhttp3.internal.tls.OkHostnameVerifier
import java.security.cert.X509Certificate
import javax.net.ssl.HostnameVerifier
import javax.net.ssl.SSLPeerUnverifiedException
import javax.net.ssl.SSLSession

class CertHostnameVerifier(private val verifyCallback: VerifyCallback? = null) : HostnameVerifier {

    private fun isWhitelisted(host: String?): Boolean {
        return FinAppDataSource.isDomainAllowed(host)
    }

    private fun findCertificate(crt: DomainCrt): X509Certificate? {
        return ByteCodec.parseCertificate(FinAppDataSource.getDomainCertStore()?.openCertificate(crt))
    }

    // null=>continue
    private fun checkDomainCert(host: String?, crt: DomainCrt, cert: X509Certificate, whitelisted: Boolean, session: SSLSession?): Boolean? {
        // An expired entry ends the check here, and a whitelisted host is rejected outright.
        if (crt.expired) {
            if (whitelisted) {
                verifyCallback?.onCertExpired()
                return false
            } else {
                verifyCallback?.onCertExpired()
                // an expired pin is not enforced: standard hostname verification, as with no pin
                return OkHostnameVerifier.INSTANCE.verify(host, session)
            }
        }

        // The host is matched against the stored certificate's names, not the peer's, before
        // verify compares the peer chain.
        if (!OkHostnameVerifier.INSTANCE.verify(host, cert)) {
            verifyCallback?.onVerifyFailed()
            return false
        }

        return null
    }

    override fun verify(host: String?, session: SSLSession?): Boolean {
        // An unverified peer throws here and is then handled like an empty chain.
        val peerCerts = try {
            session?.peerCertificateChain
        } catch (e: SSLPeerUnverifiedException) {
            e.printStackTrace()
            null
        }
        // With no chain to pin against, only standard verification remains, and a null session
        // always fails.
        if (peerCerts == null || peerCerts.isEmpty()) {
            return session != null && OkHostnameVerifier.INSTANCE.verify(host, session)
        }

        val store = FinAppDataSource.getDomainCertStore()
        val crt = store?.findByDomain(host)
        val whitelisted = isWhitelisted(host)
        if (whitelisted) {
            if (store == null) {
                verifyCallback?.onVerifyFailed()
                return false
            }
            if (crt == null) {
                verifyCallback?.onVerifyFailed()
                return false
            }
        } else {
            // no pinned certificate for this host: fall back to standard hostname verification
            if (store == null) {
                return OkHostnameVerifier.INSTANCE.verify(host, session)
            }
            if (crt == null) {
                return OkHostnameVerifier.INSTANCE.verify(host, session)
            }
        }

        // Any host with an entry reaches this point, whitelisted or not, and an unreadable stored
        // certificate rejects either kind.
        val cert = findCertificate(crt)
        if (cert == null) {
            verifyCallback?.onVerifyFailed()
            return false
        }

        val checkResult = checkDomainCert(host, crt, cert, whitelisted, session)
        if (checkResult != null) {
            return checkResult
        }

        // Any certificate in the chain may match, so a pinned intermediate or root passes as well
        // as the leaf.
        val result = peerCerts.any { ByteCodec.isSameCertificate(cert, it) }
        if (!result) {
            verifyCallback?.onVerifyFailed()
        }
        return result
    }

    /**
     * onCertExpired fires for every expired entry, even when the fallback then accepts.
     * onVerifyFailed fires only on pin rejections, never when the standard fallback returns false.
     */
    interface VerifyCallback {
        fun onCertExpired()
        fun onVerifyFailed()
    }

}
