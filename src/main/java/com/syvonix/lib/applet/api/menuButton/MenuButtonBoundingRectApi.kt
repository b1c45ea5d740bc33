/*
 * Answers getMenuButtonBoundingClientRect by finding the hosting activity's button container and
 * passing it to a lazily created MenuButtonRectCalculator. The calculator's JSON is returned
 * through onSuccess. The request fails with no payload if the context is not a FinAppHomeActivity
 * or the container is missing.
 */
package com.syvonix.lib.applet.api.menuButton

import android.app.Activity
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import org.json.JSONObject

/**
 * <pre>
 *     desc   : 胶囊 按钮信息
 * </pre>
 */
class MenuButtonBoundingRectApi(
    mActivity: Activity
) : BaseApi(mActivity) {

    private val menuHandler by lazy { MenuButtonRectCalculator(mActivity) }

    override fun apis(): Array<String> = arrayOf("getMenuButtonBoundingClientRect")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "getMenuButtonBoundingClientRect" -> {
                fetchMenuButtonRect(callback)
            }
        }
    }

    private fun fetchMenuButtonRect(callback: ICallback) {
        // The base class's context is used instead of the constructor activity so that only a
        // FinAppHomeActivity host, which has the applet container, can answer.
        val appCompatActivitySafe = (context as? FinAppHomeActivity) ?: run {
            callback.onFail()
            return
        }

        // A null container fails the request here, before the calculator is ever created.
        val buttonContainer = appCompatActivitySafe.finAppletContainer.getButtonContainer() ?: run {
            callback.onFail()
            return
        }

        val rectData = menuHandler.getMenuButtonRect(buttonContainer)

        callback.onSuccess(rectData)
    }


    companion object {

    }
}
