package com.syvonix.lib.applet.network

import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import com.syvonix.lib.applet.db.entity.DomainCrt
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.utils.OkHttpUtil
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.lang.reflect.Proxy
import java.net.InetSocketAddress
import java.security.KeyStore
import java.security.PublicKey
import java.security.cert.CertificateFactory
import java.util.Base64
import java.util.Date
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSession

/**
 * HTTPS with certificates made here by keytool, which name localhost only. The store's pinned
 * certificates reach FinAppDataSource decoded by the licence library, which refuses every key, so
 * the pinning tests start behind it: at setDomainCerts with the decoded certificates.
 */
@RunWith(RobolectricTestRunner::class)
class CertHostnameVerifierTest {

    /**
     * The nanoTime suffix gives each test instance its own folder, which tearDown deletes.
     */
    private val dir = File(System.getProperty("java.io.tmpdir"), "cert-test-${System.nanoTime()}").apply { mkdirs() }
    /**
     * One password guards both the store and the key in it.
     */
    private val password = "changeit"
    private val serverStore = keyStore("server")
    private val serverCert = serverStore.getCertificate("server").encoded
    /**
     * otherCert names localhost too but comes from a different key pair, so it serves as a pin
     * that does not match the server.
     */
    private val otherCert = keyStore("other").getCertificate("other").encoded
    /**
     * Only the first test starts a server; tearDown stops it and resets the trust store only when
     * one was set.
     */
    private var server: HttpsServer? = null
    private lateinit var applet: AppletApiHarness

    private fun keyStore(name: String): KeyStore {
        val file = File(dir, "$name.p12")
        // keytool is run from the running JVM's home, so the test needs it under java.home/bin.
        val keytool = File(System.getProperty("java.home"), "bin/keytool").path
        val process = ProcessBuilder(keytool, "-genkeypair", "-alias", name, "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2", "-storetype", "PKCS12",
            "-keystore", file.path, "-storepass", password, "-keypass", password).redirectErrorStream(true).start()
        // The exit code must be 0; keytool's merged output is the failure message.
        assertEquals(process.inputStream.reader().readText(), 0, process.waitFor())
        return KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password.toCharArray()) } }
    }

    /** Starts the applet; domains is its app-config.json's list of hosts that must have a pinned certificate. */
    private fun start(domains: String, requestDomains: String = "[]") {
        // appRuntimeDomain lists the hosts that request may reach, while appConfigJson carries the
        // domains list whose hosts must have a pinned certificate.
        applet = AppletApiHarness(
            appRuntimeDomain = """{"service":{"request":$requestDomains}}""",
            appConfigJson = """{"domains":$domains}""")
        // The service's ready state reads app-config.json; the harness stops before it.
        applet.apiManager.getAppConfig().initConfig(applet.activity, applet.appId)
    }

    /**
     * text defaults to the Base64 of der; with neither, no pins are set at all.
     */
    private fun pin(der: ByteArray?, expired: Boolean = false, text: String? = der?.let { Base64.getEncoder().encodeToString(it) }) {
        FinAppDataSource.setDomainCerts(text?.let { listOf(DomainCrt("organ", "https://localhost:8443/", it, expired)) })
    }

    @After
    fun tearDown() {
        applet.finish()
        FinAppDataSource.setDomainCerts(null)
        server?.let {
            it.stop(0)
            listOf("javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType").forEach { System.clearProperty(it) }
            // Built again after the properties are cleared, so the next client is made without
            // this test's trust store.
            OkHttpUtil.buildClient()
        }
        dir.deleteRecursively()
    }

    @Test
    fun requestOverHttpsChecksTheServerName() {
        // The client trusts the server's certificate as a platform CA would.
        val trust = File(dir, "trust.p12")
        // A trust store holding only the server's certificate, written to disk so the JVM's
        // trust-store properties can point to it.
        KeyStore.getInstance("PKCS12").apply {
            load(null, null)
            setCertificateEntry("server", serverStore.getCertificate("server"))
            trust.outputStream().use { store(it, password.toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trust.path)
        System.setProperty("javax.net.ssl.trustStorePassword", password)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        // The server presents the key and certificate from serverStore.
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(serverStore, password.toCharArray()) }
        // Port 0 takes a free port; the field keeps the server for tearDown.
        val server = HttpsServer.create(InetSocketAddress("127.0.0.1", 0), 0).also { server = it }
        server.httpsConfigurator = HttpsConfigurator(SSLContext.getInstance("TLS").apply { init(keys.keyManagers, null, null) })
        server.createContext("/ok") { exchange ->
            val body = "secure".toByteArray()
            exchange.sendResponseHeaders(200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        val port = server.address.port
        // Both addresses are allowed for request and neither is in domains, so the only difference
        // between the two calls is the host name the certificate is checked against.
        start("[]", """["https://localhost:$port","https://127.0.0.1:$port"]""")
        // The request client is built on its first use, after the applet started.
        OkHttpUtil.buildClient()

        val result = applet.call("request", """{"url":"https://localhost:$port/ok"}""")
        assertEquals("request:ok", result.getString("errMsg"))
        assertEquals("secure", result.getString("data"))
        // The certificate names only dns:localhost, so the same server reached by its IP fails the
        // name check.
        assertEquals("request:fail", applet.call("request", """{"url":"https://127.0.0.1:$port/ok"}""").getString("errMsg"))
    }

    /**
     * A session that hands on the peer chain in the form Android's TLS stack gives it, and the peer
     * certificates for the name check; the JVM's stack no longer gives the first form, so a real
     * handshake here reaches only the name check.
     */
    private fun session(der: ByteArray): SSLSession = Proxy.newProxyInstance(javaClass.classLoader, arrayOf(SSLSession::class.java)) { _, method, _ ->
        when (method.name) {
            "getPeerCertificateChain" -> arrayOf<javax.security.cert.X509Certificate>(PeerCertificate(der))
            "getPeerCertificates" -> arrayOf(CertificateFactory.getInstance("X.509").generateCertificate(der.inputStream()))
            else -> throw UnsupportedOperationException(method.name)
        }
    } as SSLSession

    /**
     * Only getEncoded returns the certificate's bytes; every other member is an inert stub.
     */
    private class PeerCertificate(private val der: ByteArray) : javax.security.cert.X509Certificate() {
        override fun getEncoded() = der
        override fun verify(key: PublicKey?) = Unit
        override fun verify(key: PublicKey?, sigProvider: String?) = Unit
        override fun toString() = "peer"
        override fun getPublicKey(): PublicKey? = null
        override fun checkValidity() = Unit
        override fun checkValidity(date: Date?) = Unit
        override fun getVersion() = 3
        override fun getSerialNumber() = null
        override fun getIssuerDN() = null
        override fun getSubjectDN() = null
        override fun getNotBefore() = null
        override fun getNotAfter() = null
        override fun getSigAlgName() = null
        override fun getSigAlgOID() = null
        override fun getSigAlgParams() = null
    }

    @Test
    fun listedHostNeedsAMatchingPinnedCertificateThatHasNotExpired() {
        start("""["localhost"]""")
        val events = mutableListOf<String>()
        val verifier = CertHostnameVerifier(object : CertHostnameVerifier.VerifyCallback {
            override fun onCertExpired() { events += "expired" }
            override fun onVerifyFailed() { events += "failed" }
        })
        // Every call checks the server's certificate; only the pin changes between calls.
        fun verify(host: String) = verifier.verify(host, session(serverCert))

        pin(null)
        assertEquals(false, verify("localhost"))
        pin(null, text = "not a certificate")
        assertEquals(false, verify("localhost"))
        pin(serverCert)
        assertEquals(true, verify("localhost"))
        pin(otherCert)
        assertEquals(false, verify("localhost"))
        pin(serverCert, expired = true)
        assertEquals(false, verify("localhost"))
        // Traced: no pin, an unreadable pin and a pin of the other certificate each report failed;
        // the matching pin passes silently; the expired matching pin reports expired.
        assertEquals(listOf("failed", "failed", "failed", "expired"), events)
    }

    @Test
    fun unlistedHostIsCheckedAgainstItsPinOnlyWhenItHasOne() {
        start("[]")
        // No callback is given, so failures show only in the result.
        val verifier = CertHostnameVerifier()
        pin(otherCert)
        // localhost is not in domains, but it has a live pin of the other certificate, which the
        // peer fails.
        assertEquals(false, verifier.verify("localhost", session(serverCert)))
        pin(otherCert, expired = true)
        assertEquals(true, verifier.verify("localhost", session(serverCert)))
        // An expired pin is not enforced, but the certificate must still name the host.
        FinAppDataSource.setDomainCerts(listOf(DomainCrt("organ", "127.0.0.1", Base64.getEncoder().encodeToString(otherCert), true)))
        assertEquals(false, verifier.verify("127.0.0.1", session(serverCert)))
        // The pin matches the peer, but the certificate does not name the host.
        FinAppDataSource.setDomainCerts(listOf(DomainCrt("organ", "127.0.0.1", Base64.getEncoder().encodeToString(serverCert))))
        assertEquals(false, verifier.verify("127.0.0.1", session(serverCert)))
    }
}
