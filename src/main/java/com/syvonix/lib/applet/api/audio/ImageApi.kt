/*
 * Routes the image bridge calls listed in apis to an ImageModuleHandler that is built lazily on
 * first use. invoke dispatches by event name and calls onFail for any other name. Saving to the
 * photo album first requires the "scope.writePhotosAlbum" scope. It answers invalidScope when that
 * bean cannot be loaded, otherwise asks AppletScopeManager, and hands the request to the handler
 * only when access is allowed. Activity results go to the same handler so that pickers it launched
 * can deliver their results.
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
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import org.json.JSONObject

class ImageApi(private val mActivity: Activity, private val mApiListener: ApiListener) : BaseApi(mActivity) {

    companion object {
        private const val MODULE_NAME = "ImageModule"

        private const val EVENT_CHOOSE_IMAGE = "chooseImage"
        private const val EVENT_PREVIEW_IMAGE = "previewImage"
        private const val EVENT_PREVIEW_MEDIA = "previewMedia"
        private const val EVENT_COMPRESS_IMAGE = "compressImage"
        private const val EVENT_SAVE_IMAGE_TO_PHOTOS_ALBUM = "saveImageToPhotosAlbum"
    }

    /**
     * Being lazy means the handler is built only when an image API or activity result first needs
     * it, and that one instance serves all later calls.
     */
    private val imageModuleHandler: ImageModuleHandler by lazy { ImageModuleHandler(mActivity, mApiListener) }

    private fun chooseImage(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(MODULE_NAME, "chooseImage param=$param")
        imageModuleHandler.chooseImage(event, param, callback)
    }

    private fun previewImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.previewImage(param, callback)
    }

    private fun previewMedia(param: JSONObject, callback: ICallback) {
        imageModuleHandler.previewMedia(param, callback)
    }

    private fun compressImage(param: JSONObject, callback: ICallback) {
        imageModuleHandler.compressImage(param, callback)
    }

    private fun saveImageToPhotosAlbum(event: String, param: JSONObject, callback: ICallback) {
        // A missing app id becomes an empty string, so the scope manager is still created.
        val appId = FinAppDataSource.getAppId() ?: ""
        val manager = AppletScopeManager(context, appId)
        val bean =
            AppletScopeBean.getBean(context, "scope.writePhotosAlbum")
        if (bean == null) {
            invalidScope(callback, event)
            return
        }
        // The scope answer arrives through the callback. The save runs only when allow reports
        // true; otherwise authDeny answers the same event.
        manager.requestScope(
            bean,
            object : AppletScopeRequestCallback {
                override fun allow(allowed: Boolean) {
                    if (allowed) {
                        imageModuleHandler.saveImageToAlbum(event, param, callback)
                    } else {
                        authDeny(callback, event)
                    }
                }
            })
    }

    /**
     * These names are the ones invoke handles; a name listed here without a matching branch there
     * would fall through to onFail.
     */
    override fun apis(): Array<String> =
        arrayOf(
            EVENT_CHOOSE_IMAGE,
            EVENT_PREVIEW_IMAGE,
            EVENT_PREVIEW_MEDIA,
            EVENT_COMPRESS_IMAGE,
            EVENT_SAVE_IMAGE_TO_PHOTOS_ALBUM
        )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        FinAppTrace.d(MODULE_NAME, "invoke event=$event param=$param callback=$callback")

        when (event) {
            EVENT_CHOOSE_IMAGE -> chooseImage(event, param, callback)
            EVENT_PREVIEW_IMAGE -> previewImage(param, callback)
            EVENT_PREVIEW_MEDIA -> previewMedia(param, callback)
            EVENT_SAVE_IMAGE_TO_PHOTOS_ALBUM -> saveImageToPhotosAlbum(event, param, callback)
            EVENT_COMPRESS_IMAGE -> compressImage(param, callback)
            else -> callback.onFail()
        }
    }

    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?,
        callback: ICallback
    ) {
        imageModuleHandler.onActivityResult(requestCode, resultCode, data, callback)
    }

}
