/*
 * Lists the hooks the host app implements so that applets can reach host features: sharing, user
 * info, phone number, avatar, contact, feedback, custom menu items and gray-release version
 * configs. Interactive hooks reply through IAppletCallback with success, failure or cancel.
 * contact returns whether the host handled the request.
 */
package com.syvonix.lib.applet.sdk.api

import android.graphics.Bitmap
import android.os.Bundle

import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig

import org.json.JSONObject

interface IAppletHandler {
    fun shareAppMessage(appInfo: String, bitmap: Bitmap?, callback: IAppletCallback)
    fun getUserInfo(): Map<String, String?>?
    fun getPhoneNumber(callback: IAppletCallback)
    fun launchApp(appParameter: String?): Boolean
    fun feedback(bundle: Bundle) : Boolean
    fun chooseAvatar(callback: IAppletCallback)
    /**
     * 进行联系请求
     *
     * @return 是否已处理
     */
    fun contact(json: JSONObject): Boolean

    fun getRegisteredMoreMenuItems(appId: String): List<MoreMenuItem>?
    fun onRegisteredMoreMenuItemClicked(appId: String, path: String, menuItemId: String, appInfo: String?, bitmap: Bitmap?, callback: IAppletCallback)

    fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>?

    fun onNavigationBarCloseButtonClicked(appId: String)

    /**
     * Because onSuccess defaults its result to null, callers may invoke onSuccess() with no
     * argument when there is no JSON payload.
     */
    interface IAppletCallback {
        fun onSuccess(result: JSONObject? = null)
        fun onFailure()
        fun onCancel()
    }
}
