/*
 * Tests chooseVideo, previewVideo and saveVideoToPhotosAlbum against files the tests write into
 * the applet's temp directory. setUp enables the writePhotosAlbum scope and grants storage
 * permissions for every test. The media metadata the module reads comes from
 * ShadowMediaMetadataRetriever, keyed by file path, so the path chosen decides whether the clip or
 * its copy is described. Saved files are found through the paths handed to the media scanner.
 */
package com.syvonix.lib.applet.api.audio

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Environment
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerActivity
import com.syvonix.lib.applet.modules.mediaviewer.MediaViewerData
import com.syvonix.lib.applet.utils.Md5Utils
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaScannerConnection
import java.io.File

@RunWith(RobolectricTestRunner::class)
class VideoModuleTest {

    private lateinit var applet: AppletApiHarness
    /**
     * The temp directory path as a string; the tests append file names to it directly.
     */
    private lateinit var temp: String

    @Before
    fun setUp() {
        applet = AppletApiHarness()
        temp = applet.apiManager.getAppConfig().getMiniAppTempPath(applet.activity)
        AppletScopeManager(applet.activity, applet.appId).updateAppletScope(
            AppletScopeBean.getBean(applet.activity, "scope.writePhotosAlbum")!!.apply { enable = true })
        shadowOf(applet.application).grantPermissions(
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
    }

    @After
    fun tearDown() {
        applet.finish()
    }

    @Test
    fun aVideoChosenFromTheAlbumComesBackWithItsCoverAndSize() {
        // The file holds six bytes of text, so the size checked below must be 6.
        val video = File(applet.application.cacheDir, "clip.mp4").apply { writeText("frames") }
        // The media framework's answer for the copy the module makes: one frame and the duration.
        val copy = "${temp}tmp_${Md5Utils.md5("chooseVideo_${video.path}")}.mp4"
        // A frame at time -1 and a duration of 3000 are registered for the copy's path, so they
        // show up in the result only if the module reads the copy.
        ShadowMediaMetadataRetriever.addFrame(copy, -1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
        ShadowMediaMetadataRetriever.addMetadata(copy, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")

        val id = applet.bridge.nextId()
        applet.apiManager.invokeAsync(Event("chooseVideo", """{"sourceType":["album"]}""", id), applet.bridge)
        applet.idle()
        val picker = shadowOf(applet.activity).nextStartedActivityForResult
        assertEquals("video/*", picker.intent.type)
        shadowOf(applet.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        val result = applet.bridge.await(id, 5000, applet)

        assertEquals("chooseVideo:ok", result.getString("errMsg"))
        assertEquals("finfile://${File(copy).name}", result.getString("tempFilePath"))
        assertEquals("frames", File(copy).readText())
        // duration, width and height come from the registered metadata and the 64 by 48 frame, and
        // size is the 6 bytes of frames.
        assertEquals(3000, result.getInt("duration"))
        assertEquals(6, result.getLong("size"))
        assertEquals(64, result.getInt("width"))
        assertEquals(48, result.getInt("height"))
        // A cover image file is written into the temp directory as well.
        assertTrue(File(temp, result.getString("coverImagePath").removePrefix("finfile://")).isFile)
    }

    @Test
    fun aVideoThatCannotBeCompressedComesBackAsItsSource() {
        val video = File(applet.application.cacheDir, "clip.mp4").apply { writeText("frames") }
        // The copy an earlier choice of the same video left behind.
        val copy = File("${temp}tmp_${Md5Utils.md5("chooseVideo_${video.path}")}.mp4").apply { parentFile!!.mkdirs(); writeText("old") }
        // This time the metadata is registered on the source path rather than on the copy.
        ShadowMediaMetadataRetriever.addFrame(video.path, -1, Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888))
        ShadowMediaMetadataRetriever.addMetadata(video.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")

        val id = applet.bridge.nextId()
        // compressed true sends the clip to the compressor.
        applet.apiManager.invokeAsync(Event("chooseVideo", """{"sourceType":["album"],"compressed":true}""", id), applet.bridge)
        applet.idle()
        val picker = shadowOf(applet.activity).nextStartedActivityForResult
        shadowOf(applet.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(video)))
        val result = applet.bridge.await(id, 5000, applet)

        // The clip holds no video track, so the compressor fails and leaves no output.
        assertEquals("file:${video.path}", result.getString("tempFilePath"))
        // The returned path is the source with a file: prefix and the stale copy is gone, so
        // neither the old copy nor a new one is returned.
        assertFalse(copy.exists())
    }

    @Test
    fun chooseVideoWithoutASourceFails() {
        // An empty sourceType fails, and no picker is started.
        assertEquals("chooseVideo:fail", applet.call("chooseVideo", """{"sourceType":[]}""").getString("errMsg"))
    }

    @Test
    fun previewOpensTheViewerOnTheVideo() {
        File(temp, "v.mp4").writeText("frames")

        assertEquals("previewVideo:ok", applet.call("previewVideo", """{"url":"finfile://v.mp4"}""").getString("errMsg"))
        val intent = shadowOf(applet.activity).nextStartedActivity
        assertEquals(MediaViewerActivity::class.java.name, intent.component!!.className)
        intent.setExtrasClassLoader(MediaViewerData::class.java.classLoader)
        val data = intent.getParcelableArrayListExtra<MediaViewerData>(MediaViewerActivity.EXTRA_MEDIA_DATA)!!.single()
        // The viewer gets exactly one item, typed as video, with the resolved path.
        assertEquals(MediaViewerData.MEDIA_TYPE_VIDEO, data.type)
        assertEquals("${temp}v.mp4", data.url)
    }

    @Test
    fun previewOfAMissingFileFails() {
        assertEquals("previewVideo:fail url not exist", applet.call("previewVideo", """{"url":"finfile://none.mp4"}""").getString("errMsg"))
    }

    @Test
    fun savingPutsACopyInDownloadsForTheGallery() {
        File(temp, "v.mp4").writeText("frames")

        assertEquals("saveVideoToPhotosAlbum:ok",
            applet.call("saveVideoToPhotosAlbum", """{"filePath":"finfile://v.mp4"}""").getString("errMsg"))
        val saved = File(ShadowMediaScannerConnection.getSavedPaths().single())
        // Videos go to the public Downloads folder, not to DCIM/Camera as images do, and single()
        // checks that exactly one path was scanned.
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), saved.parentFile)
        assertEquals("frames", saved.readText())
    }

    @Test
    fun onlyVideosAreSaved() {
        File(temp, "a.txt").writeText("text")
        // A .txt file in the same place is refused.
        assertEquals("saveVideoToPhotosAlbum:fail",
            applet.call("saveVideoToPhotosAlbum", """{"filePath":"finfile://a.txt"}""").getString("errMsg"))
    }
}
