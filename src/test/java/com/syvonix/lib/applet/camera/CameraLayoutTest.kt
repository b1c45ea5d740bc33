package com.syvonix.lib.applet.camera

import android.Manifest
import android.hardware.Camera
import android.view.View
import android.widget.TextView
import com.syvonix.lib.applet.media.camera.Camera1Preview
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.pagecore.AppletPage
import com.syvonix.uniplugins_mopsdk.R
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCamera
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class CameraLayoutTest {

    private val page = AppletPage()

    @After
    fun tearDown() {
        page.finish()
    }

    private val camera = """{"cameraId":"cam","mode":"normal","resolution":"medium","devicePosition":"back",
        "flash":"auto","frameSize":"medium","webviewId":1,"position":{"left":0,"top":0,"width":200,"height":150}}"""

    @Test
    fun withTheCameraScopeAndPermissionThePreviewIsPlaced() {
        val activity = page.harness.activity
        AppletScopeManager(activity, page.harness.appId).updateAppletScope(
            AppletScopeBean.getBean(activity, AppletScopeBean.SCOPE_CAMERA)!!.apply { enable = true }
        )
        shadowOf(page.harness.application).grantPermissions(Manifest.permission.CAMERA)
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
    fun aDeniedCameraScopeFailsTheInsert() {
        page.send("insertCamera", camera)
        ShadowDialog.getLatestDialog().findViewById<TextView>(R.id.tvDeny).performClick()

        assertEquals("insertCamera:fail auth deny", page.callbackResult().getString("errMsg"))
    }
}
