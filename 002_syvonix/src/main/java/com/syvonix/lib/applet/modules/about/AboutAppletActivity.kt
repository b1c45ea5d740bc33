/*
 * Shows an about screen for the current applet, using data from FinAppDataSource. onCreate applies
 * the configured night mode, inflates the layout and sets up the floating window on the root view.
 * init then fills the toolbar, avatar, title, version texts and the optional group section, and
 * initStatusBar colors the status bar last.
 */
package com.syvonix.lib.applet.modules.about

import android.os.Build
import android.os.Bundle
import android.support.v7.widget.Toolbar
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.syvonix.lib.applet.ext.screen.replaceApplet
import com.syvonix.lib.applet.main.FinAppDataSource
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.lib.applet.utils.ThemeUtil
import com.syvonix.uniplugins_mopsdk.R

class AboutAppletActivity : BaseActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Night mode is set on the delegate before setContentView, so it is in place when the layout
    // is inflated.
    ThemeUtil.applyNightMode(delegate, FinAppDataSource.finAppConfig.uiConfig)
    setContentView(R.layout.fin_applet_activity_about_applet)

    configFloatWindow(findViewById<LinearLayout>(R.id.root))

    init()
    initStatusBar()
  }

  private fun init() {
    val toolbar = findViewById<Toolbar>(R.id.toolbar)
    setSupportActionBar(toolbar)

    val actionBar = supportActionBar
    // supportActionBar is nullable, so the up arrow and title are set only when an action bar
    // exists.
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true)
      actionBar.setTitle(getString(R.string.fin_applet_about))
    }

    val ivIcon = findViewById<ImageView>(R.id.ivIcon)
    FinAppDataSource.loadAppAvatar(this, ivIcon)

    val info = FinAppDataSource.finAppInfo

    // The localized template goes through replaceApplet with the configured appletText before it
    // is shown.
    findViewById<TextView>(R.id.tvInfo).text = getString(R.string.fin_applet_applet_info).replaceApplet(FinAppDataSource.finAppConfig.appletText)
    // A null title is shown as an empty string.
    findViewById<TextView>(R.id.tvTitle).text = info.appTitle ?: ""
    findViewById<TextView>(R.id.tvVersion).text = info.appVersion
    findViewById<TextView>(R.id.tvVersionDescription).text = info.appVersionDescription

    // The subject info section is only shown when the applet belongs to a group
    if (info.groupName.isNullOrBlank()) {
      findViewById<View>(R.id.dividerVersionDescription).visibility = View.GONE
      findViewById<TextView>(R.id.tvSubjectInfoLabel).visibility = View.GONE
      findViewById<TextView>(R.id.tvSubjectInfo).visibility = View.GONE
    } else {
      // Visibility is set explicitly in both branches, so each state is reset from whatever the
      // layout declares.
      findViewById<View>(R.id.dividerVersionDescription).visibility = View.VISIBLE
      findViewById<TextView>(R.id.tvSubjectInfoLabel).visibility = View.VISIBLE
      findViewById<TextView>(R.id.tvSubjectInfo).visibility = View.VISIBLE
      findViewById<TextView>(R.id.tvSubjectInfo).text = info.groupName
    }
  }

  private fun initStatusBar() {
    // API 23 and later use the theme-aware getColor, and older versions fall back to the
    // deprecated overload.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      configStatusBar(resources.getColor(R.color.fin_color_bar_auto, theme))
    } else {
      @Suppress("DEPRECATION")
      configStatusBar(resources.getColor(R.color.fin_color_bar_auto))
    }
  }
}
