/*
 * Routes five image-related applet events to an ImageModule that is created on first use and does
 * the actual work, including handling activity results. Saving to the photo album first needs the
 * "scope.writePhotosAlbum" applet scope. The scope bean is looked up, the scope manager asks for
 * it, and the module saves only when access is allowed. A missing bean reports an invalid scope, a
 * denial reports auth denied, and any unknown event fails.
 */
package com.syvonix.lib.applet.api.audio

import android.app.Activity
import android.content.Intent
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.invalidScope
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import org.json.JSONObject

class ImageApi(
    private val activity: Activity,
    private val apiListener: ApiListener
) : BaseApi(activity) {

    /**
     * ImageModule is built on the first access through handler, using the same activity and
     * listener. It is then reused for every later event and activity result.
     */
    private val handlerLazy = lazy { ImageModule(activity, apiListener) }

    private val handler by handlerLazy

    override fun apis(): Array<String> {
        return arrayOf("chooseImage", "previewImage", "previewMedia", "compressImage", "saveImageToPhotosAlbum")
    }

    /**
     * Only chooseImage and saveImageToPhotosAlbum get the event name, which they pass on as the
     * API name in their results. The other three get only param and callback.
     */
    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("ImageModule", "invoke event=$event param=$param callback=$callback")
        when (event) {
            "chooseImage" -> chooseImage(event, param, callback)
            "saveImageToPhotosAlbum" -> saveImageToPhotosAlbum(event, param, callback)
            "previewImage" -> {
                previewImage(param, callback)
            }
            "previewMedia" -> {
                previewMedia(param, callback)
            }
            "compressImage" -> {
                compressImage(param, callback)
            }
            else -> callback.onFail()
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback
    ) {
        // Reading handler here creates the module if no event has created it yet, so a result can
        // arrive before any image call.
        handler.onActivityResult(requestCode, resultCode, data, callback)
    }

    private fun chooseImage(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d("ImageModule", "chooseImage param=$param")
        handler.chooseImage(event, param, callback)
    }

    private fun previewImage(param: JSONObject, callback: ICallback) {
        handler.previewImage(param, callback)
    }

    private fun previewMedia(param: JSONObject, callback: ICallback) {
        handler.previewMedia(param, callback)
    }

    private fun compressImage(param: JSONObject, callback: ICallback) {
        handler.compressImage(param, callback)
    }

    private fun saveImageToPhotosAlbum(
        apiName: String,
        param: JSONObject,
        callback: ICallback
    ) {
        // A null app id becomes an empty string so that the scope manager can still be built.
        val appId = AppletHolder.getAppId() ?: ""
        val manager = AppletScopeManager(context, appId)
        // If no bean exists for the scope, the call ends with invalidScope and no scope request is
        // made.
        val bean = AppletScopeBean.getBean(context, "scope.writePhotosAlbum")
            ?: run {
                callback.invalidScope(apiName)
                return
            }
        manager.requestScope(
            bean,
            object : AppletScopeRequestCallback {
                // Each allow call settles the callback once: true hands the save to the module,
                // and false reports authDeny under the same API name.
                override fun allow(allow: Boolean) {
                    if (allow) {
                        handler.saveImageToPhotosAlbum(apiName, param, callback)
                    } else {
                        callback.authDeny(apiName)
                    }
                }
            }
        )
    }
}
