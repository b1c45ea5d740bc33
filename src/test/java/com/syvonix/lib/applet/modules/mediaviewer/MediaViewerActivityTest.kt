/*
 * Starts the media viewer through its start helper from a plain host activity, then checks that
 * the pager holds every item and that the given index is selected.
 */
package com.syvonix.lib.applet.modules.mediaviewer

import android.app.Activity
import android.support.v4.view.ViewPager
import com.syvonix.uniplugins_mopsdk.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MediaViewerActivityTest {

    /**
     * A bare activity that exists only to launch from; its shadow records the intent that start
     * builds.
     */
    private val host = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Test
    fun showsTheMediaListAtTheGivenIndex() {
        val data = arrayListOf(
            MediaViewerData(MediaViewerData.MEDIA_TYPE_IMAGE, "/a.png"),
            MediaViewerData(MediaViewerData.MEDIA_TYPE_IMAGE, "/b.png"),
            MediaViewerData(MediaViewerData.MEDIA_TYPE_IMAGE, "/c.png")
        )
        MediaViewerActivity.start(host, data, 1, null, host.cacheDir.absolutePath)

        val intent = shadowOf(host).nextStartedActivity
        val viewer = Robolectric.buildActivity(MediaViewerActivity::class.java, intent).setup().get()
        val pager = viewer.findViewById<ViewPager>(R.id.view_pager)
        assertEquals(3, pager.adapter!!.count)
        // Index 1 selects the second of the three items, the one at /b.png.
        assertEquals(1, pager.currentItem)
    }
}
