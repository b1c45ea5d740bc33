package com.syvonix.lib.applet.api.store

import android.app.Activity
import com.syvonix.lib.applet.api.ApiListener
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * The Finstore module that ApiManager registers next to FinstoreConfigModule. No caller names an
 * event of its own for it (the store's config and menu events are served by FinstoreConfigModule
 * and MenuButtonListApi), so it takes none.
 */
class FinstoreApi(activity: Activity, apiListener: ApiListener) : BaseApi(activity) {

    override fun apis(): Array<String> = arrayOf()

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
    }
}
