/*
 * Feeds fake accelerometer and magnetometer events to the compass API and checks the heading the
 * applet receives. The heading is read back from the last script run in the service web view. The
 * compass must be started and enabled before the events are sent. The main looper is then idled so
 * the onCompassChange script runs before it is inspected.
 */
package com.syvonix.lib.applet.api.device

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorManager
import android.webkit.WebView
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.service.ServiceView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor

@RunWith(RobolectricTestRunner::class)
class CompassApiTest {

    private lateinit var applet: AppletApiHarness
    /**
     * A getter, so the shadow is fetched after setUp has created the harness; applet is not yet
     * initialized when the properties are.
     */
    private val sensors get() = shadowOf(applet.activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager)
    /**
     * Created along with the test instance, then added to the sensor manager by each test that
     * needs it.
     */
    private val accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER)
    private val magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD)

    @Before
    fun setUp() {
        applet = AppletApiHarness()
    }

    @After
    fun tearDown() {
        applet.finish()
    }

    /** The last script run in the service web view, where the applet's events go. */
    private fun lastServiceScript(): String {
        val service: ServiceView = applet.activity.finAppletContainer.finAppletLoader.appletConfig
        // Reads the backing field of a Kotlin lazy property by reflection; taking its value
        // creates the web view if it was never used.
        val lazy = ServiceView::class.java.getDeclaredField("mServiceWebView\$delegate").apply { isAccessible = true }.get(service) as Lazy<*>
        // Returns an empty string when no script has been evaluated, which fails the contains
        // check below.
        return shadowOf(lazy.value as WebView).lastEvaluatedJavascript ?: ""
    }

    @Test
    fun theHeadingOfTheSensorsReachesTheApplet() {
        sensors.addSensor(accelerometer)
        sensors.addSensor(magnetometer)
        assertEquals("startCompass:ok", applet.call("startCompass").getString("errMsg"))
        assertEquals("enableCompass:ok", applet.call("enableCompass", """{"enable":true}""").getString("errMsg"))

        // The device lies flat with its top to the west: gravity along z, north to its right.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, floatArrayOf(0f, 0f, 9.81f)).build())
        // The field's z part, -40, lies along gravity and drops out of the heading. Only x, 22,
        // remains and points right, which gives 270 degrees within the 0.5 tolerance.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetometer, floatArrayOf(22f, 0f, -40f)).build())
        applet.idle()

        val script = lastServiceScript()
        assertTrue(script, script.contains("subscribeHandler('onCompassChange',"))
        // Takes the text between the event name and the last comma as the JSON payload.
        val change = JSONObject(script.substringAfter("'onCompassChange',").substringBeforeLast(","))
        assertEquals(270.0, change.getDouble("direction"), 0.5)
        assertEquals("stopCompass:ok", applet.call("stopCompass").getString("errMsg"))
    }

    @Test
    fun withoutAMagnetometerStartCompassFails() {
        sensors.addSensor(accelerometer)

        // Only the accelerometer is present, so the start fails.
        assertEquals("startCompass:fail", applet.call("startCompass").getString("errMsg"))
    }
}
