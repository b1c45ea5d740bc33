package com.syvonix.lib.applet.api.audio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Environment
import android.view.ViewGroup
import com.syvonix.lib.applet.externallib.bottomsheet.BottomSheet
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ImageApiTest {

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
    fun previewOpensTheViewerOnTheCurrentImage() {
        val result = applet.call("previewImage", """{"urls":["finfile://a.png","finfile://usr/b.png"],"current":"finfile://usr/b.png"}""")
        assertEquals("previewImage:ok", result.getString("errMsg"))
        // previewImage answers ok and launches the viewer activity without waiting for a result.
        val intent = shadowOf(applet.activity).nextStartedActivity
        assertEquals(MediaViewerActivity::class.java.name, intent.component!!.className)
        // current names the second url, so the viewer opens at index 1.
        assertEquals(1, intent.getIntExtra(MediaViewerActivity.EXTRA_INDEX, -1))
        // The extras need the class loader that knows MediaViewerData before the parcelled list
        // can be read back.
        intent.setExtrasClassLoader(MediaViewerData::class.java.classLoader)
        val data = intent.getParcelableArrayListExtra<MediaViewerData>(MediaViewerActivity.EXTRA_MEDIA_DATA)!!
        val config = applet.apiManager.getAppConfig()
        assertEquals(config.getMiniAppTempPath(applet.activity) + "a.png", data[0].url)
        assertEquals(config.getMiniAppUserDataPath(applet.activity) + "b.png", data[1].url)
    }

    @Test
    fun previewWithoutUrlsFails() {
        // An empty urls array leaves nothing to show and fails.
        assertEquals("previewImage:fail", applet.call("previewImage", """{"urls":[]}""").getString("errMsg"))
    }

    private fun tempFile(path: String) =
        File(applet.apiManager.getAppConfig().getMiniAppTempPath(applet.activity), path.removePrefix("finfile://"))

    private fun png(file: File, width: Int, height: Int) = file.apply {
        // Parent directories are created first because the target folders may not exist yet.
        parentFile!!.mkdirs()
        // Writes a blank ARGB bitmap of the given size as PNG; only the dimensions matter to the
        // tests.
        outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    @Test
    fun anImageChosenFromTheAlbumIsCopiedToATempFile() {
        shadowOf(applet.application).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val photo = png(File(applet.application.cacheDir, "a.png"), 8, 8)
        val id = applet.bridge.nextId()
        applet.apiManager.invokeAsync(Event("chooseImage", """{"count":1,"sourceType":["album"]}""", id), applet.bridge)
        applet.idle()
        // A bottom sheet of choices appears first even with sourceType album. The next line clicks
        // the first entry of its content layout, which leads to the image picker checked below.
        val sheet = ShadowDialog.getLatestDialog() as BottomSheet
        (sheet.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup).getChildAt(0).performClick()
        val picker = shadowOf(applet.activity).nextStartedActivityForResult
        assertEquals("image/*", picker.intent.type)
        // The picker answers with the cache file, which the module copies into the temp directory.
        shadowOf(applet.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(photo)))

        val result = applet.bridge.await(id, 5000, applet)
        assertEquals("chooseImage:ok", result.getString("errMsg"))
        val copy = tempFile(result.getJSONArray("tempFilePaths").getString(0))
        // The copy must be byte-identical to the source, and the reported size must equal its
        // length.
        assertArrayEquals(photo.readBytes(), copy.readBytes())
        assertEquals(copy.length(), result.getJSONArray("tempFiles").getJSONObject(0).getLong("size"))
    }

    @Test
    fun aPngIsCompressedToHalfItsSides() {
        png(File(applet.apiManager.getAppConfig().getMiniAppUserDataPath(applet.activity), "b.png"), 40, 20)

        val result = applet.call("compressImage", """{"src":"finfile://usr/b.png"}""")

        assertEquals("compressImage:ok", result.getString("errMsg"))
        val bitmap = BitmapFactory.decodeFile(tempFile(result.getString("tempFilePath")).path)
        // With no parameter besides src each side is halved, so 40 by 20 becomes 20 by 10.
        assertEquals(20, bitmap.width)
        assertEquals(10, bitmap.height)
    }

    @Test
    fun aJpegWithoutAQualityIsCompressedAtTheDefault80() {
        val jpeg = File(applet.apiManager.getAppConfig().getMiniAppUserDataPath(applet.activity), "c.jpg")
        // The source is written at quality 100, so it is not itself an 80-quality file.
        jpeg.outputStream().use { Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, it) }
        fun compressed(params: String) = tempFile(applet.call("compressImage", params).getString("tempFilePath")).readBytes()

        // Identical bytes for an explicit quality of 80 and for no quality show that 80 is the
        // default.
        assertArrayEquals(compressed("""{"src":"finfile://usr/c.jpg","quality":80}"""), compressed("""{"src":"finfile://usr/c.jpg"}"""))
    }

    @Test
    fun compressingAFileOutsideThePackageFails() {
        // A relative path that climbs out of the applet's directories is rejected.
        assertEquals("compressImage:fail", applet.call("compressImage", """{"src":"../../x.png"}""").getString("errMsg"))
    }

    @Test
    fun savingPutsACopyInTheCameraFolder() {
        AppletScopeManager(applet.activity, applet.appId).updateAppletScope(
            AppletScopeBean.getBean(applet.activity, "scope.writePhotosAlbum")!!.apply { enable = true })
        shadowOf(applet.application).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val image = png(tempFile("c.png"), 4, 4)

        assertEquals("saveImageToPhotosAlbum:ok",
            applet.call("saveImageToPhotosAlbum", """{"filePath":"finfile://c.png"}""").getString("errMsg"))
        // single() also checks that exactly one path was handed to the media scanner.
        val saved = File(ShadowMediaScannerConnection.getSavedPaths().single())
        // The saved copy lands in DCIM/Camera on public external storage, with the same bytes as
        // the source.
        assertEquals(File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), saved.parentFile)
        assertArrayEquals(image.readBytes(), saved.readBytes())
    }
}
