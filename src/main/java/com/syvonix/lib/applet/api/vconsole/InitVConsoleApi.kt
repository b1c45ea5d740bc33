package com.syvonix.lib.applet.api.vconsole

import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.page.view.console.VConsoleManager
import org.json.JSONObject

/**
 * 初始化VConsole
 */
class InitVConsoleApi(private val activity: FinAppHomeActivity) : BaseApi(activity) {

    override fun apis(): Array<String> {
        return arrayOf("initVConsole")
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            "initVConsole" -> {
                // The console is initialised and success reported only when
                // VConsoleManager.canShow accepts this activity; otherwise the caller gets
                // onFail and no console work is done.
                if (VConsoleManager.canShow(activity)) {
                    activity.finAppletContainer.vConsoleManager.showContainer()
                    callback.onSuccess(null)
                } else {
                    callback.onFail()
                }
            }
        }
    }
}
