/*
 * Starts recording on the shared camera wrapper, then reports success with errMsg
 * "startRecord:ok". A null callback just skips the report.
 */
package com.syvonix.lib.applet.api.audio

import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.media.CameraManager
import org.json.JSONObject

internal class StartRecordTask(val callback: ICallback?) : Function0<Unit> {
    override fun invoke() {
        CameraManager.instance.getCameraWrapper().startRecording()
        callback?.onSuccess(JSONObject().apply {
            put("errMsg", "startRecord:ok")
        })
    }

}
