/*
 * Shows a bottom-anchored prompt asking the user to grant one scope, and reports the answer
 * through an optional callback. The constructor inflates the layout and blocks back-key and
 * outside-touch dismissal. onCreate then fills in the avatar, title and scope description, and
 * wires the two buttons. Each button calls allow with false or true and then cancels the dialog.
 * onStart stretches the window to full width at the bottom and, in landscape, hides the system
 * bars.
 */
package com.syvonix.lib.applet.modules.applet_scope.ui

import android.app.Dialog
import android.content.Context
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.syvonix.lib.applet.ext.screen.getScreenOrientation
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.applet_scope.bean.AppletScopeBean
import com.syvonix.lib.applet.modules.applet_scope.callback.AppletScopeRequestCallback
import com.syvonix.uniplugins_mopsdk.R

/**
 * requestCallback is a nullable var, so it can be swapped or cleared after construction; when
 * null, both buttons only close the dialog.
 */
class AppletScopeDialog(
    context: Context,
    val scopeBean: AppletScopeBean,
    var requestCallback: AppletScopeRequestCallback?
) : Dialog(context, R.style.FinAppletTheme_BottomSheet) {

    init {
        setContentView(R.layout.fin_applet_applet_scope_dialog)
        initDialog()
    }

    private fun initDialog() {
        // With both dismissal paths off, the user can leave only through Deny or Allow.
        setCancelable(false)
        setCanceledOnTouchOutside(false)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        FinAppDataSource.loadAppAvatar(context, findViewById<ImageView>(R.id.ivAvatar))
        val appName = FinAppDataSource.finAppInfo.appTitle ?: ""
        val tvTitle = findViewById<TextView>(R.id.tvTitle)
        // A null or empty app title falls back to a fixed placeholder name, so the formatted title
        // never shows a blank name.
        if (appName.isEmpty()) {
            tvTitle.text = context.getString(R.string.fin_applet_applet_request_scope, "小程序")
        } else {
            tvTitle.text = context.getString(R.string.fin_applet_applet_request_scope, appName)
        }
        findViewById<TextView>(R.id.tvDesc).text = scopeBean.desc
        findViewById<TextView>(R.id.tvDeny).setOnClickListener {
            // The answer is reported before cancel(), so the callback runs while the dialog is
            // still showing.
            requestCallback?.allow(false)
            cancel()
        }
        findViewById<TextView>(R.id.tvAllow).setOnClickListener {
            requestCallback?.allow(true)
            cancel()
        }
    }

    override fun onStart() {
        super.onStart()
        window?.apply {
            setLayout(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT)
            setGravity(Gravity.BOTTOM)

            // Only landscape gets fullscreen and immersive flags; portrait keeps the normal status
            // and navigation bars.
            if (this@AppletScopeDialog.context.getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
                )
                decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                        View.SYSTEM_UI_FLAG_FULLSCREEN or
                        View.SYSTEM_UI_FLAG_IMMERSIVE
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                // The attributes setter is called again with the edited copy so the short-edges
                // cutout mode is applied to the window; this lets the dialog draw into a notch
                // area on API 28 and later.
                val lp = attributes
                lp.layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
                attributes = lp
            }
        }
    }
}
