package com.syvonix.lib.applet.packages

import android.app.Activity
import android.webkit.WebView
import com.syvonix.lib.applet.StoreFixture
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.offline_package.AbsOfflinePackageFactory
import com.syvonix.lib.applet.pagecore.ScriptRecordingWebView
import com.syvonix.lib.applet.rest.model.Package
import com.syvonix.lib.applet.service.ServiceView
import com.syvonix.lib.applet.utils.FinAppFileUtil
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File
import java.util.concurrent.CountDownLatch

/**
 * The sub-packages of a local applet started in FinAppHomeActivity: the main package __APP__
 * (the first page), sub1 and sub2, with the archives of __APP__ and sub1 at hand and none of sub2;
 * and a package the applet lacks, which comes from the offline package factory the host names in
 * its FinAppConfig.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ScriptRecordingWebView::class])
class AppletPackageManagerTest {

    private lateinit var applet: AppletApiHarness

    /** The host's factory: builds the package's archive, or has none for "missing". */
    class HostPackages : AbsOfflinePackageFactory() {
        override fun getPackageFile(activity: Activity, appInfo: FinAppInfo, pack: Package, finCallback: FinCallback<File>) {
            if (pack.name == "missing") {
                finCallback.onError(-9, "no package")
                return
            }
            finCallback.onSuccess(StoreFixture.zip(File(activity.cacheDir, "host-${pack.name}.zip"), mapOf(
                "${pack.name}.js" to "", "__subPackageConfig.json" to "{}", "${pack.name}/index.html" to "<html/>")))
        }
    }

    @After
    fun tearDown() {
        applet.finish()
    }

    /** Starts the applet with the given preload rules and opens the page at path. */
    private fun openPage(path: String, preloadRule: String = "{}") {
        applet = AppletApiHarness(appConfigJson = """{"pages":["$PAGE","sub1/index"],"preloadRule":$preloadRule}""")
        // The harness starts the applet without packages; the host's startLocalApplet would have
        // passed them, with the applet's version and md5.
        val info = FinAppDataSource.getFinAppInfo().apply {
            appVersion = "1.0.0"
            md5 = "md5"
            packages = listOf(pack("__APP__", PAGE), pack("sub1", "sub1/index"), pack("sub2", "sub2/index"))
        }
        for (name in listOf("__APP__", "sub1")) {
            StoreFixture.zip(File(FinAppFileUtil.getAppInfoDir(applet.activity, info), "$name.zip"),
                mapOf("$name.js" to "Page({})", "__subPackageConfig.json" to """{"links":["$name.js"]}"""))
        }
        // As in AppletPage: the service's start step loads the app config, the appLaunch route opens the page.
        applet.apiManager.getAppConfig().initConfig(applet.activity, applet.appId)
        applet.activity.finAppletContainer.onPageEvent(null, "appLaunch", """{"url":"$path"}""")
        applet.idle()
    }

    private fun pack(name: String, page: String) = Package(null, null, "$name.zip", false, name, listOf(page), name)

    private fun serviceScripts(): List<String> {
        val service: ServiceView = applet.activity.finAppletContainer.finAppletLoader.appletConfig
        val lazy = ServiceView::class.java.getDeclaredField("mServiceWebView\$delegate").apply { isAccessible = true }.get(service) as Lazy<*>
        return ScriptRecordingWebView.of(lazy.value as WebView).scripts.toList()
    }

    /** The msg of each onPreloadSubpackages event the service was sent. */
    private fun preloadMessages(): List<String> = serviceScripts()
        .filter { it.contains("'onPreloadSubpackages',") }
        .map { JSONObject(it.substringAfter("'onPreloadSubpackages',").substringBeforeLast(",")).getString("msg") }

    /** Loads the packages of an independent package's page; the list, or the error's code and text. */
    private fun load(name: String): Any? {
        // FinAppClient.init refuses every SDK key; the harness starts the applet behind that check.
        applet = AppletApiHarness { setOfflinePackageFactory(HostPackages::class.java) }
        val pack = Package(null, null, null, true, name, listOf("$name/index"), name)
        // What a host starting a sub-packaged local applet gives: its packages, version and md5.
        applet.activity.mFinAppInfo.apply {
            packages = listOf(pack)
            appVersion = "1.0.0"
            md5 = "md5"
        }
        val latch = CountDownLatch(1)
        var answer: Any? = null
        FinAppDataSource.packageManager.getPackagesForPage("$name/index", object : FinCallback<List<Package>> {
            override fun onSuccess(result: List<Package>) {
                answer = result
                latch.countDown()
            }

            override fun onError(code: Int, error: String?) {
                answer = "$code $error"
                latch.countDown()
            }
        })
        StoreFixture.awaitOnMainLooper(latch)
        return answer
    }

    @Test
    fun aSubPackagePageHasTheMainAndItsPackageUnzippedAndLoadedIntoTheService() {
        openPage("sub1/index")
        val page = applet.activity.finAppletContainer.getPageManager()!!.getCurrentPage()!!.currentPageCore

        // The page's web view reports it is ready through its bridge; the packages load in the background.
        page.pageWebView.pageWebViewBridge.publish("custom_event_viewReady", "{}", "[]")
        val end = System.currentTimeMillis() + 5000
        while (serviceScripts().none { it.contains("injectHtml") } && System.currentTimeMillis() < end) {
            applet.idle()
            Thread.sleep(10)
        }

        val script = serviceScripts().single { it.contains("injectHtml") }
        assertTrue(script, script.contains("/__APP__.js\\\"") && script.contains("/sub1.js\\\""))
        val source = applet.apiManager.getAppConfig().getMiniAppSourcePath(applet.activity)
        assertTrue(File(source, "sub1_subPackageConfig.json").isFile)
        assertTrue(File(source, "__APP___subPackageConfig.json").isFile)
    }

    @Test
    fun thePagesPreloadRuleFetchesItsPackagesAndReportsEach() {
        openPage(PAGE, """{"$PAGE":{"network":"all","packages":["sub1","sub2"]}}""")

        assertEquals(listOf("sub1, sub2", "sub1 success; sub2 fail"), preloadMessages())
        val source = applet.apiManager.getAppConfig().getMiniAppSourcePath(applet.activity)
        assertTrue(File(source, "sub1.js").isFile)
    }

    @Test
    fun aPreloadRuleWithoutNetworkWaitsForWifi() {
        openPage(PAGE, """{"$PAGE":{"packages":["sub1"]}}""")

        assertEquals(listOf("sub1", "fail: network type does not match, '4g' !== 'wifi'"), preloadMessages())
    }

    @Test
    fun aPackageTheLocalAppletLacksComesFromTheHostFactory() {
        assertEquals(listOf("sub"), (load("sub") as List<*>).map { (it as Package).name })
        val source = applet.apiManager.getAppConfig().getMiniAppSourcePath(applet.activity)
        assertTrue(File(source, "sub_subPackageConfig.json").isFile)
        assertTrue(File(source, "sub/index.html").isFile)
    }

    @Test
    fun theFactorysFailureFailsThePage() {
        assertEquals("-3 no package", load("missing"))
    }

    companion object {
        const val PAGE = "pages/index/index"
    }
}
