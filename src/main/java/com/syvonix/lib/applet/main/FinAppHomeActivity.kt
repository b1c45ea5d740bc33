/*
 * Hosts an applet inside an Android activity by handing almost all work to a FinAppletContainer
 * built in onCreate. Lifecycle callbacks, back presses, new intents, activity results,
 * configuration changes and base-class hooks are each passed on to that container, in most cases
 * after the superclass call. Launch intents go through LaunchIntentHandler before the container
 * sees them. The activity itself owns only a non-cancelable waiting dialog, kept in stickyDialog
 * and reused for message updates while it is showing. Callbacks from the base class are wrapped in
 * small forwarding classes before they reach the container.
 */
package com.syvonix.lib.applet.main

import android.app.Dialog
import android.content.Intent
import android.content.res.ColorStateList
import android.content.res.Configuration
import android.graphics.Bitmap
import android.os.Build
import android.os.Bundle
import android.support.annotation.StringRes
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.client.FinAppInfo
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.config.AppConfig
import com.syvonix.lib.applet.ipc.FinAppProcess
import com.syvonix.lib.applet.page.view.UsageType
import com.syvonix.lib.applet.pagecore.AppletPageView
import com.syvonix.lib.applet.input.isHoldKeyboard

open class FinAppHomeActivity : FinAppBaseActivity() {

    /**
     * Holds the waiting dialog from show until dismiss; it is reset to null on dismiss, so the
     * next show builds a fresh dialog.
     */
    private var stickyDialog: Dialog? = null

    /**
     * Every other member reads this, and reading it before onCreate assigns it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var finAppletContainer: FinAppletContainer

    private fun createFinAppletContainer() {
        finAppletContainer = FinAppletContainer(this)
        finAppletContainer.initFinAppletLoader()
    }

    /**
     * Shared path for the location and record helpers below: it passes the state and the matching
     * UsageType to the container's usage manager.
     */
    private fun notifyUsing(state: Int, usageType: UsageType) {
        finAppletContainer.usingStateManager.notifyUsing(state, usageType)
    }

    /**
     * Computed on each access, so it always reflects the container's page at that moment.
     */
    val currentPage: AppletPageView?
        get() = finAppletContainer.getCurrentPage()

    val mFinAppInfo: FinAppInfo
        get() = finAppletContainer.mFinAppInfo

    val mAppConfig: AppConfig
        get() = finAppletContainer.mAppConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Returning here leaves finAppletContainer uninitialized, which is why onDestroy checks
        // isInitialized before using it.
        if (isFinishing) {
            return
        }
        // The intent goes to LaunchIntentHandler before the container exists.
        LaunchIntentHandler.handleCreate(intent)
        createFinAppletContainer()
    }

    override fun onRestart() {
        super.onRestart()
        finAppletContainer.onAppRestart()
    }

    override fun onStart() {
        super.onStart()
        finAppletContainer.onAppStart()
    }

    override fun onResume() {
        super.onResume()
        finAppletContainer.onAppResume()
    }

    override fun onPause() {
        super.onPause()
        finAppletContainer.onAppPause()
    }

    override fun onStop() {
        super.onStop()
        finAppletContainer.onAppStop()
    }

    override fun onDestroy() {
        if (::finAppletContainer.isInitialized) {
            finAppletContainer.onAppDestroy()
        }
        super.onDestroy()
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        // A null intent skips LaunchIntentHandler, but the container is still called and receives
        // the null.
        intent?.let {
            LaunchIntentHandler.handleNewIntent(it)
        }
        finAppletContainer.onNewIntent(intent)
    }

    override fun onBackPressed() {
        // super is not called, so the activity does not finish by itself; the container decides
        // what back does.
        finAppletContainer.onBackPressed()
    }

    fun showStickyWaitingDialog(@StringRes res: Int, vararg args: Any) {
        showStickyWaitingDialog(getString(res, *args))
    }

    fun showStickyWaitingDialog(message: String) {
        // If a dialog is already showing, only its message text changes and no second dialog
        // opens.
        if (isStickyWaitingDialogShowing()) {
            stickyDialog?.run { findViewById<TextView>(R.id.messageTv).text = message }
            return
        }

        val inflater = LayoutInflater.from(this)
        val stickyView =
            inflater.inflate(
                R.layout.fin_applet_dialog_sticky,
                window.decorView as ViewGroup,
                false
            )
        val progressBar = stickyView.findViewById<ProgressBar>(R.id.progressBar)
        val msgBar = stickyView.findViewById<TextView>(R.id.messageTv)
        msgBar.text = message
        // These tint setters exist only from API 21, so older devices keep the default progress
        // colours; all four tints are set to white.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            progressBar.progressTintList =
                ColorStateList.valueOf(stickyView.resources.getColor(android.R.color.white))
            progressBar.progressBackgroundTintList =
                ColorStateList.valueOf(progressBar.context.resources.getColor(android.R.color.white))
            progressBar.secondaryProgressTintList =
                ColorStateList.valueOf(progressBar.context.resources.getColor(android.R.color.white))
            progressBar.indeterminateTintList =
                ColorStateList.valueOf(progressBar.context.resources.getColor(android.R.color.white))
        }

        // Overwrites any earlier reference whose dialog is no longer showing.
        stickyDialog = Dialog(this)
        stickyDialog?.let {
            it.setContentView(stickyView)
            // Back presses and outside taps cannot close it; only dismissStickyWaitingDialog does.
            it.setCancelable(false)
            // A transparent window background leaves only the inflated layout visible.
            it.window?.setBackgroundDrawableResource(android.R.color.transparent)
            it.show()
        }
    }

    fun dismissStickyWaitingDialog() {
        stickyDialog?.dismiss()
        stickyDialog = null
    }

    fun isStickyWaitingDialogShowing(): Boolean {
        // Returns true only when a dialog exists and is showing, so a dialog closed some other way
        // counts as not showing.
        return stickyDialog != null && stickyDialog?.isShowing ?: false
    }

    override fun capturePicture(): Bitmap? {
        return finAppletContainer.captureScreenshot()
    }

    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
        // Logs only on ACTION_DOWN while an EditText has focus; the event always goes on to super
        // unchanged.
        val f = currentFocus
        if (ev != null && ev.action == MotionEvent.ACTION_DOWN
            && f != null && f is EditText
        ) {
            FinAppTrace.d(
                TAG,
                "dispatchTouchEvent currentFocus=${currentFocus!!.javaClass.name} isHolding=${f.isHoldKeyboard()}"
            )
        }
        return super.dispatchTouchEvent(ev)
    }

    fun notifyServiceSubscribeHandler(event: String?, params: String?, viewId: Int) {
        finAppletContainer.notifyServiceSubscribe(event, params, viewId)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        finAppletContainer.onActivityResult(requestCode, resultCode, data)
    }

    fun subscribeHandler(
        event: String?,
        params: String?,
        viewId: Int,
        valueCallback: ValueCallback<String>?
    ) {
        finAppletContainer.invokeSubscribeHandler(event, params, viewId, valueCallback)
    }

    override fun webSubscribeCallbackHandler(
        event: String?,
        params: String?,
        viewId: Int,
        valueCallback: ValueCallback<String>?
    ) {
        // Each wrapper forwards values to valueCallback, or drops them when it is null, so the
        // container always gets a non-null callback.
        val callback = WebSubscribeCallback(valueCallback)
        finAppletContainer.invokePageHandler(event, params, viewId, callback)
    }

    override fun serviceSubscribeCallbackHandler(
        event: String?,
        params: String?,
        viewId: Int,
        valueCallback: ValueCallback<String>?
    ) {
        val callback = ServiceSubscribeCallback(valueCallback)
        finAppletContainer.sendToPage(event, params, viewId, callback)
    }

    override fun getCurrentWebViewURL(valueCallback: ValueCallback<String>?) {
        val callback = CurrentUrlCallback(valueCallback)
        finAppletContainer.getWebViewInfo(callback)
    }

    fun closeApplet() {
        // In single-task mode the loader is released and the activity finishes; otherwise the task
        // is sent to the back, keeping the activity alive, and then the loader is released.
        if (finAppletContainer.singleTask) {
            finAppletContainer.releaseLoader()
            finish()
        } else {
            moveTaskToBack(true)
            finAppletContainer.releaseLoader()
        }
    }

    override fun onNavigateBackApp(result: String?) {
        // The container hands the result to the applet before the base class brings it to the
        // front.
        finAppletContainer.launchApplet(mFinAppInfo.appId, result)
        super.onNavigateBackApp(result)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        finAppletContainer.onConfigurationChanged(newConfig)
    }

    override fun ifLoadingStatusMoveTaskToFront(appId: String?): Boolean {
        return finAppletContainer.isLoadingApp(appId)
    }

    /**
     * The base-class handling runs first, then the container receives the same process and action.
     */
    override fun checkFinAppProcess(finAppProcess: FinAppProcess, action: () -> Unit) {
        super.checkFinAppProcess(finAppProcess, action)
        finAppletContainer.runIfCurrentProcess(finAppProcess, action)
    }

    /**
     * After the base-class check, the container is told the binder has died.
     */
    override fun checkBindAppletWithMainProcess() {
        super.checkBindAppletWithMainProcess()
        finAppletContainer.onBinderDied()
    }

    /**
     * The base class syncs first, then the container.
     */
    override fun syncApp() {
        super.syncApp()
        finAppletContainer.syncApp()
    }

    fun notifyUsingLocation(state: Int) {
        notifyUsing(state, UsageType.LOCATION)
    }

    fun notifyUsingRecord(state: Int) {
        notifyUsing(state, UsageType.RECORD)
    }

    /**
     * Takes a raw Int, unlike the notifyUsing helpers, which pass a UsageType.
     */
    fun cancelUsing(usageType: Int) {
        finAppletContainer.usingStateManager.cancelUsing(usageType)
    }

    /**
     * These five subclasses add nothing; each has all the behaviour of this class under its own
     * name.
     */
    class AppHome0 : FinAppHomeActivity()

    class AppHome1 : FinAppHomeActivity()

    class AppHome2 : FinAppHomeActivity()

    class AppHome3 : FinAppHomeActivity()

    class AppHome4 : FinAppHomeActivity()

    /**
     * Wraps a ValueCallback. When the wrapped callback is null, every value
     * is dropped.
     */
    internal class WebSubscribeCallback(private val callback: ValueCallback<String>?) :
        ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
            callback?.onReceiveValue(value)
        }
    }

    /**
     * Does the same null-tolerant forwarding as WebSubscribeCallback, for values sent from the
     * service to the page.
     */
    internal class ServiceSubscribeCallback(private val callback: ValueCallback<String>?) :
        ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
            callback?.onReceiveValue(value)
        }
    }

    /**
     * Carries the container's web view info back to the caller of getCurrentWebViewURL.
     */
    internal class CurrentUrlCallback(private val callback: ValueCallback<String>?) :
        ValueCallback<String> {
        override fun onReceiveValue(value: String?) {
            callback?.onReceiveValue(value)
        }
    }

    companion object {
        /**
         * Log tag used by the dispatchTouchEvent trace.
         */
        private const val TAG = "FinAppHomeActivity"
    }
}
