/*
 * Holds the SDK's process-wide state: the application, the config, the FinAppManager and the init
 * result. init rejects a null config, an empty store list or any store whose SDK key does not
 * decode, before it stores anything. Only a config that passes every check replaces the stored
 * state and starts FinAppInitializer. Each outcome goes through notifyInit, which sets initSuccess
 * and then tells the one-off callback and every registered observer. The four API managers are
 * created lazily on first access, independent of init.
 */
package com.syvonix.lib.applet.client

import android.annotation.SuppressLint
import android.app.Application
import android.content.Context
import com.syvonix.lib.applet.api.impl.AppletApiManagerImpl
import com.syvonix.lib.applet.api.impl.DefaultAppletHandler
import com.syvonix.lib.applet.api.impl.ExtensionApiManagerImpl
import com.syvonix.lib.applet.api.impl.ExtensionWebApiManagerImpl
import com.syvonix.lib.applet.api.impl.NativeViewManagerImpl
import com.syvonix.lib.applet.api.impl.NoOpLifecycleCallback
import com.syvonix.lib.applet.interfaces.FinCallback
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.sdk.api.IAppletApiManager
import com.syvonix.lib.applet.sdk.api.IAppletHandler
import com.syvonix.lib.applet.sdk.api.IAppletLifecycleCallback
import com.syvonix.lib.applet.sdk.api.IExtensionApiManager
import com.syvonix.lib.applet.sdk.api.IExtensionWebApiManager
import com.syvonix.lib.applet.sdk.api.INativeViewManager
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The SDK's entry object in the host process: init checks the SDK key of each store and starts
 * the SDK through FinAppInitializer; the managers handed out are the SDK's own implementations.
 */
@SuppressLint("StaticFieldLeak")
object FinAppClient {

    private const val TAG = "FinAppClient"

    /**
     * Set only by an init that passed every check, so it stays null after failed attempts.
     */
    var application: Application? = null
        private set

    /**
     * Read by isDebugMode; replaced on each successful init.
     */
    var finAppConfig: FinAppConfig? = null
        private set

    /**
     * Created by init; null until the SDK has started.
     */
    internal var finAppManager: FinAppManager? = null
        private set

    /**
     * Created on first access, which may come before init; each manager is created once per
     * process.
     */
    val appletApiManager: IAppletApiManager by lazy { AppletApiManagerImpl() }

    val extensionApiManager: IExtensionApiManager by lazy { ExtensionApiManagerImpl() }

    val extensionWebApiManager: IExtensionWebApiManager by lazy { ExtensionWebApiManagerImpl() }

    val nativeViewManager: INativeViewManager by lazy { NativeViewManagerImpl() }

    /**
     * Starts as the default handler and the no-op lifecycle callback, so callers can use both
     * without null checks before anything sets them.
     */
    internal var appletHandler: IAppletHandler = DefaultAppletHandler()

    internal var appletLifecycleCallback: IAppletLifecycleCallback = NoOpLifecycleCallback()

    internal var appletSessionCallback: IAppletApiManager.AppletSessionCallback? = null

    internal var appletProcessCallHandler: IAppletApiManager.AppletProcessCallHandler? = null

    /**
     * Volatile so other threads see the latest result. A later init that fails sets it back to
     * false, while application, finAppConfig and finAppManager keep the values from the earlier
     * success.
     */
    @Volatile
    var initSuccess = false
        private set

    /**
     * A copy-on-write list lets an observer add or remove observers from inside its own callback
     * without a ConcurrentModificationException. Observers added after init has run are not told
     * of the earlier result.
     */
    private val initStatusObservers = CopyOnWriteArrayList<FinCallback<Any>>()

    private val initializer = FinAppInitializer()

    /**
     * False when no config has been stored yet, and also when the stored config has debug mode
     * off.
     */
    val isDebugMode: Boolean
        get() = finAppConfig?.isDebugMode == true

    fun isFinAppProcess(context: Context): Boolean = FinAppProcess.isFinAppProcess(context)

    fun addInitStatusObserver(observer: FinCallback<Any>) {
        initStatusObservers.add(observer)
    }

    fun removeInitStatusObserver(observer: FinCallback<Any>) {
        initStatusObservers.remove(observer)
    }

    /**
     * May be called more than once. Each call that passes the checks creates a new FinAppManager
     * and starts the initializer again.
     */
    fun init(application: Application, finAppConfig: FinAppConfig?, callback: FinCallback<Any?>?) {
        if (finAppConfig == null) {
            notifyInit(callback, false, "finAppConfig is null")
            return
        }
        val finStoreConfigs = finAppConfig.finStoreConfigs
        // A config whose store list is null and one whose list is empty fail in the same way, with
        // code -1.
        if (finStoreConfigs.isNullOrEmpty()) {
            notifyInit(callback, false, "finStoreConfigs is empty")
            return
        }
        // SDK key check: every store must carry a key that the licence service decodes.
        val invalid = finStoreConfigs.firstOrNull { it.decodedSdkKey == null }
        // Stops at the first store without a decoded key and logs that store's apiServer; any
        // later stores are not checked.
        if (invalid != null) {
            FinAppTrace.e(TAG, "SDK key invalid: ${invalid.apiServer}")
            notifyInit(callback, false, "SDK key invalid")
            return
        }
        // True only when no earlier init has got this far, because application is assigned only
        // after all checks pass.
        val isFirstInit = this.application == null
        this.application = application
        this.finAppConfig = finAppConfig
        val manager = FinAppManager(application, finAppConfig)
        this.finAppManager = manager
        // Called before notifyInit, so success is reported only after start returns; any work it
        // leaves running may still be going on.
        initializer.start(application, finAppConfig, manager, isFirstInit)
        notifyInit(callback, true, null)
    }

    private fun notifyInit(callback: FinCallback<Any?>?, success: Boolean, error: String?) {
        // Set before any callback runs, so a callback that reads initSuccess sees this outcome.
        initSuccess = success
        if (success) {
            // The callback gets null while observers get Unit; both use code -1 on error.
            callback?.onSuccess(null)
            initStatusObservers.forEach { it.onSuccess(Unit) }
        } else {
            callback?.onError(-1, error)
            initStatusObservers.forEach { it.onError(-1, error) }
        }
    }
}
