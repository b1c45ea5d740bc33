/*
 * Opens the document viewer under Robolectric and checks the text of the tip it shows first.
 */
package com.syvonix.lib.applet.modules.documentviewer

import android.widget.FrameLayout
import android.widget.TextView
import com.syvonix.uniplugins_mopsdk.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DocumentViewerActivityTest {

    /** Nothing in the program builds its intent; the manifest names it, so it opens by class. */
    @Test
    fun opensWithTheViewerTip() {
        val activity = Robolectric.buildActivity(DocumentViewerActivity::class.java).setup().get()

        // The activity's root holds one FrameLayout, and the tip is that layout's first child, so
        // a change to the viewer's layout order breaks these casts.
        val content = activity.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as FrameLayout
        val tip = content.getChildAt(0) as TextView
        assertEquals(activity.getString(R.string.fin_applet_document_viewer_tip), tip.text.toString())
    }
}
