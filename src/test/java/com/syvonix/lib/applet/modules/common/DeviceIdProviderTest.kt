/*
 * Checks that a device id is 36 upper-case characters and that a second provider on the same
 * application hands back the same id instead of making a new one.
 */
package com.syvonix.lib.applet.modules.common

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceIdProviderTest {

    @Test
    fun deviceIdIsMadeOnceAndKept() {
        val application = RuntimeEnvironment.getApplication()
        val id = DeviceIdProvider(application).getOrCreateDeviceId()
        assertEquals(36, id.length)
        assertEquals(id.uppercase(), id)
        assertEquals(id, DeviceIdProvider(application).getOrCreateDeviceId())
    }
}
