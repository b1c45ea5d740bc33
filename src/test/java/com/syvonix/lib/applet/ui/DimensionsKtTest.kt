/*
 * Checks dip and px2dip at xhdpi, where the density is 2: 15 dip gives 30 px, and 30 px gives back
 * 15 dip.
 */
package com.syvonix.lib.applet.ui

import org.robolectric.RuntimeEnvironment
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
class DimensionsKtTest {

    @Test
    @Config(qualifiers = "xhdpi")
    fun dipScalesByTheScreenDensityAndPxGoesBack() {
        val context = RuntimeEnvironment.getApplication()
        assertEquals(30, context.dip(15))
        assertEquals(15f, context.px2dip(30), 0f)
    }
}
