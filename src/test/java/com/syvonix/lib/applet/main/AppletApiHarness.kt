package com.syvonix.lib.applet.main

import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.syvonix.lib.applet.api.ApiManager
import com.syvonix.lib.applet.api.WebApiManager
import com.syvonix.lib.applet.client.FinAppConfig
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppManager
import com.syvonix.lib.applet.client.FinStoreConfig
import com.syvonix.lib.applet.interfaces.IBridge
import com.syvonix.lib.applet.ipc.FinAppAIDLService
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.utils.Md5Util
import net.lingala.zip4j.ZipFile
import net.lingala.zip4j.model.ZipParameters
import net.lingala.zip4j.model.enums.EncryptionMethod
import org.json.JSONObject
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

/**
 * Starts a local applet (an applet zip with the given app-config.json, written by the test) in
 * FinAppHomeActivity and hands the API manager that the activity's loader builds to the test.
 * configure sets up the host's FinAppConfig; appRuntimeDomain is the store's
 * customData.appRuntimeDomain JSON the domain checks read.
 * A JS call goes to that manager as the service web view's bridge hands it on: an Event with the
 * name, the JSON params and a callback id; the JSON sent back to the bridge is the result.
 */
class AppletApiHarness(
    val appId: String = "applet-api-test",
    appRuntimeDomain: String? = null,
    appConfigJson: String = "{}",
    configure: FinAppConfig.Builder.() -> Unit = {}
) {

    val application: Application = RuntimeEnvironment.getApplication()
    val controller: ActivityController<out FinAppHomeActivity>
    val activity: FinAppHomeActivity
    val apiManager: ApiManager
    val webApiManager: WebApiManager
    val bridge = RecordingBridge()

    init {
        // The licence check stays in force (FinAppClient.init always refuses a key), so the launch
        // starts behind it: with the FinAppManager that init would have built, whose
        // startLocalApplet puts together the activity's launch intent.
        val finAppConfig = FinAppConfig.Builder()
            .setFinStoreConfigs(listOf(FinStoreConfig("", "", "http://127.0.0.1", "", "", "", "MD5")))
            .apply(configure)
            .build()
        val appInfo = FinAppInfo().apply {
            appId = this@AppletApiHarness.appId
            appType = "release"
            appTitle = "Applet API test"
            frameworkVersion = "1.0.0"
            appPath = writeAppletZip(appConfigJson)
            if (appRuntimeDomain != null) {
                info = mapOf("finStoreApp" to """{"appId":"$appId","customData":{"appRuntimeDomain":$appRuntimeDomain}}""")
            }
        }
        FinAppManager(application, finAppConfig)
            .startLocalApplet(application, appInfo, null, null, "", false, null, null, null)
        val intent = shadowOf(application).nextStartedActivity
        // Robolectric runs one process: the activity binds the host's AIDL service in it.
        val action = "${application.packageName}.action.APP_AIDL_SERVER"
        val service = Robolectric.buildService(FinAppAIDLService::class.java).create().get()
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(
            Intent(action).setPackage(application.packageName),
            ComponentName(application, FinAppAIDLService::class.java), service.onBind(null))

        @Suppress("UNCHECKED_CAST")
        val slot = Class.forName(intent.component!!.className) as Class<FinAppHomeActivity>
        controller = Robolectric.buildActivity(slot, intent).setup()
        idle()
        activity = controller.get()
        // The loader keeps its API managers private; the test reads the ones it built.
        val loader = activity.finAppletContainer.finAppletLoader
        fun managerField(name: String) = loader.javaClass.getDeclaredField(name).apply { isAccessible = true }.get(loader)
        apiManager = managerField("apisManager") as ApiManager
        webApiManager = managerField("webApisManager") as WebApiManager
        // The loader unzips the applet in the background.
        val config = File(apiManager.getAppConfig().getMiniAppSourcePath(activity), "app-config.json")
        val end = System.currentTimeMillis() + 5000
        while (!config.isFile && System.currentTimeMillis() < end) {
            idle()
            Thread.sleep(10)
        }
        assertTrue("applet not unzipped", config.isFile)
        idle()
    }

    /** The applet zip, locked with the password the loader unzips it with. */
    private fun writeAppletZip(appConfigJson: String): String {
        val zip = File(application.cacheDir, "$appId.zip").apply { delete() }
        val options = ZipParameters().apply {
            isEncryptFiles = true
            encryptionMethod = EncryptionMethod.ZIP_STANDARD
            fileNameInZip = "app-config.json"
        }
        ZipFile(zip, Md5Util.md5OfString("miniprogram$appId").toCharArray())
            .addStream(appConfigJson.byteInputStream(), options)
        return zip.absolutePath
    }

    fun idle() {
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs an asynchronous API call and waits (main looper idled) for its callback's JSON. */
    fun call(event: String, params: String = "{}", timeoutMs: Long = 5000): JSONObject {
        val id = bridge.nextId()
        apiManager.invokeAsync(Event(event, params, id), bridge)
        return bridge.await(id, timeoutMs, this)
    }

    /** Runs an H5 web-view API call the same way; its answer comes back as a web callback. */
    fun callWeb(event: String, params: String = "{}", timeoutMs: Long = 5000): JSONObject {
        val id = bridge.nextId()
        webApiManager.invokeAsync(Event(event, params, id), bridge)
        return bridge.await(id, timeoutMs, this)
    }

    /** Runs a synchronous API call; null when no synchronous API serves the name. */
    fun callSync(event: String, params: String = "{}"): JSONObject? =
        apiManager.invokeSync(Event(event, params, null))?.let { JSONObject(it) }

    fun finish() {
        controller.pause().stop().destroy()
        idle()
    }

    /** The bridge side that receives results, keyed by callback id. */
    class RecordingBridge : IBridge {
        private val ids = AtomicInteger()
        private val results = ConcurrentHashMap<String, String>()
        private val latches = ConcurrentHashMap<String, CountDownLatch>()

        fun nextId(): String = ids.incrementAndGet().toString().also { latches[it] = CountDownLatch(1) }

        fun await(id: String, timeoutMs: Long, harness: AppletApiHarness): JSONObject {
            val latch = latches.getValue(id)
            val end = System.currentTimeMillis() + timeoutMs
            while (latch.count > 0 && System.currentTimeMillis() < end) {
                harness.idle()
                latch.await(10, TimeUnit.MILLISECONDS)
            }
            val result = results[id]
            assertNotNull("no callback for call $id", result)
            return JSONObject(result!!)
        }

        override fun callback(callbackId: String?, result: String?) {
            results[callbackId!!] = result!!
            latches[callbackId]?.countDown()
        }

        override fun publish(event: String?, params: String?, viewIds: String?) {}

        override fun invoke(event: String?, params: String?, callbackId: String?) {}

        override fun invoke(event: String?, params: String?): String? = null

        override fun webPublish(event: String?, params: String?, viewIds: String?) {}

        override fun webInvoke(event: String?, params: String?, callbackId: String?) {}

        override fun webCallback(callbackId: String?, result: String?) = callback(callbackId, result)
    }
}
