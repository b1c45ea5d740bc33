/*
 * Runs each store endpoint against a StoreServer serving a temporary folder that setUp fills with
 * one applet, two framework versions, and report and license config files. Every call passes json,
 * the serialized store config, which picks the server the request goes to. V2 endpoints answer
 * with encrypted payloads that the test decrypts with StoreFixture.SECRET, and each test checks
 * one endpoint's parsed answer against the fixture data.
 */
package com.syvonix.lib.applet.appstore.api

import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.modules.report.model.AppInfo
import com.syvonix.lib.applet.modules.report.model.DeviceInfo
import com.syvonix.lib.applet.modules.report.model.PrivateReportRecord
import com.syvonix.lib.applet.rest.model.AppletInfoReq
import com.syvonix.lib.applet.rest.model.AppletInfoVersionReq
import com.syvonix.lib.applet.rest.model.DomainCrtReq
import com.syvonix.lib.applet.rest.model.Exp
import com.syvonix.lib.applet.rest.model.FinStoreApp
import com.syvonix.lib.applet.rest.model.FrameworkInfo
import com.syvonix.lib.applet.rest.model.GrayAppletVersionBatchReq
import com.syvonix.lib.applet.rest.model.GrayAppletVersionReq
import com.syvonix.lib.applet.rest.model.PrivateReportExp
import com.syvonix.lib.applet.rest.model.PrivateReportReq
import com.syvonix.lib.applet.rest.model.getResponseError
import com.syvonix.stubs.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File
import java.util.Base64

/** The store endpoints, through the Retrofit clients the SDK builds, against the store server. */
@RunWith(RobolectricTestRunner::class)
class FinStoreApiTest {

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var server: StoreServer
    private lateinit var store: FinStoreConfig
    /**
     * Serialized on each read, so it always reflects the current store.
     */
    private val json get() = gSon.toJson(store)

    @Before
    fun setUp() {
        val root = folder.root
        StoreFixture.applet(root, "app1")
        StoreFixture.framework(root, "1.2.0")
        // 1.10.0 and 1.2.0 order differently as numbers and as text, which
        // latestFrameworkIsTheHighestVersion relies on.
        StoreFixture.framework(root, "1.10.0")
        // These values come back in reportConfigIsRead and the private report test.
        File(root, "report-config.json").writeText("""{"reportable":true,"reportInterval":30}""")
        // licenseConfigIsTheCipherTextOfTheConfig compares against this exact text.
        File(root, "license-config.json").writeText("""{"deviceAllowed":true}""")
        server = StoreServer(root)
        // FinAppClient.init refuses every SDK key; this starts behind it, with what init sets.
        store = StoreFixture.pointAt(server.start())
    }

    @After
    fun tearDown() = server.stop()

    @Test
    fun getAppletInfoReturnsTheAppletWithItsPackage() {
        val app = StoreApiHolder.storeApi.getAppletInfo(json, "app1", 3).execute().body()!!.data!!
        assertEquals("Demo app1", app.name)
        // The package URL is a path relative to the store server.
        assertEquals("/api/v1/mop/runtime/files/applets/app1/applet.zip", app.customData!!.sourceFile!![0].url)
    }

    @Test
    fun unknownAppIdIsA404WithTheStoreErrorCode() {
        val response = StoreApiHolder.storeApi.getAppletInfo(json, "nope", 1).execute()
        assertEquals(404, response.code())
        // The store's error code comes from the error body, parsed by getResponseError.
        assertEquals("FS_APP_ID_NOT_FOUND", getResponseError(response.errorBody()!!.string())!!.errcode)
    }

    @Test
    fun requestGoesToTheServerOfItsStoreConfig() {
        val otherRoot = folder.newFolder("other")
        StoreFixture.applet(otherRoot, "appB")
        val other = StoreServer(otherRoot)
        // Only apiServer differs, and the same client reaches the other server, so routing follows
        // the config passed with each call.
        val otherStore = store.copy(apiServer = other.start())
        try {
            val app = StoreApiHolder.storeApi.getAppletInfo(gSon.toJson(otherStore), "appB", 1).execute().body()!!.data!!
            assertEquals("Demo appB", app.name)
        } finally {
            other.stop()
        }
    }

    @Test
    fun postAppletInfoVersionAnswersEncryptedForTheRequestUuid() {
        // uuid is set before generateSign runs over the request.
        val req = AppletInfoVersionReq("app1", 3, "user1").apply { uuid = "u-1"; generateSign(StoreFixture.SECRET, "MD5") }
        val info = StoreApiHolder.storeApiV2.postAppletInfoVersion(json, req).execute().body()!!.data!!
            .decryptInfo(StoreFixture.SECRET, FinStoreApp::class.java)
        // The decrypted payload echoes the request's uuid.
        assertEquals("u-1", info.uuid)
        assertEquals("app1", info.data!!.appId)
    }

    @Test
    fun grayAppletVersionPlainAndEncrypted() {
        val req = GrayAppletVersionReq("app1", emptyList(), Exp()).apply { uuid = "u-2" }
        assertEquals("1.0.0", StoreApiHolder.storeApi.getGrayAppletVersion(json, "dev", null, req).execute().body()!!.data!!.version)
        // The encrypted variant holds the same applet, and sequence 3 is checked after decrypting.
        val enc = StoreApiHolder.storeApiV2.getGrayAppletVersionEncrypted(json, "dev", null, req).execute().body()!!.data!!
        assertEquals(3, enc.decryptInfo(StoreFixture.SECRET, FinStoreApp::class.java).data!!.sequence)
    }

    @Test
    fun appletBuildInfoFindsTheAppletByCodeId() {
        val req = AppletInfoReq(store.apiServer, "app1", emptyList(), emptyList(), "trial")
        assertEquals("app1", StoreApiHolder.storeApi.getAppletBuildInfo(json, null, "qr-sign", req).execute().body()!!.data!!.appId)
    }

    @Test
    fun grayAppletVersionBatchListsOnlyKnownApplets() {
        val req = GrayAppletVersionBatchReq(listOf("app1", "nope"), emptyList())
        val list = StoreApiHolder.storeApi.getGrayAppletVersionBatch(json, req).execute().body()!!.data!!.appList!!
        // nope is unknown to the server and is left out rather than failing the batch.
        assertEquals(listOf("app1"), list.map { it.appId })
    }

    @Test
    fun licenseConfigIsTheCipherTextOfTheConfig() {
        val cipher = StoreApiHolder.storeApi.getLicenseConfig(json).execute().body()!!.data!!.configCipherText
        // The cipher text decodes with plain Base64 to the license-config.json text written in
        // setUp.
        assertEquals("""{"deviceAllowed":true}""", String(Base64.getDecoder().decode(cipher)))
    }

    @Test
    fun reportConfigIsRead() {
        val config = StoreApiHolder.storeApi.getReportConfig(json, "device-1").execute().body()!!.data!!
        assertEquals(true, config.reportable)
        assertEquals(30, config.reportInterval)
    }

    @Test
    fun privateReportIsSentGzippedAndAnswersTheReportConfig() {
        val record = PrivateReportRecord(AppInfo("host", "Host", "1", "key", "2.36.3", ""),
            DeviceInfo("dev-1", "android", "15", "brand", "model", "1x1"), emptyList(), 0, emptyMap())
        val req = PrivateReportReq(record, PrivateReportExp("dev-1"))
        // The answer is the report config from setUp, with reportInterval 30.
        val config = StoreApiHolder.storeApi.getPrivateReportConfig(json, req, "gzip").execute().body()!!.data!!
        assertEquals(30, config.reportInterval)
    }

    @Test
    fun latestFrameworkIsTheHighestVersion() {
        val info: FrameworkInfo = StoreApiHolder.storeApi.getLatestFrameworkInfo(json, "", "org1", sdkVer = "2.36.3")
            .execute().body()!!.data!!
        // Compared as version numbers, 10 beats 2 in the second place, so 1.10.0 wins, whereas as
        // text 1.2.0 would.
        assertEquals("1.10.0", info.version)
        assertTrue(info.downUrl.endsWith("framework-1.10.0.zip"))
        // The V2 form returns the same info encrypted and echoes uuid u-3.
        val v2 = StoreApiHolder.storeApiV2.getLatestFrameworkInfoV2(json, "", "org1", sdkVer = "2.36.3", uuid = "u-3")
            .execute().body()!!.data!!.decryptInfo(StoreFixture.SECRET, FrameworkInfo::class.java)
        assertEquals("u-3", v2.uuid)
    }

    @Test
    fun domainCertificateAnswersForTheOrgan() {
        val data = StoreApiHolder.storeApi.getDomainCertificate(json, DomainCrtReq("org1")).execute().body()!!.data!!
        // data is Base64 text whose decoded JSON names the requested organ.
        assertTrue(String(Base64.getDecoder().decode(data)).contains("\"organId\":\"org1\""))
    }

    @Test
    fun searchAppletsMatchesByName() {
        val found = StoreApiHolder.storeApi.searchApplets(json, "demo").execute().body()!!.data!!
        // demo matches Demo app1, so the search ignores case, and it is the only applet in the
        // fixture.
        assertEquals(1, found.total)
        assertEquals("Demo app1", found.list!![0].appName)
    }

    @Test
    fun wxQrCodeIsParsedToTheApplet() {
        // appId comes from the URL's last path segment, and path comes from its path parameter.
        val parsed = StoreApiHolder.storeApi.parseAppletInfoFromWXQrCode(json, "https://wx.example/q/app1?path=pages/a").execute().body()!!.data!!
        assertEquals("app1", parsed.appId)
        assertEquals("pages/a", parsed.path)
        // With no other parameters, query is null.
        assertNull(parsed.query)
    }
}
