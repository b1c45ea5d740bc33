/*
 * Tests the chrome client of a page's HTML web view component: the file chooser, getUserMedia
 * permission requests and the geolocation prompt. Each test inserts a component that loads a
 * business-domain page, grants camera and storage permissions, and calls the client registered on
 * the shadow web view directly. File results come back through the activity result for the intent
 * the client started. Every value handed to the chooser's callback is recorded in chosen.
 */
package com.syvonix.lib.applet.page.view.webview

import android.Manifest
import android.app.Activity
import android.content.ClipData
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import android.support.v4.content.FileProvider
import android.support.v7.app.AlertDialog
import android.webkit.GeolocationPermissions
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import com.syvonix.lib.applet.pagecore.AppletPage
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class FinHTMLWebViewChromeClientTest {

    private val page = AppletPage(
        appRuntimeDomain = """{"business":{"domains":["$SITE"]}}"""
    )
    private val activity = page.harness.activity
    /**
     * One entry per callback call; a null entry means the chooser answered with nothing chosen.
     */
    private val chosen = mutableListOf<Array<Uri>?>()

    init {
        // SITE is listed in the business domains given to the page, so the component loads it.
        page.send("insertHTMLWebView", """{"src":"$SITE/form"}""")
        // The microphone test grants RECORD_AUDIO on its own; the location test grants nothing
        // extra.
        shadowOf(page.harness.application).grantPermissions(Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        page.finish()
    }

    /**
     * Both getters read the current web view and its client on every access.
     */
    private val webView get() = page.view.htmlWebLayout.webView
    private val chromeClient get() = shadowOf(webView).webChromeClient!!

    /** What the web view hands the chrome client for an <input type="file">. */
    private fun fileInput(accept: String, capture: Boolean = false) = object : WebChromeClient.FileChooserParams() {
        override fun getMode() = MODE_OPEN
        override fun getAcceptTypes() = arrayOf(accept)
        override fun isCaptureEnabled() = capture
        override fun getTitle(): CharSequence? = null
        override fun getFilenameHint(): String? = null
        override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
    }

    private fun showChooser(params: WebChromeClient.FileChooserParams): Intent {
        // onShowFileChooser must return true to keep the callback. The intent it started is read
        // after idling.
        assertTrue(chromeClient.onShowFileChooser(webView, ValueCallback { chosen.add(it) }, params))
        page.harness.idle()
        return shadowOf(activity).nextStartedActivityForResult.intent
    }

    private fun answer(intent: Intent, resultCode: Int, data: Intent?) {
        // Delivers the result to the activity as the answer to the given intent, then lets posted
        // work run.
        shadowOf(activity).receiveResult(intent, resultCode, data)
        page.harness.idle()
    }

    @Test
    fun aFileInputGetsTheFilePickedInThePicker() {
        val picker = showChooser(fileInput(".pdf"))
        assertEquals(Intent.ACTION_GET_CONTENT, picker.action)
        assertEquals("*/*", picker.type)

        val file = Uri.parse("content://docs/report.pdf")
        answer(picker, Activity.RESULT_OK, Intent().setData(file))

        assertArrayEquals(arrayOf(file), chosen.single())

        // Several files picked at once come as a clip list, beside the first one as the data.
        val files = arrayOf(file, Uri.parse("content://docs/notes.pdf"))
        // The clip holds both files and the data holds the first; the expected answer is the two
        // clip files in order, with the data not added a second time.
        val clip = ClipData.newRawUri("", files[0]).apply { addItem(ClipData.Item(files[1])) }
        answer(showChooser(fileInput(".pdf")), Activity.RESULT_OK, Intent().setData(file).apply { clipData = clip })
        assertArrayEquals(files, chosen.last())
    }

    @Test
    fun aCaptureInputForImagesGetsThePhotoTheCameraWrote() {
        // FileProvider keeps the roots of each authority for the life of the class; each test has
        // its own data folder.
        FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.let {
            (it.get(null) as MutableMap<*, *>).clear()
        }
        val camera = showChooser(fileInput("image/*", capture = true))
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        // The uri the client asked the camera to write to; the result carries no data, so the
        // client answers with this uri.
        val output = camera.getParcelableExtra<Uri>(MediaStore.EXTRA_OUTPUT)!!

        answer(camera, Activity.RESULT_OK, null)

        assertArrayEquals(arrayOf(output), chosen.single())
    }

    @Test
    fun aClosedPickerAnswersNothingChosen() {
        answer(showChooser(fileInput(".pdf")), Activity.RESULT_CANCELED, null)

        // A cancelled picker calls the callback exactly once, with null.
        assertEquals(1, chosen.size)
        assertNull(chosen.single())
    }

    /** A page's getUserMedia request, recording what the client answered. */
    private class MediaRequest(private val asked: Array<String>) : PermissionRequest() {
        /**
         * Stays null until the client calls grant.
         */
        var granted: Array<String>? = null
        var denied = false
        override fun getOrigin(): Uri = Uri.parse(SITE)
        override fun getResources() = asked
        override fun grant(resources: Array<String>) {
            granted = resources
        }
        override fun deny() {
            denied = true
        }
    }

    @Test
    fun aMicrophoneRequestIsGrantedWithTheAudioPermissionAlone() {
        shadowOf(page.harness.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Audio capture plus protected media, with only RECORD_AUDIO granted to the app.
        val request = MediaRequest(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE, PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))

        chromeClient.onPermissionRequest(request)

        // Only audio capture is granted; the protected-media resource is left out.
        assertArrayEquals(arrayOf(PermissionRequest.RESOURCE_AUDIO_CAPTURE), request.granted)
    }

    @Test
    fun aRequestForNeitherCameraNorMicrophoneIsDenied() {
        // A request for neither camera nor microphone.
        val request = MediaRequest(arrayOf(PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID))

        chromeClient.onPermissionRequest(request)

        assertTrue(request.denied)
        assertNull(request.granted)
    }

    @Test
    fun allowingTheLocationPromptGrantsTheOriginItsLocation() {
        // Holds the origin, allow and retain values the callback was given.
        var allowed: Triple<String?, Boolean, Boolean>? = null
        chromeClient.onGeolocationPermissionsShowPrompt(SITE,
            GeolocationPermissions.Callback { origin, allow, retain -> allowed = Triple(origin, allow, retain) })

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Idles after clicking the positive button, before the callback's values are read.
        page.harness.idle()

        // The positive button allows the origin and asks for the choice to be retained.
        assertEquals(Triple(SITE, true, true), allowed)
    }

    private companion object {
        /**
         * Used both as the business domain and as the origin of media requests.
         */
        const val SITE = "http://127.0.0.1:9"
    }
}
