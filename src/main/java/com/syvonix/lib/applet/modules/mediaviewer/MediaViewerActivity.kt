/*
 * A full-screen pager for browsing media items. It is launched through start, which packs the item
 * list, a starting index and a cache directory into intent extras. When a shared view is given,
 * the launch uses a scene transition; otherwise the activity starts plainly. onCreate reads the
 * extras back, closes at once if the cache directory is missing, and hands the list to
 * MediaViewerAdapter. The status bar is made translucent, hidden two seconds after setup and shown
 * again on back.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.support.v4.app.ActivityOptionsCompat
import android.support.v4.view.ViewPager
import android.view.View
import android.view.Window
import android.view.WindowManager
import com.syvonix.lib.applet.R
import com.syvonix.lib.applet.ui.enableDisplayCutout
import com.syvonix.lib.applet.ui.hideStatusBar
import com.syvonix.lib.applet.ui.showStatusBar
import com.syvonix.lib.applet.ext.screen.dipToPixel as dipToPx
import com.syvonix.lib.applet.modules.base.BaseActivity

class MediaViewerActivity : BaseActivity() {

    companion object {

        fun start(
            activity: Activity,
            data: ArrayList<MediaViewerData>?,
            index: Int,
            shareElement: View?,
            mediaFileCacheDir: String
        ) {
            val intent = Intent(activity, MediaViewerActivity::class.java)
                .putParcelableArrayListExtra(
                    EXTRA_MEDIA_DATA, data
                )
                .putExtra(EXTRA_INDEX, index)
                .putExtra(EXTRA_MEDIA_FILE_CACHE_DIR, mediaFileCacheDir)
            if (shareElement == null) {
                activity.startActivity(intent)
            } else {
                // The shared element animation pairs the views by this transition name.
                val shareElementName = activity.getString(R.string.fin_applet_share_element)
                ActivityCompat.startActivity(
                    activity,
                    intent,
                    ActivityOptionsCompat.makeSceneTransitionAnimation(
                        activity,
                        shareElement,
                        shareElementName
                    ).toBundle()
                )
            }
        }

        /**
         * These extra keys are shared by start and onCreate, so changing one side alone breaks the
         * handoff.
         */
        const val EXTRA_MEDIA_DATA = "mediaData"
        const val EXTRA_INDEX = "index"
        const val EXTRA_MEDIA_FILE_CACHE_DIR = "mediaFileCacheDir"

    }

    private fun configStatusBar(context: Context, window: Window) {
        enableDisplayCutout()
        window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configStatusBar(this, window)
        setContentView(R.layout.fin_applet_activity_media_viewer)
        requestedOrientation = android.content.pm.ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
        val data = intent.getParcelableArrayListExtra<MediaViewerData>(EXTRA_MEDIA_DATA)
        val index = intent.getIntExtra(EXTRA_INDEX, 0)
        val mediaFileCacheDir = intent.getStringExtra(EXTRA_MEDIA_FILE_CACHE_DIR)

        // The adapter takes a non-null cache directory, so without one the activity closes before
        // showing anything.
        if (mediaFileCacheDir == null) {
            finish()
            return
        }

        val viewPager = findViewById<View>(R.id.view_pager) as ViewPager
        // A missing list becomes an empty one, so the pager simply shows no pages.
        viewPager.adapter = MediaViewerAdapter(this, data ?: emptyList(), mediaFileCacheDir)
        viewPager.currentItem = index
        // Sets a 16 dp gap between neighbouring pages, converted to pixels.
        viewPager.pageMargin = dipToPx(viewPager, 16f)
        viewPager.postDelayed({
            hideStatusBar()
        }, 2000)
    }

    /**
     * Brings back the status bar that the delayed call in onCreate hid, before the activity
     * closes.
     */
    override fun onBackPressed() {
        showStatusBar()
        super.onBackPressed()
    }

}
