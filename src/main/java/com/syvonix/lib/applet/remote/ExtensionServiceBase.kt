/*
 * A bound client's MSG_INVOKE messages arrive through the binder from onBind and run one at a time
 * on the main thread. Each one is looked up by event in the subclass's registeredApis(). Its
 * params are parsed, and the API is handed a ReplyCallback that posts every outcome back to the
 * message's replyTo with the caller's call id unchanged.
 */
package com.syvonix.lib.applet.remote

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.RemoteException
import com.syvonix.lib.applet.api.WebApisManager
import com.syvonix.lib.applet.interfaces.IApi
import com.syvonix.lib.applet.interfaces.ICallback
import org.json.JSONObject

/**
 * Runs, in the host's process, the extension APIs the host registered, for an applet process
 * bound to the service (the messages WebApisManager sends: MSG_INVOKE with appId, event, params
 * and the call id in arg1; the reply has the same arg1, RESULT_* in what and the result's JSON).
 * An event no registered API serves fails.
 */
abstract class ExtensionServiceBase : Service() {

    /**
     * Called again for every invocation, so the map in effect at the time of the call decides.
     */
    protected abstract fun registeredApis(): Map<String, IApi>

    private val messenger by lazy {
        // Bound to the main looper, so invoke and every API body run on the main thread.
        Messenger(object : Handler(Looper.getMainLooper()) {
            override fun handleMessage(msg: Message) {
                // Other message kinds are dropped without any reply.
                if (msg.what != WebApisManager.MSG_INVOKE) return
                invoke(msg.data, msg.arg1, msg.replyTo)
            }
        })
    }

    override fun onBind(intent: Intent?): IBinder = messenger.binder

    private fun invoke(data: Bundle, callId: Int, replyTo: Messenger?) {
        // A missing event becomes an empty name, which then goes through the same lookup and fails
        // unless something is registered under it.
        val event = data.getString(WebApisManager.KEY_EVENT) ?: ""
        val params = data.getString(WebApisManager.KEY_PARAMS)
        val reply = ReplyCallback(this, callId, replyTo)
        val api = registeredApis()[event]
        if (api == null) {
            reply.onFail(JSONObject().put("errMsg", "$event:fail not registered"))
            return
        }
        // Absent, blank or malformed params all reach the API as an empty object rather than
        // failing the call.
        val param = try {
            if (params.isNullOrBlank()) JSONObject() else JSONObject(params)
        } catch (e: Exception) {
            JSONObject()
        }
        api.invoke(event, param, reply)
    }

    private class ReplyCallback(
        private val service: Service,
        private val callId: Int,
        private val replyTo: Messenger?
    ) : ICallback {

        private fun reply(what: Int, result: JSONObject?) {
            // arg1 echoes the caller's call id so the client can match the reply; arg2 is always
            // 0.
            val message = Message.obtain(null, what, callId, 0)
            message.data = Bundle().apply {
                result?.let { putString(WebApisManager.KEY_RESULT, it.toString()) }
            }
            try {
                // With no replyTo the outcome is dropped; a RemoteException, such as when the
                // client's process is gone, is only logged.
                replyTo?.send(message)
            } catch (e: RemoteException) {
                e.printStackTrace()
            }
        }

        override fun onSuccess(result: JSONObject?) = reply(WebApisManager.RESULT_SUCCESS, result)

        override fun onFail() = reply(WebApisManager.RESULT_FAIL, null)

        override fun onFail(result: JSONObject?) = reply(WebApisManager.RESULT_FAIL, result)

        override fun onCancel() = reply(WebApisManager.RESULT_CANCEL, null)

        override fun onCancel(result: JSONObject?) = reply(WebApisManager.RESULT_CANCEL, result)

        override fun startActivity(intent: Intent) {
            // A Service context has no task of its own, so the activity is started with NEW_TASK.
            service.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        override fun startActivityForResult(intent: Intent, requestCode: Int) {
            // No result can come back to a service, so the request code is dropped and the
            // activity is started plainly.
            startActivity(intent)
        }
    }
}
