/*
 * Runs the applet management APIs against a StoreServer started on the fixture folder. Each test
 * builds a harness and repoints its applet at that server. The tests then check the list and
 * version answers, the case without a user id, and a stopped server.
 */
package com.syvonix.lib.applet.api.apm

import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.stubs.store.StoreServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The applets and versions a user manages, asked of the store the running applet came from. */
@RunWith(RobolectricTestRunner::class)
class ManageAppletApiTest {

    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var server: StoreServer
    private lateinit var apiServer: String
    private var applet: AppletApiHarness? = null

    @Before
    fun setUp() {
        // The fixture applet must be on disk before the server starts; its version 2.0.0 is what
        // the versions call returns.
        StoreFixture.applet(folder.root, "app1", version = "2.0.0")
        server = StoreServer(folder.root)
        apiServer = server.start()
    }

    @After
    fun tearDown() {
        // Null when a test fails before start, hence the safe call.
        applet?.finish()
        server.stop()
    }

    /** The harness's applet is a local one; this runs it as an applet of the store server's store. */
    private fun start(userId: String?): AppletApiHarness =
        AppletApiHarness { userId?.let { setUserId(it) } }.also {
            // Set after the harness is built; it replaces the store config with one that uses the
            // fixture key's secret and the running server's address.
            FinAppDataSource.getFinAppInfo().finStoreConfig =
                FinStoreConfig("key", StoreFixture.SECRET, apiServer, "", "", "", "MD5")
            applet = it
        }

    @Test
    fun theUsersAppletsAndAnAppletsVersionsComeFromTheStore() {
        val harness = start("user1")

        val list = harness.call("manageAppletGetList")
        assertEquals("manageAppletGetList:ok", list.getString("errMsg"))
        // The list sits under data.data, and its first entry is app1.
        assertEquals("app1", list.getJSONObject("data").getJSONArray("data").getJSONObject(0).getString("appId"))

        val versions = harness.call("manageAppletGetVersions", """{"appId":"app1"}""")
        assertEquals("manageAppletGetVersions:ok", versions.getString("errMsg"))
        assertEquals("2.0.0", versions.getJSONObject("data").getJSONArray("data").getJSONObject(0).getString("version"))
    }

    @Test
    fun withoutAUserIdNothingIsAsked() {
        val harness = start(null)

        assertEquals("manageAppletGetList:fail", harness.call("manageAppletGetList").getString("errMsg"))
        assertEquals("manageAppletGetVersions:fail",
            harness.call("manageAppletGetVersions", """{"appId":"app1"}""").getString("errMsg"))
    }

    @Test
    fun anUnreachableStoreFails() {
        val harness = start("user1")
        // Stopped after the harness is built, so the request has no server to reach; tearDown
        // stops it again.
        server.stop()

        assertEquals("manageAppletGetList:fail", harness.call("manageAppletGetList").getString("errMsg"))
    }
}
