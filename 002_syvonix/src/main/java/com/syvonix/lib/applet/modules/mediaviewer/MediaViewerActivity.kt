/*
 * Shows a list of media items in a full-screen pager. start packs the list, the starting index and
 * the cache directory into the intent. If a view is given, it also adds a scene transition from
 * that view. onCreate reads those extras back, sets up the adapter and opens the requested page.
 * It hides the status bar two seconds later, and onBackPressed shows it again.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.view.ViewPager
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.syvonix.lib.applet.d.screen.StatusBarUtils
import com.syvonix.lib.applet.ext.screen.dipToPixel
import com.syvonix.lib.applet.modules.base.BaseActivity
import com.syvonix.uniplugins_mopsdk.R

class MediaViewerActivity : BaseActivity() {

    companion object {

        const val EXTRA_MEDIA_DATA = "mediaData"

        const val EXTRA_INDEX = "index"

        const val EXTRA_MEDIA_FILE_CACHE_DIR = "mediaFileCacheDir"

        fun start(activity: Activity, data: ArrayList<MediaViewerData>?, index: Int, shareElement: View?, mediaFileCacheDir: String) {
            val intent = Intent(activity, MediaViewerActivity::class.java)
                    .putParcelableArrayListExtra(EXTRA_MEDIA_DATA, data)
                    .putExtra(EXTRA_INDEX, index)
                    .putExtra(EXTRA_MEDIA_FILE_CACHE_DIR, mediaFileCacheDir)
            // Without a view there is no shared-element animation, just a plain start.
            if (shareElement == null) {
                activity.startActivity(intent)
            } else {
                // The transition name is a string resource value that is paired with the shared
                // view for the scene animation.
                val transitionName = activity.getString(R.string.fin_applet_share_element)
                ActivityCompat.startActivity(
                        activity, intent, ActivityOptionsCompat.makeSceneTransitionAnimation(
                                activity, shareElement, transitionName
                        ).toBundle()
                )
            }
        }
    }

    private fun configStatusBar(context: Context, window: Window) {
        // 开启全屏安全区域
        StatusBarUtils.enableDisplayCutout(this)
        // Turns on the display cutout first, then makes the status bar translucent so content can
        // extend under it.
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        window.let {
            configStatusBar(this, it)
        }

        setContentView(R.layout.fin_applet_activity_media_viewer)
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED

        // A missing list falls back to an empty list, so the adapter always gets a list.
        val list: ArrayList<MediaViewerData>? = intent.getParcelableArrayListExtra(EXTRA_MEDIA_DATA)
        val index = intent.getIntExtra(EXTRA_INDEX, 0)
        // Throws if the extra is absent; start always supplies it.
        val mediaFileCacheDir = intent.getStringExtra(EXTRA_MEDIA_FILE_CACHE_DIR)!!
        val viewPager = findViewById<ViewPager>(R.id.view_pager)
        viewPager.adapter = MediaViewerAdapter(this, list ?: emptyList(), mediaFileCacheDir)
        // Set after the adapter so the index refers to its pages.
        viewPager.currentItem = index
        // Puts a 16dp gap between pages, converted to pixels.
        viewPager.pageMargin = viewPager.dipToPixel(16f)

        // 隐藏状态栏
        viewPager.postDelayed({
            StatusBarUtils.hideStatusBar(this)
        }, 2000L)

    }

    /**
     * Restores the status bar hidden by the delayed call before finishing.
     */
    override fun onBackPressed() {
        StatusBarUtils.showStatusBar(this)
        super.onBackPressed()
    }
}
