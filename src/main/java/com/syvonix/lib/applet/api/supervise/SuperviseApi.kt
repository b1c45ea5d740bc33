/*
 * Answers getSuperviseInfo by collecting data from SuperviseInfoProvider off the calling thread
 * and returning it as JSON, unless the app config disables the call. Any other event name is
 * ignored, and no callback is made.
 */
package com.syvonix.lib.applet.api.supervise

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disabled
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.supervise.SuperviseInfoProvider
import org.json.JSONObject

class SuperviseApi(context: Context) : BaseApi(context) {
    companion object {
        private const val API_GET_SUPERVISE_INFO = "getSuperviseInfo"
    }

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        when (event) {
            API_GET_SUPERVISE_INFO -> querySuperviseInfo(callback)
        }
    }

    override fun apis() = arrayOf(API_GET_SUPERVISE_INFO)

    @SuppressLint("StaticFieldLeak")
    private fun querySuperviseInfo(callback: ICallback) {
        if (FinAppDataSource.finAppConfig.isDisableGetSuperviseInfo) {
            // When the call is disabled, the callback goes to the disabled helper and no
            // collection starts.
            disabled(callback, API_GET_SUPERVISE_INFO)
            return
        }
        // An anonymous AsyncTask on the shared thread pool does the collection in the background.
        // onPostExecute runs on the main thread, so onSuccess is delivered there.
        object : AsyncTask<Any?, Any?, JSONObject>() {
            override fun doInBackground(vararg params: Any?): JSONObject {
                val provider = SuperviseInfoProvider(context)
                val info = provider.collectInfo()
                FinAppTrace.d("SuperviseModule", "getSuperviseInfo:$info")
                // The collected info is serialised with Gson and then parsed back into a
                // JSONObject for the callback.
                return JSONObject(gSon.toJson(info))
            }

            override fun onPostExecute(result: JSONObject) {
                callback.onSuccess(result)
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }
}
