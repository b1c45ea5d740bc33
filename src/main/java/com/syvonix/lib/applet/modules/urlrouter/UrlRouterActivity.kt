/*
 * Handles a launch intent by routing its data URI through UrlRouter, then closes itself. If the
 * SDK is not yet initialized, it registers an init observer and posts a 3-second timeout on the
 * main handler. The timeout finishes the activity with a toast unless the observer has already
 * reported. onDestroy unregisters the observer and cancels the timeout so neither outlives the
 * activity.
 */
package com.syvonix.lib.applet.modules.urlrouter

import android.annotation.SuppressLint
import android.net.Uri
import android.os.Bundle
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.ext.screen.replaceApplet
import com.syvonix.lib.applet.ext.screen.toastOnUiThread
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.utils.MainHandler

class UrlRouterActivity : BaseActivity() {

    private var initCallback: FinCallback<Any>? = null
    private val urlRouter by lazy { UrlRouter(this) }
    /**
     * Either observer callback sets this, so the timeout runnable does nothing once init has
     * succeeded or failed.
     */
    private var initDone = false

    /**
     * Lazy so the same Runnable instance is both posted and later removed in onDestroy, since
     * removeCallbacks matches by instance.
     */
    private val waitInitRunnable by lazy {
        Runnable {
            if (!initDone) {
                initCallback?.let {
                    FinAppClient.removeInitStatusObserver(it)
                }
                toastOnUiThread("小程序启动失败，SDK未初始化".replaceApplet(FinAppClient.finAppConfig?.appletText))
                finish()
            }
        }
    }

    @SuppressLint("CheckResult")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uri = intent.data
        if (FinAppClient.initSuccess) {
            handleUri(uri)
        } else {
            initCallback = object : FinCallback<Any> {
                override fun onSuccess(result: Any?) {
                    initDone = true
                    handleUri(uri)
                }

                // On init failure the activity just closes, without routing or any message.
                override fun onError(errorCode: Int, errorMessage: String?) {
                    initDone = true
                    finish()
                }

                override fun onProgress(status: Int, info: String?) {
                }
            }
            FinAppClient.addInitStatusObserver(initCallback!!)
            // Give up if the SDK has not finished initializing within 3 seconds
            MainHandler.getHandler().postDelayed(waitInitRunnable, 3000)
        }
    }

    private fun handleUri(uri: Uri?) {
        // The activity finishes after this call whether or not the URL was recognised and an
        // applet started.
        urlRouter.route(uri?.toString() ?: "")
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        initCallback?.let {
            FinAppClient.removeInitStatusObserver(it)
        }
        // Cancelling here also covers the case where routing finished early, so the delayed
        // runnable is not left pending after the activity is gone.
        MainHandler.getHandler().removeCallbacks(waitInitRunnable)
    }
}
