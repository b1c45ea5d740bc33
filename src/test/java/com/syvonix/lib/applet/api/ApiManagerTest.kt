/*
 * Checks how API events are routed on both the service side (call) and the H5 side (callWeb). The
 * cases are extension APIs a host hands over through FinAppProcessClient.callback, an optional
 * plugin found under its class name, and events that no API serves.
 */
package com.syvonix.lib.applet.api

import android.app.Activity
import android.content.Context
import com.syvonix.lib.applet.client.FinAppProcessClient
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletApiHarness
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ApiManagerTest {

    private lateinit var applet: AppletApiHarness

    /** An extension API as a host registers it: it answers with the params it got. */
    private class HostEchoApi(context: Context) : BaseApi(context) {
        override fun apis() = arrayOf("hostEcho")

        override fun invoke(event: String, param: JSONObject, callback: ICallback) {
            // Puts back the v param as echo; the errMsg checked by the test is not set here.
            callback.onSuccess(JSONObject().put("echo", param.optString("v")))
        }
    }

    @After
    fun tearDown() {
        applet.finish()
        // The callback is static, so clearing it keeps the host APIs out of later tests.
        FinAppProcessClient.callback = null
    }

    @Test
    fun hostExtensionApisAreServedToTheServiceAndToH5Pages() {
        // Set before the harness is built, and both lists hold a HostEchoApi, so the service side
        // and H5 pages each find hostEcho.
        FinAppProcessClient.callback = object : FinAppProcessClient.Callback {
            override fun getRegisterExtensionApis(activity: Activity): List<IApi> = listOf(HostEchoApi(activity))
            override fun getRegisterExtensionWebApis(activity: Activity): List<IApi> = listOf(HostEchoApi(activity))
        }
        applet = AppletApiHarness()
        val result = applet.call("hostEcho", """{"v":"s"}""")
        assertEquals("s", result.getString("echo"))
        assertEquals("hostEcho:ok", result.getString("errMsg"))
        assertEquals("w", applet.callWeb("hostEcho", """{"v":"w"}""").getString("echo"))
    }

    @Test
    fun anOptionalPluginPresentUnderItsNameServesItsEvents() {
        applet = AppletApiHarness()
        val result = applet.call("openBluetoothAdapter")
        // The answer names the plugin class that served the event, so that class must be on the
        // test classpath.
        assertEquals("com.syvonix.mop.bluetooth.BluetoothPlugin", result.getString("plugin"))
        assertEquals("openBluetoothAdapter:ok", result.getString("errMsg"))
    }

    @Test
    fun anEventNoApiServesFails() {
        applet = AppletApiHarness()
        assertEquals("noSuchApi:fail", applet.call("noSuchApi").getString("errMsg"))
        // The sync call gives null, not a fail result, for an unknown event.
        assertNull(applet.callSync("noSuchApi"))
        // H5 pages get only their own smaller set.
        assertEquals("setStorage:fail", applet.callWeb("setStorage", """{"key":"k","data":"v"}""").getString("errMsg"))
    }
}
