/*
 * Checks that an applet reaches an API the host registers with FinAppClient's extension API
 * manager, by way of ExtensionApiService. Each test builds the service with Robolectric and
 * registers its binder with the shadow application, so a bindService for that component receives
 * it. Only then does it create the AppletApiHarness, whose calls are expected to travel through
 * the bound service. A registered name returns what the host API's callback gave; an unknown name
 * returns an errMsg of the form name:fail not registered. tearDown unregisters the host API, since
 * the manager is reached through FinAppClient rather than held by the test.
 */
package com.syvonix.lib.applet.remote

import android.content.ComponentName
import android.content.Intent
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletApiHarness
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ExtensionApiServiceTest {

    private val application = RuntimeEnvironment.getApplication()

    /** An API the host registers with the SDK for its applets. */
    private val hostApi = object : BaseApi(application) {
        override fun apis() = arrayOf("hostGreeting")

        override fun invoke(event: String, param: JSONObject, callback: ICallback) {
            // optString gives an empty string when name is absent, so a call without a name
            // answers "hello ".
            callback.onSuccess(JSONObject().put("greeting", "hello " + param.optString("name")))
        }
    }

    private lateinit var harness: AppletApiHarness

    @After
    fun tearDown() {
        FinAppClient.extensionApiManager.unregisterApi(hostApi)
        harness.finish()
    }

    @Test
    fun anAppletCallsTheHostsApiThroughTheService() {
        FinAppClient.extensionApiManager.registerApi(hostApi)
        // The applet's API manager binds the service its getServiceClass names.
        val intent = Intent(application, ExtensionApiService::class.java)
        val service = Robolectric.buildService(ExtensionApiService::class.java, intent).create().get()
        // This must happen before the harness is built, so that the harness's bind to this
        // component finds the service's binder.
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, ExtensionApiService::class.java), service.onBind(intent)
        )
        harness = AppletApiHarness()

        // With name ann, the host API builds "hello " + "ann", which comes back as the greeting.
        val result = harness.call("hostGreeting", """{"name":"ann"}""")

        assertEquals("hello ann", result.getString("greeting"))
    }

    @Test
    fun aNameTheHostDidNotRegisterFails() {
        val intent = Intent(application, ExtensionApiService::class.java)
        val service = Robolectric.buildService(ExtensionApiService::class.java, intent).create().get()
        shadowOf(application).setComponentNameAndServiceForBindService(
            ComponentName(application, ExtensionApiService::class.java), service.onBind(intent)
        )
        harness = AppletApiHarness()

        val result = harness.call("hostUnknown", "{}")

        // No host API claims hostUnknown, so the errMsg is the called name followed by :fail not
        // registered.
        assertEquals("hostUnknown:fail not registered", result.getString("errMsg"))
    }
}
