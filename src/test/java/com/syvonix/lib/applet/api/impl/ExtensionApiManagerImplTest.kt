/*
 * Checks the two host-side extension API managers that `FinAppClient` exposes: each maps every
 * event name a registered `IApi` lists to that `IApi`. The `HostApi` stub only supplies names, and
 * its lifecycle and invoke hooks do nothing. Both managers are shared objects, so each test uses
 * name prefixes no other test uses. Each test also unregisters what it added, so nothing is left
 * behind for later tests.
 */
package com.syvonix.lib.applet.api.impl

import android.content.Intent
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ExtensionApiManagerImplTest {

    /** A host API serving the given event names. */
    private class HostApi(private vararg val names: String?) : IApi {
        override fun apis(): Array<String?> = arrayOf(*names)
        override fun invoke(event: String, param: JSONObject, callback: ICallback) {}
        override fun onCreate() {}
        override fun onResume() {}
        override fun onPause() {}
        override fun onDestroy() {}
        override fun onNewIntent(intent: Intent) {}
        override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback) {}
    }

    @Test
    fun hostApisAreServedByEveryNameTheyListAndBlankNamesAreSkipped() {
        val manager = FinAppClient.extensionApiManager
        // The empty string and the null name check that registration skips blank entries instead
        // of storing them as keys.
        val api = HostApi("extA1", "extA2", "", null)

        manager.registerApi(api)

        val registered = manager.getRegisteredApis()
        assertSame(api, registered["extA1"])
        assertSame(api, registered["extA2"])
        // If a blank or null name were kept, it would show up here as a key.
        assertTrue(registered.keys.none { it.isNullOrBlank() })
        manager.unregisterApi(api)
        // This reads the map fetched before unregistering, so the test expects `getRegisteredApis`
        // to return a view that follows later changes.
        assertNull(registered["extA1"])
    }

    @Test
    fun aLaterRegistrationOfANameReplacesTheEarlierOne() {
        val manager = FinAppClient.extensionWebApiManager
        val first = HostApi("extW1")
        val second = HostApi("extW1", "extW2")

        // Both APIs list "extW1" and are registered in list order, so `second` should win the
        // shared name.
        manager.registerApis(listOf(first, second))
        assertSame(second, manager.getRegisteredApis()["extW1"])
        manager.unregisterApis(listOf(second))

        // Unregistering `second` removes both of its names, and `first` does not come back for
        // "extW1", so no "extW" key remains.
        assertEquals(emptyList<String>(), manager.getRegisteredApis().keys.filter { it.startsWith("extW") })
    }
}
