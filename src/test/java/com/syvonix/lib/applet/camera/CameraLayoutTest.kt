package com.syvonix.lib.applet.camera

import android.Manifest
import android.graphics.SurfaceTexture
import android.hardware.Camera
import android.view.TextureView
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.media.CameraManager
import com.syvonix.lib.applet.media.camera.Camera1Preview
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.pagecore.AppletPage
import com.syvonix.uniplugins_mopsdk.R
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer

@RunWith(RobolectricTestRunner::class)
class CameraLayoutTest {

    private val page = AppletPage()

    @After
    fun tearDown() {
        // Cameras stay open on CameraManager's stack until the applet removes them; a camera's
        // worker thread takes the close only once its looper has started.
        val end = System.currentTimeMillis() + 5000
        while (runCatching { CameraManager.closeCamera(1) }.isFailure && System.currentTimeMillis() < end) Thread.sleep(10)
        page.finish()
    }

    private val camera = """{"cameraId":"cam","mode":"normal","resolution":"medium","devicePosition":"back",
        "flash":"auto","frameSize":"medium","webviewId":1,"position":{"left":0,"top":0,"width":200,"height":150}}"""

    /** The applet's camera scope is on and the app holds the camera permission. */
    private fun allowTheCamera() {
        val activity = page.harness.activity
        AppletScopeManager(activity, page.harness.appId).updateAppletScope(
            AppletScopeBean.getBean(activity, AppletScopeBean.SCOPE_CAMERA)!!.apply { enable = true }
        )
        shadowOf(page.harness.application).grantPermissions(Manifest.permission.CAMERA)
    }

    @Test
    fun withTheCameraScopeAndPermissionThePreviewIsPlaced() {
        allowTheCamera()
        // The device has a camera, so its open waits for the preview's surface (with none, the
        // failed open removes the preview).
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())

        page.send("insertCamera", camera)

        // The layout and its preview both carry the camera id.
        val layout = page.view.pageWebView.findViewWithTag<View>("cam") as CameraLayout
        val preview = layout.getChildAt(layout.childCount - 1)
        assertTrue(preview is Camera1Preview)
        assertEquals("cam", preview.tag)
    }

    @Test
    fun inScanCodeModeACodeInAPreviewFrameIsSentToThePage() {
        allowTheCamera()
        // The device: one back camera, whose driver lists its thumbnail sizes and focus modes.
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        Camera.open(0).apply {
            parameters.set("jpeg-thumbnail-size-values", "160x120")
            parameters.set("focus-mode-values", Camera.Parameters.FOCUS_MODE_FIXED)
            release()
        }
        // The device plays the scanner's beep.
        ShadowMediaPlayer.setMediaInfoProvider { ShadowMediaPlayer.MediaInfo(100, 0) }

        page.send("insertCamera", camera.replace("normal", "scanCode"))
        // The preview's surface arrives when the device draws it; then the camera opens.
        val layout = page.view.pageWebView.findViewWithTag<View>("cam") as CameraLayout
        val preview = layout.getChildAt(layout.childCount - 1) as TextureView
        val surface = SurfaceTexture(0)
        // The view has its size before its surface shows, as on a device.
        preview.surfaceTextureListener!!.onSurfaceTextureSizeChanged(surface, 200, 150)
        preview.setSurfaceTexture(surface)
        var end = System.currentTimeMillis() + 5000
        while (!page.lastScript().contains("insertCamera:ok") && System.currentTimeMillis() < end) {
            preview.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, 200, 150)
            page.harness.idle()
            Thread.sleep(10)
        }
        // The camera sees a QR code: its modules in the frame's luminance plane, on white.
        val device = preview.javaClass.getDeclaredField("camera").apply { isAccessible = true }.get(preview) as Camera
        val size = device.parameters.previewSize
        val code = QRCodeWriter().encode("hello", BarcodeFormat.QR_CODE, size.height, size.height)
        val frame = ByteArray(size.width * size.height * 3 / 2) { -1 }
        for (y in 0 until code.height) for (x in 0 until code.width) if (code[x, y]) frame[y * size.width + x] = 0
        // The scanner decodes on its own thread and asks for one frame at a time.
        end = System.currentTimeMillis() + 5000
        while (!page.lastScript().contains("onCameraScanCode") && System.currentTimeMillis() < end) {
            shadowOf(device).invokePreviewCallback(frame)
            page.harness.idle()
            Thread.sleep(10)
        }

        val scanned = page.lastPageEvent("onCameraScanCode")
        assertEquals("hello", scanned.getString("result"))
        assertEquals("QR_CODE", scanned.getString("scanType"))
    }

    @Test
    fun updateCameraSwitchesOnlyToTheOtherPosition() {
        allowTheCamera()
        ShadowCamera.addCameraInfo(0, Camera.CameraInfo())
        ShadowCamera.addCameraInfo(1, Camera.CameraInfo().apply { facing = Camera.CameraInfo.CAMERA_FACING_FRONT })
        for (id in 0..1) Camera.open(id).apply { parameters.set("jpeg-thumbnail-size-values", "160x120"); release() }
        page.send("insertCamera", camera)
        val layout = page.view.pageWebView.findViewWithTag<View>("cam") as CameraLayout
        val preview = layout.getChildAt(layout.childCount - 1) as TextureView
        val surface = SurfaceTexture(0)
        // The view has its size before its surface shows, as on a device.
        preview.surfaceTextureListener!!.onSurfaceTextureSizeChanged(surface, 200, 150)
        preview.setSurfaceTexture(surface)
        fun waitFor(done: () -> Boolean) {
            val end = System.currentTimeMillis() + 5000
            while (!done() && System.currentTimeMillis() < end) {
                preview.surfaceTextureListener!!.onSurfaceTextureAvailable(surface, 200, 150)
                page.harness.idle()
                Thread.sleep(10)
            }
        }
        waitFor { page.lastScript().contains("insertCamera:ok") }
        val wrapper = CameraManager.getCamera()

        page.send("updateCamera", """{"cname":"devicePosition","data":"back"}""")
        assertEquals("updateCamera:ok", page.callbackResult().getString("errMsg"))
        waitFor { wrapper.videoPath != "back" }
        assertEquals("back", wrapper.videoPath)

        page.send("updateCamera", """{"cname":"devicePosition","data":"front"}""")
        waitFor { wrapper.videoPath == "front" }
        assertEquals("front", wrapper.videoPath)
    }

    @Test
    fun aDeniedCameraScopeFailsTheInsert() {
        page.send("insertCamera", camera)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvDeny).performClick()

        assertEquals("insertCamera:fail auth deny", page.callbackResult().getString("errMsg"))
    }
}
