/*
 * Handles authorization scopes for the current applet id: openSetting opens the scope settings
 * screen, getSetting reports each scope's enabled state, and authorize asks the user for one
 * scope. openSetting does not answer directly. The answer comes from onActivityResult, which
 * matches request code 1024 and replies with the getSetting result under the openSetting event
 * name.
 */
package com.syvonix.lib.applet.api.scope

import android.content.Context
import android.content.Intent
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.apiOk
import com.syvonix.lib.applet.api.authDeny
import com.syvonix.lib.applet.api.invalidScope
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.applet_scope.AppletScopeManager
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.lib.applet.modules.applet_scope.ui.AppletScopeSettingActivity
import org.json.JSONObject

/**
 * @describe 小程序授权相关的API
 */
class ScopeApi(context: Context) : BaseApi(context) {

    private fun openSettingActivity(event: String, param: JSONObject, callback: ICallback) {
        // Request code 1024 must match the check in onActivityResult, or the caller is never
        // answered.
        callback.startActivityForResult(Intent(context, AppletScopeSettingActivity::class.java), 1024)
    }

    private fun getAuthSetting(event: String, param: JSONObject, callback: ICallback) {
        val list = AppletScopeManager(context, FinAppDataSource.finAppInfo.appId).appletScopeList
        val authSetting = JSONObject()
        // Each scope name becomes a key holding its enable value; if a scope appears twice, the
        // later entry wins because put replaces the earlier one.
        list.forEach {
            authSetting.put(it.scope, it.enable)
        }
        val result = apiOk(event).also {
            it.put("authSetting", authSetting)
        }
        callback.onSuccess(result)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?, callback: ICallback?) {
        super.onActivityResult(requestCode, resultCode, data, callback)
        // The result code is not checked, so however the settings screen closes, the current
        // settings are sent back.
        if (requestCode == 1024 && callback != null) {
            getAuthSetting("openSetting", JSONObject(), callback)
        }
    }

    private fun authorizeScope(event: String, param: JSONObject, callback: ICallback) {
        val scope = param.optString("scope")
        val scopeManager = AppletScopeManager(context, FinAppDataSource.finAppInfo.appId)
        // A non-null value lets the request go ahead; null is answered with invalidScope, and the
        // user is never asked.
        val scopeType = scopeManager.isScopeValid(context, scope)
        if (scopeType != null) {
            scopeManager.requestScope(scopeType, AuthorizeScopeCallback(callback, event))
        } else {
            invalidScope(callback, event)
        }
    }

    override fun apis(): Array<String> = arrayOf(
            "openSetting", "getSetting", "authorize"
    )

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "openSetting" -> openSettingActivity(event, param, callback)
            "getSetting" -> getAuthSetting(event, param, callback)
            "authorize" -> authorizeScope(event, param, callback)
        }
    }
}

/**
 * Answers an authorize call once the user has decided on the scope: success when it is granted,
 * authDeny when it is refused.
 */
private class AuthorizeScopeCallback(
    private val callback: ICallback,
    private val event: String
) : AppletScopeRequestCallback {
    override fun allow(allow: Boolean) {
        if (allow) {
            callback.onSuccess(apiOk(event))
        } else {
            authDeny(callback, event)
        }
    }
}
