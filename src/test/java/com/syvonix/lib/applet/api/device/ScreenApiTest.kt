/*
 * Checks the screen calls. setScreenBrightness clamps its value, getScreenBrightness reads it
 * back, setKeepScreenOn sets the window's keep-on flag, and a call with no value fails. The
 * screenshot test installs NewestImage as the media store, turns the listener on and fires a
 * change on the external images URI. It then reads the last script the service web view evaluated
 * and expects an onUserCaptureScreen event in it.
 */
package com.syvonix.lib.applet.api.device

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.WindowManager
import android.webkit.WebView
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.service.ServiceView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenApiTest {

    private lateinit var applet: AppletApiHarness

    @Before
    fun setUp() {
        applet = AppletApiHarness()
    }

    @After
    fun tearDown() {
        applet.finish()
    }

    @Test
    fun brightnessIsClampedAndReadBackAndKeepScreenOnSetsTheFlag() {
        // 1.7 is above the top of the range, so it is read back as 1.0. The delta of 0.0001 allows
        // for float rounding.
        assertEquals("setScreenBrightness:ok", applet.call("setScreenBrightness", """{"value":1.7}""").getString("errMsg"))
        assertEquals(1.0, applet.call("getScreenBrightness").getDouble("value"), 0.0001)
        assertEquals("setKeepScreenOn:ok", applet.call("setKeepScreenOn", """{"keepScreenOn":true}""").getString("errMsg"))
        // The flag is tested with a bitwise and, because the window may carry other flags as well.
        assertTrue(applet.activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
    }

    @Test
    fun brightnessWithoutParamsFails() {
        assertEquals("setScreenBrightness:fail", applet.call("setScreenBrightness").getString("errMsg"))
    }

    @Test
    fun aNewScreenshotInTheMediaStoreIsReportedToTheApplet() {
        // The listener queries the image store, so read access is granted first.
        shadowOf(applet.application).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE)
        // Registers NewestImage under MediaStore.AUTHORITY, so queries against the media store
        // reach it.
        Robolectric.setupContentProvider(NewestImage::class.java, MediaStore.AUTHORITY)
        assertEquals("enableUserCaptureScreenListener:ok",
            applet.call("enableUserCaptureScreenListener", """{"enable":true}""").getString("errMsg"))

        // Notifies the observers of the external images URI, as the system does when an image is
        // added. idle() lets the observer query the store and post the event.
        applet.application.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
        applet.idle()

        val service: ServiceView = applet.activity.finAppletContainer.finAppletLoader.appletConfig
        // mServiceWebView is a Kotlin lazy property whose backing field carries the $delegate
        // suffix. The test reads that field by reflection and takes the web view from Lazy.value,
        // which creates the view if it was not yet made.
        val lazy = ServiceView::class.java.getDeclaredField("mServiceWebView\$delegate").apply { isAccessible = true }.get(service) as Lazy<*>
        // Falls back to an empty string when no script was evaluated. The script is then used as
        // the assertion's failure message.
        val script = shadowOf(lazy.value as WebView).lastEvaluatedJavascript ?: ""
        assertTrue(script, script.contains("subscribeHandler('onUserCaptureScreen',{}"))
    }

    /** The media store, whose newest image is a screenshot. */
    class NewestImage : ContentProvider() {
        override fun onCreate() = true
        /**
         * Answers every query with the same single row, whatever the URI, selection or sort: a
         * path under a Screenshots folder, then 0L, 100 and 100, matched to the projection columns
         * in order. MatrixCursor rejects a row whose length differs from the projection's.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?): Cursor =
            MatrixCursor(projection).apply { addRow(arrayOf("/sdcard/Pictures/Screenshots/Screenshot_01.png", 0L, 100, 100)) }
        /**
         * The other operations change nothing: getType and insert return null, and delete and
         * update report 0 rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }
}
