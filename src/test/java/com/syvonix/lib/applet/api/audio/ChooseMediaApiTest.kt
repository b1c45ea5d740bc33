/*
 * Drives the chooseMedia API through the harness's bridge and answers its album picker with
 * hand-made results under Robolectric. Each test builds a fresh harness in setUp and finishes it
 * in tearDown. Album tests first enable the writePhotosAlbum scope and start the call. They then
 * run the main looper so the picker intent is launched, deliver a result to the activity and wait
 * for the bridge's reply. The reply's errMsg, tempFiles and the copied file contents are checked
 * last.
 */
package com.syvonix.lib.applet.api.audio

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.uniplugins_mopsdk.R
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ChooseMediaApiTest {

    private lateinit var applet: AppletApiHarness

    @Before
    fun setUp() {
        applet = AppletApiHarness()
        // Storage read and write permissions are granted for every test before any call is made.
        shadowOf(applet.application).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        applet.finish()
    }

    private fun allowAlbumScope() {
        // Enables the scope for this harness's appId; the !! throws if getBean knows no such
        // scope. A test that skips this gets the authorization dialog instead, as the last test
        // shows.
        AppletScopeManager(applet.activity, applet.appId).updateAppletScope(
            AppletScopeBean.getBean(applet.activity, "scope.writePhotosAlbum")!!.apply { enable = true })
    }

    /** Starts chooseMedia from the album as the bridge does; the picker answers [result]. */
    private fun chooseFromAlbum(params: String, resultCode: Int, result: Intent?, picker: (Intent) -> Unit = {}): JSONObject {
        // The id pairs this call with its reply in await. idle lets queued main-thread work run
        // until the picker has been started, and nextStartedActivityForResult fails the test if
        // nothing was started.
        val id = applet.bridge.nextId()
        applet.apiManager.invokeAsync(Event("chooseMedia", params, id), applet.bridge)
        applet.idle()
        val started = shadowOf(applet.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, started.intent.action)
        // The picker callback sees the intent before any result is delivered, so it can assert the
        // request's type and extras.
        picker(started.intent)
        shadowOf(applet.activity).receiveResult(started.intent, resultCode, result)
        return applet.bridge.await(id, 5000, applet)
    }

    /**
     * Writes known text into the cache directory so a copy can be compared by content.
     */
    private fun picked(name: String) = File(applet.application.cacheDir, name).apply { writeText("pixels of $name") }

    @Test
    fun anImagePickedFromTheAlbumIsCopiedToATempFile() {
        allowAlbumScope()
        val image = picked("a.png")

        val result = chooseFromAlbum("""{"count":1,"mediaType":["image"],"sourceType":["album"],"sizeType":["original"]}""",
            Activity.RESULT_OK, Intent().setData(Uri.fromFile(image))) { intent ->
            assertEquals("image/*", intent.type)
            // The default of true makes a missing extra fail too; count 1 must ask for a single
            // selection.
            assertFalse(intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true))
        }

        assertEquals("chooseMedia:ok", result.getString("errMsg"))
        assertEquals("image", result.getString("type"))
        val file = result.getJSONArray("tempFiles").getJSONObject(0)
        assertEquals("image", file.getString("fileType"))
        val temp = file.getString("tempFilePath")
        val copy = File(applet.apiManager.getAppConfig().getMiniAppTempPathWithUserId(applet.activity), temp.removePrefix("finfile://"))
        assertEquals("pixels of a.png", copy.readText())
        // size must equal the copy's length, which is 15 bytes for the text of a.png.
        assertEquals(copy.length(), file.getLong("size"))
    }

    @Test
    fun aMultipleSelectionIsCutToCount() {
        allowAlbumScope()
        val selection = Intent().apply {
            // The two picked files arrive as items of the ClipData, not through setData.
            clipData = ClipData.newRawUri("", Uri.fromFile(picked("a.png"))).apply {
                addItem(ClipData.Item(Uri.fromFile(picked("b.png"))))
            }
        }

        val result = chooseFromAlbum("""{"count":1,"sourceType":["album"],"sizeType":["original"]}""", Activity.RESULT_OK, selection)

        // Two selections with count 1 leave one entry.
        assertEquals(1, result.getJSONArray("tempFiles").length())
    }

    @Test
    fun aClosedPickerCancels() {
        allowAlbumScope()
        // A cancelled picker with no data maps to the cancel message, not to a failure.
        val result = chooseFromAlbum("""{"sourceType":["album"]}""", Activity.RESULT_CANCELED, null)
        assertEquals("chooseMedia:cancel", result.getString("errMsg"))
    }

    @Test
    fun aRefusedAlbumScopeDeniesTheCall() {
        // No scope is enabled here, so the call stops at an authorization dialog instead of a
        // picker.
        val id = applet.bridge.nextId()
        applet.apiManager.invokeAsync(Event("chooseMedia", """{"sourceType":["album"]}""", id), applet.bridge)
        applet.idle()
        // Clicking the dialog's deny view refuses the scope, which ends the call with the auth
        // deny message.
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvDeny).performClick()

        assertEquals("chooseMedia:fail auth deny", applet.bridge.await(id, 5000, applet).getString("errMsg"))
    }
}
