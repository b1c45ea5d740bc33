/*
 * Configures a camera capture fluently and then launches it. Each setter writes one field of a
 * CaptureOptions built for the activity and returns the launcher for chaining. start finishes the
 * options and opens EasyCameraActivity, so setters must be called before start.
 */
package com.syvonix.lib.applet.capture.builder

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.externallib.easyphotos.easyphotos.ui.EasyCameraActivity
import com.syvonix.lib.applet.thirdparty.capture.camera.options.CaptureOptions

class CaptureLauncher(private val activity: Activity) {

    private val options: CaptureOptions = CaptureOptions.of(activity)

    fun setCaptureType(captureType: String): CaptureLauncher {
        options.captureType = captureType
        return this
    }

    fun setMaxCount(maxCount: Int): CaptureLauncher {
        options.maxCount = maxCount
        return this
    }

    fun setEnableSave(enableSave: Boolean): CaptureLauncher {
        options.enableSave = enableSave
        return this
    }

    fun setStoredDirPath(storedDirPath: String): CaptureLauncher {
        options.storedDirPath = storedDirPath
        return this
    }

    fun setMaxDuration(maxDuration: Int): CaptureLauncher {
        options.maxDuration = maxDuration
        return this
    }

    fun setUseFrontCamera(useFrontCamera: Boolean): CaptureLauncher {
        options.useFrontCamera = useFrontCamera
        return this
    }

    /**
     * The Intent carries no extras, so the setters' values are not passed in it. options.prepare
     * runs first, and the result returns to the activity's onActivityResult under requestCode.
     */
    fun start(requestCode: Int) {
        options.prepare(activity)
        activity.startActivityForResult(Intent(activity, EasyCameraActivity::class.java), requestCode)
    }

}
