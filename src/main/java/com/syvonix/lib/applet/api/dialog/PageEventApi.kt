/*
 * Forwards eighteen page, navigation, toast, loading, pull-down refresh and background events to
 * the listener given at construction, handling none of them here. apis lists the names this object
 * answers, and invoke passes each event on with its parameters serialized to a JSON string and the
 * same callback.
 */
package com.syvonix.lib.applet.api.dialog

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.OnEventListener
import org.json.JSONObject

class PageEventApi constructor(mActivity: Activity, private val mListener: OnEventListener) : BaseApi(mActivity) {

    override fun apis(): Array<out String> {
        return arrayOf(
            "showToast",
            "hideToast",
            "showLoading",
            "hideLoading",
            "switchTab",
            "navigateTo",
            "redirectTo",
            "reLaunch",
            "navigateBack",
            "setNavigationBarTitle",
            "setNavigationBarColor",
            "showNavigationBarLoading",
            "hideNavigationBarLoading",
            "startPullDownRefresh",
            "stopPullDownRefresh",
            "setBackgroundTextStyle",
            "setBackgroundColor",
            "hideHomeButton"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // The event is not checked against apis(), and the listener alone decides whether and when
        // the callback completes.
        mListener.onPageEvent(event, param.toString(), callback)
    }

    companion object Defaults {


    }

}
