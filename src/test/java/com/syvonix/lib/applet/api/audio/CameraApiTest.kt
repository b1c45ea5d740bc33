package com.syvonix.lib.applet.api.audio

import android.Manifest
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.media.MediaFormat
import android.os.Environment
import android.view.TextureView
import android.view.View
import com.syvonix.lib.applet.camera.CameraLayout
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.pagecore.AppletPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowBitmapFactory
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import java.util.concurrent.atomic.AtomicInteger
import java.util.concurrent.locks.LockSupport

@RunWith(RobolectricTestRunner::class)
class CameraApiTest {

    private val page = AppletPage()
    private val applet = page.harness
    private lateinit var preview: TextureView

    @Before
    fun setUp() {
        // The device: one back camera, whose driver lists its thumbnail sizes and focus modes.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo().apply {
            facing = Camera.CameraInfo.CAMERA_FACING_BACK
            orientation = 90
        })
        Camera.open(0).apply {
            parameters.set("jpeg-thumbnail-size-values", "160x120")
            parameters.set("focus-mode-values", Camera.Parameters.FOCUS_MODE_FIXED)
            release()
        }
        AppletScopeManager(applet.activity, applet.appId).updateAppletScope(
            AppletScopeBean.getBean(applet.activity, AppletScopeBean.SCOPE_CAMERA)!!.apply { enable = true })
        shadowOf(applet.application).grantPermissions(Manifest.permission.CAMERA)

        page.send("insertCamera", """{"cameraId":"cam","mode":"normal","resolution":"medium","devicePosition":"back",
            "flash":"off","frameSize":"medium","webviewId":$WEBVIEW,"position":{"left":0,"top":0,"width":200,"height":150}}""")
        // The preview's surface arrives when the device draws it. The camera, started on its own
        // thread, opens once it has both its thread and the surface, and answers the insert.
        val layout = page.view.pageWebView.findViewWithTag<View>("cam") as CameraLayout
        preview = layout.getChildAt(layout.childCount - 1) as TextureView
        val surface = SurfaceTexture(0)
        // The view has its size before its surface shows, as on a device.
        preview.surfaceTextureListener!!.onSurfaceTextureSizeChanged(surface, 200, 150)
        preview.setSurfaceTexture(surface)
        val end = System.currentTimeMillis() + 5000
        while (!page.lastScript().contains("insertCamera:ok") && System.currentTimeMillis() < end) {
            preview.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, 200, 150)
            applet.idle()
            Thread.sleep(10)
        }
        assertTrue(page.lastScript(), page.lastScript().contains("insertCamera:ok"))
    }

    @After
    fun tearDown() {
        applet.call("cameraContextInvoke", """{"cname":"removeCamera","webviewId":$WEBVIEW}""")
        page.finish()
    }

    private fun invoke(cname: String, data: String = "{}") =
        applet.call("cameraContextInvoke", """{"cname":"$cname","webviewId":$WEBVIEW,"data":$data}""")

    @Test
    fun takePhotoWritesThePictureToATempImage() {
        // Robolectric's camera hands over an empty JPEG; it is decoded as a picture all the same.
        ShadowBitmapFactory.setAllowInvalidImageData(true)

        val result = invoke("takePhoto", """{"quality":"high"}""")

        assertEquals("takePhoto:ok", result.getString("errMsg"))
        val name = result.getString("tempImagePath").removePrefix("finfile://")
        assertTrue(name, name.matches(Regex("tmp_\\d+\\.jpg")))
        assertTrue(File(applet.apiManager.getAppConfig().getMiniAppTempPath(applet.activity), name).length() > 0)
    }

    @Test
    fun takePhotoWithoutTheCameraPermissionFails() {
        shadowOf(applet.application).denyPermissions(Manifest.permission.CAMERA)

        assertEquals("cameraContextInvoke:fail", invoke("takePhoto", """{"quality":"high"}""").getString("errMsg"))
    }

    @Test
    fun aFrameListenerCachesThePreviewFrames() {
        // The device has room for the frame cache (it takes frames up to half the free space).
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1000, 1000, 1000)
        assertEquals("startCameraFrameListener:ok", invoke("cameraFrameListenerStart").getString("errMsg"))
        // The preview keeps its camera to itself; the device's frames come from that camera.
        val camera = preview.javaClass.getDeclaredField("camera").apply { isAccessible = true }.get(preview) as Camera
        val frame = camera.parameters.previewSize.let { ByteArray(it.width * it.height * 3 / 2) }
        val cache = File(applet.apiManager.getAppConfig().getMiniAppTempPath(applet.activity), "cameraframe.tmp")
        // The cache writes frames from its own thread, once that has started.
        val end = System.currentTimeMillis() + 5000
        while (cache.length() == 0L && System.currentTimeMillis() < end) {
            shadowOf(camera).invokePreviewCallback(frame)
            applet.idle()
            Thread.sleep(10)
        }
        assertTrue(cache.length() > 0)

        assertEquals("stopCameraFrameListener:ok", invoke("cameraFrameListenerStop").getString("errMsg"))
    }

    @Test
    fun stopRecordAfterStartRecordGivesTheVideoAndItsThumbnail() {
        // The device: a microphone that hands over its samples as they come (16-bit mono at
        // 44.1 kHz), and AVC and AAC encoders whose buffers hold a preview frame and a read.
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offsetInBytes: Int, sizeInBytes: Int, isBlocking: Boolean): Int {
                LockSupport.parkNanos(sizeInBytes * 1_000_000_000L / 88_200)
                return sizeInBytes
            }
        })
        val framesEncoded = AtomicInteger()
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, ShadowMediaCodec.CodecConfig(1 shl 20, 1 shl 20) { input, output ->
            output.put(input)
            framesEncoded.incrementAndGet()
        })
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(1 shl 15, 1 shl 15) { input, output ->
            output.put(input)
        })
        AppletScopeManager(applet.activity, applet.appId).updateAppletScope(
            AppletScopeBean.getBean(applet.activity, AppletScopeBean.SCOPE_RECORD)!!.apply { enable = true })
        shadowOf(applet.application).grantPermissions(Manifest.permission.RECORD_AUDIO)

        assertEquals("startRecord:ok", invoke("startRecord").getString("errMsg"))
        // The recorder starts on the camera thread and takes the preview's frames; the video gets
        // its first samples once both tracks are in the muxer.
        val temp = File(applet.apiManager.getAppConfig().getMiniAppTempPath(applet.activity))
        val camera = preview.javaClass.getDeclaredField("camera").apply { isAccessible = true }.get(preview) as Camera
        val frame = camera.parameters.previewSize.let { ByteArray(it.width * it.height * 3 / 2) }
        var video: File? = null
        val end = System.currentTimeMillis() + 10_000
        while ((framesEncoded.get() == 0 || (video?.length() ?: 0L) == 0L) && System.currentTimeMillis() < end) {
            shadowOf(camera).invokePreviewCallback(frame)
            applet.idle()
            Thread.sleep(10)
            video = temp.listFiles()!!.firstOrNull { it.name.endsWith(".mp4") }
        }
        assertTrue(framesEncoded.get() > 0 && video!!.length() > 0)
        // The device's decoder shows a picture at the start of the recorded video.
        ShadowMediaMetadataRetriever.addFrame(video!!.absolutePath, 0, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888))

        val result = invoke("stopRecord")

        assertEquals("stopRecord:ok", result.getString("errMsg"))
        assertEquals("finfile://tmp_${video.name}", result.getString("tempVideoPath"))
        assertEquals("finfile://tmp_thumb_${video.nameWithoutExtension}.jpg", result.getString("tempThumbPath"))
        assertTrue(File(temp, "tmp_${video.name}").length() > 0)
        assertTrue(File(temp, "tmp_thumb_${video.nameWithoutExtension}.jpg").length() > 0)
    }

    @Test
    fun stopRecordWithoutARecordingFails() {
        assertEquals("cameraContextInvoke:fail", invoke("stopRecord").getString("errMsg"))
    }

    @Test
    fun removeCameraClosesOnlyTheCameraOfItsWebView() {
        assertEquals("removeCamera:fail",
            applet.call("cameraContextInvoke", """{"cname":"removeCamera","webviewId":${WEBVIEW + 1}}""").getString("errMsg"))
        assertEquals("removeCamera:ok",
            applet.call("cameraContextInvoke", """{"cname":"removeCamera","webviewId":$WEBVIEW}""").getString("errMsg"))
    }

    private companion object {
        // Not the web view id other tests give their camera: the camera manager keeps one stack.
        const val WEBVIEW = 31
    }
}
