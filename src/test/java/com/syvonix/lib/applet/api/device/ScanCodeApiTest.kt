/*
 * Checks scanCode from the call to its answer. With the camera permission granted, the call starts
 * ScanCaptureActivity for a result, and the result the test feeds back becomes the call's answer.
 * When the host's package info no longer requests CAMERA, the call fails with the refusal message
 * and the scan screen is not started. Each test builds its own harness in setUp and finishes it in
 * tearDown.
 */
package com.syvonix.lib.applet.api.device

import android.Manifest
import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.main.AppletApiHarness
import com.syvonix.lib.applet.model.Event
import com.syvonix.lib.applet.scancode.ui.activity.ScanCaptureActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanCodeApiTest {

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
    fun theScannedCodeComesBackWithItsTextAndType() {
        shadowOf(applet.application).grantPermissions(Manifest.permission.CAMERA)
        // The call is made asynchronously under an id from the bridge, so the answer can be
        // awaited after the scan screen replies. idle() runs the main looper so that the scan
        // screen is started.
        val id = applet.bridge.nextId()
        applet.apiManager.invokeAsync(Event("scanCode", "{}", id), applet.bridge)
        applet.idle()

        // The scan screen answers as it does for a decoded code.
        val started = shadowOf(applet.activity).nextStartedActivityForResult
        assertEquals(ScanCaptureActivity::class.java.name, started.intent.component!!.className)
        // The reply carries the decoded text under "result" and the code format under "scanType",
        // the extras the answer is built from.
        shadowOf(applet.activity).receiveResult(started.intent, Activity.RESULT_OK,
            Intent().putExtra("result", "hello").putExtra("scanType", "QR_CODE"))

        // Waits up to 5000 ms for the answer tagged with id.
        val result = applet.bridge.await(id, 5000, applet)
        assertEquals("scanCode:ok", result.getString("errMsg"))
        assertEquals("hello", result.getString("result"))
        // rawData is compared with a fixed Base64 string, not with the plain text.
        assertEquals("aGVsbG8=", result.getString("rawData"))
        assertEquals("QR_CODE", result.getString("scanType"))
    }

    @Test
    fun aCameraPermissionTheHostDoesNotDeclareIsRefused() {
        // The package info is changed in place, so dropping CAMERA from requestedPermissions makes
        // the host look as if it never declared it. The permission is not granted here either.
        val packageInfo = shadowOf(applet.application.packageManager).getInternalMutablePackageInfo(applet.application.packageName)
        packageInfo.requestedPermissions = packageInfo.requestedPermissions.filter { it != Manifest.permission.CAMERA }.toTypedArray()

        // The whole errMsg is compared, including its non-English tail, so any change to that
        // wording breaks this test.
        assertEquals("scanCode:fail unauthorized disableauthorized SDK被禁止了主动发起运行时权限申请",
            applet.call("scanCode").getString("errMsg"))
        // The last screen started is still the applet's own, not the scan screen.
        assertNotEquals(ScanCaptureActivity::class.java.name,
            shadowOf(applet.activity).nextStartedActivityForResult?.intent?.component?.className)
    }
}
