/*
 * Stateless IAppletHandler whose methods ignore their arguments and answer at once, so calls need
 * no order and share nothing; each callback it invokes runs synchronously on the calling thread
 * before the method returns.
 */
package com.syvonix.lib.applet.api.impl

import android.graphics.Bitmap
import android.os.Bundle
import com.syvonix.lib.applet.page.view.moremenu.MoreMenuItem
import com.syvonix.lib.applet.rest.model.GrayAppletVersionConfig
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import org.json.JSONObject

/**
 * Fallback handler: every host capability reports unsupported, null, failure or cancel.
 */
class DefaultAppletHandler : IAppletHandler {
    override fun launchApp(appParameter: String?): Boolean {
        return false
    }

    /**
     * Every bundle gets false here, just as every input does in launchApp and contact.
     */
    override fun feedback(bundle: Bundle): Boolean {
        return false
    }

    /**
     * Null rather than an empty map, so callers must handle the absent case themselves.
     */
    override fun getUserInfo(): Map<String, String>? {
        return null
    }

    override fun chooseAvatar(callback: IAppletHandler.IAppletCallback) {
        callback.onFailure()
    }

    override fun getPhoneNumber(callback: IAppletHandler.IAppletCallback) {
        // Succeeds with an empty object instead of failing.
        callback.onSuccess(JSONObject())
    }

    override fun contact(json: JSONObject): Boolean {
        return false
    }

    override fun shareAppMessage(appInfo: String, bitmap: Bitmap?, callback: IAppletHandler.IAppletCallback) {
        // Sharing always reports cancel.
        callback.onCancel()
    }

    override fun getRegisteredMoreMenuItems(appId: String): List<MoreMenuItem>? {
        return null
    }

    /**
     * Empty body: the callback is never invoked, so anything waiting on it gets no answer.
     */
    override fun onRegisteredMoreMenuItemClicked(
        appId: String,
        path: String,
        menuItemId: String,
        appInfo: String?,
        bitmap: Bitmap?,
        callback: IAppletHandler.IAppletCallback
    ) {
    }

    override fun onNavigationBarCloseButtonClicked(appId: String) {
    }

    /**
     * Null, like getRegisteredMoreMenuItems, so no gray version configs are offered for any appId.
     */
    override fun getGrayAppletVersionConfigs(appId: String): List<GrayAppletVersionConfig>? {
        return null
    }
}
