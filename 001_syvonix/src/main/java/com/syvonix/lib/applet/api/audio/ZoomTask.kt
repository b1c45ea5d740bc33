/*
 * Sets the camera zoom inside withCamera, then reports success under the given name with whatever
 * withCamera returns as "zoom". A null callback skips the report.
 */
package com.syvonix.lib.applet.api.audio

import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.media.CameraManager

internal class ZoomTask(
        private val zoom: Float,
        private val callback: ICallback?,
    private val name: String
) : Function0<Unit> {
    override fun invoke() {
        val res = CameraManager.instance.withCamera {
            this.zoom = this@ZoomTask.zoom
        }
        callback?.onSuccess(apiOk(name).put("zoom", res))
    }

}
