/*
 * Answers "getMenuButtonBoundingClientRect". It finds the applet's button container on the host
 * FinAppHomeActivity and passes it to a lazily built MenuButtonRectCalculator. The calculator's
 * JSON, with one rect per orientation, becomes the success payload.
 */
package com.syvonix.lib.applet.api.menu

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

internal class MenuButtonRectApi(mActivity: Activity) : BaseApi(mActivity) {

    private val menuHandler by lazy {
        MenuButtonRectCalculator(mActivity)
    }

    override fun apis(): Array<String> {
        return arrayOf(
            "getMenuButtonBoundingClientRect"
        )
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getMenuButtonBoundingClientRect" -> {
                reportMenuButtonRect(callback)
            }
        }
    }

    /**
     * 上报小程序按钮矩形信息
     */
    private fun reportMenuButtonRect(mCallback: ICallback) {
        // The constructor accepts any Activity, so a host that is not a FinAppHomeActivity fails
        // here with no error message. A missing button container fails the same way.
        val activity = getContext() as? FinAppHomeActivity
        if (activity == null) {
            mCallback.onFail()
            return
        }
        val mButtonContainer = activity.finAppletContainer.getButtonContainer()
        if (mButtonContainer == null) {
            mCallback.onFail()
            return
        }
        mCallback.onSuccess(menuHandler.getMenuButtonBoundingClientRect(mButtonContainer))
    }
}
