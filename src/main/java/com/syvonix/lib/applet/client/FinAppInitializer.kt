/*
 * Runs the SDK's startup steps whenever start is called. The one-time steps, gated by isFirstInit,
 * are: install the crash handler, set up the AIDL router, apply WebView debugging on the UI
 * thread, record gray-version device info, and try to start the two applet services. Every call
 * then does three more things. It begins FinAppManager initialisation on a background pool, resets
 * MopServiceProvider and broadcasts a rebind intent. Manager initialisation is asynchronous, so
 * the reset and the broadcast can run before it finishes.
 */
package com.syvonix.lib.applet.client

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.webkit.WebView
import com.syvonix.lib.applet.crash.CrashHandler
import com.syvonix.lib.applet.gray.GrayVersionManager
import com.syvonix.lib.applet.ext.screen.runOnUiThread
import com.syvonix.lib.applet.ipc.AIDLRouter
import com.syvonix.lib.applet.main.Service0
import com.syvonix.lib.applet.main.Service1
import com.syvonix.lib.applet.modules.common.broadcastPermission
import com.syvonix.lib.applet.network.MopServiceProvider

internal class FinAppInitializer {

    private fun sendRebindBroadcast(application: Application) {
        // The explicit package confines delivery to this app's own receivers. The permission
        // argument means only receivers holding broadcastPermission() get the intent.
        val intent = Intent("com.syvonix.lib.applet.ipc.FinAppAIDLService.Rebind")
        intent.setPackage(application.packageName)
        application.sendBroadcast(intent, application.broadcastPermission())
    }

    private fun initExceptionHandler() {
        CrashHandler.init()
    }

    @SuppressLint("StaticFieldLeak")
    private fun initFinAppManager(finAppManager: FinAppManager) {
        // The task is run on the shared thread pool rather than the default serial executor, so it
        // does not queue behind other AsyncTasks. Its null result is ignored, and start does not
        // wait for it.
        object : AsyncTask<Any, Any, Any>() {
            override fun doInBackground(vararg params: Any?): Any? {
                finAppManager.init()
                return null
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    private fun initRetrofit() {
        MopServiceProvider.reset()
    }

    private fun initAIDLRouter(application: Application) {
        AIDLRouter.init(application)
    }

    private fun initWebView(application: Application, finAppConfig: FinAppConfig) {
        // runOnUiThread moves the WebView static call onto the UI thread, whatever thread start
        // was called on.
        application.runOnUiThread { finAppConfig.webViewInitializer() }
    }

    /** Loads the WebView provider in this process, with the config's debug mode for its contents. */
    private fun FinAppConfig.webViewInitializer() {
        WebView.setWebContentsDebuggingEnabled(isDebugMode)
    }

    private fun initGrayVersionManager() {
        GrayVersionManager.putDeviceInfo()
    }

    /**
     * Each service is started in its own try, so a failure to start Service0 does not prevent
     * Service1. All throwables are swallowed, including the IllegalStateException that
     * startService can throw while the app is in the background.
     */
    private fun preLaunchAppletProcess(context: Context) {
        try {
            context.startService(Intent(context, Service0::class.java))
        } catch (e: Throwable) {
        }
        try {
            context.startService(Intent(context, Service1::class.java))
        } catch (e: Throwable) {
        }
    }

    fun start(
        application: Application,
        finAppConfig: FinAppConfig,
        finAppManager: FinAppManager,
        isFirstInit: Boolean
    ) {
        FinAppTrace.d(TAG, "start $isFirstInit")
        if (isFirstInit) {
            initExceptionHandler()
            initAIDLRouter(application)
            initWebView(application, finAppConfig)
            initGrayVersionManager()
            preLaunchAppletProcess(application)
        }
        // These three steps run on every call, including when isFirstInit is false.
        initFinAppManager(finAppManager)
        initRetrofit()
        sendRebindBroadcast(application)
    }

    companion object {
        private const val TAG = "FinAppInitializer"
    }
}
