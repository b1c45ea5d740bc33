package com.syvonix.lib.applet.api.finstore

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.Base64
import com.syvonix.lib.applet.main.AppletApiHarness
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.ByteArrayOutputStream
import java.io.File

@RunWith(RobolectricTestRunner::class)
class Base64ToTempFileApiTest {

    private lateinit var applet: AppletApiHarness

    @Before
    fun setUp() {
        applet = AppletApiHarness()
    }

    @After
    fun tearDown() {
        applet.finish()
    }

    /**
     * Builds a blank ARGB PNG of the given size and returns it as single-line Base64. NO_WRAP
     * keeps line breaks out of the JSON string.
     */
    private fun pngBase64(width: Int, height: Int): String {
        val out = ByteArrayOutputStream()
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out)
        return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP)
    }

    @Test
    fun imageIsCroppedIntoTheAppletTempFolder() {
        // Only x and height are given. From a 40×20 image, x 10 leaves a width of 40 − 10 = 30,
        // and height 5 is taken as given, so the result is 30×5.
        val result = applet.call("base64ToTempFilePath", """{"base64Data":"${pngBase64(40, 20)}","x":10,"height":5}""")
        assertEquals("base64ToTempFilePath:ok", result.getString("errMsg"))
        val name = result.getString("tempFilePath").removePrefix("finfile://")
        val file = File(applet.apiManager.getAppConfig().getMiniAppTempPath(applet.activity), name)
        assertTrue(file.isFile)
        val bitmap = BitmapFactory.decodeFile(file.path)
        assertEquals(30, bitmap.width)
        assertEquals(5, bitmap.height)
    }

    @Test
    fun otherFileTypesAndCropsOutsideTheImageFail() {
        assertEquals("base64ToTempFilePath:fail - fileType must be jpg or png",
            applet.call("base64ToTempFilePath", """{"base64Data":"${pngBase64(4, 4)}","fileType":"gif"}""").getString("errMsg"))
        // x 2 plus width 8 reaches 10, past the image's width of 4, so the crop fails. Only the
        // prefix is checked.
        assertTrue(applet.call("base64ToTempFilePath", """{"base64Data":"${pngBase64(4, 4)}","x":2,"width":8}""")
            .getString("errMsg").startsWith("base64ToTempFilePath:fail - "))
        // The input contains characters outside the Base64 alphabet, so decoding fails before any
        // crop.
        assertTrue(applet.call("base64ToTempFilePath", """{"base64Data":"not base64!"}""").getString("errMsg").startsWith("base64ToTempFilePath:fail"))
    }
}
