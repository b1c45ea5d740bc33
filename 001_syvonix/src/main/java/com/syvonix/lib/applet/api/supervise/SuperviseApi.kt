/*
 * Answers getSuperviseInfo by collecting information with SuperviseInfoCollector on a pool thread
 * and returning it as a JSONObject, unless the app config turns the API off.
 */
package com.syvonix.lib.applet.api.supervise

import android.annotation.SuppressLint
import android.content.Context
import android.os.AsyncTask
import com.syvonix.lib.applet.api.BaseApi
import com.syvonix.lib.applet.api.disabled
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.main.AppletHolder
import com.syvonix.lib.applet.modules.common.getGSon
import com.syvonix.lib.applet.supervise.SuperviseInfoCollector
import org.json.JSONObject

class SuperviseApi(context: Context) : BaseApi(context) {

    @SuppressLint("StaticFieldLeak")
    private fun fetchSuperviseInfo(callback: ICallback) {
        // When the config switch is set, the callback gets the disabled response and no background
        // task is created.
        if (AppletHolder.getAppConfig().isDisableGetSuperviseInfo) {
            disabled(callback, "getSuperviseInfo")
            return
        }
        object : AsyncTask<Any, Any, JSONObject>() {

            /**
             * Runs on a pool thread. Gson turns the collected object into a JSON string, which is
             * parsed back so the callback receives an org.json object.
             */
            override fun doInBackground(vararg params: Any): JSONObject {
                val collector = SuperviseInfoCollector(context)
                val superviseInfo = collector.collect()
                FinAppTrace.d(SUPERVISE_MODULE, "getSuperviseInfo:$superviseInfo")
                val json = JSONObject(getGSon().toJson(superviseInfo))
                return json
            }

            /**
             * AsyncTask calls this on the main thread, so onSuccess is delivered there.
             */
            override fun onPostExecute(result: JSONObject) {
                callback.onSuccess(result)
            }

        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun apis(): Array<String> = arrayOf("getSuperviseInfo")

    override fun invoke(event: String, param: JSONObject, callback: ICallback) {
        // Any other event falls through, and the callback is never called.
        when (event) {
            "getSuperviseInfo" -> fetchSuperviseInfo(callback)
        }
    }

    companion object {
        private const val SUPERVISE_MODULE = "SuperviseModule"
    }
}
