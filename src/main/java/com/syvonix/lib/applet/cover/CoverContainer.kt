/*
 * Shows itself when a Cover child is added and hides once emptied, driven by a hierarchy listener
 * set in init that reacts to each child add and remove.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout

class CoverContainer @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // A ViewGroup holds one hierarchy listener, so setting another later would replace this
        // one.
        setOnHierarchyChangeListener(object : OnHierarchyChangeListener {

            override fun onChildViewRemoved(parent: View?, child: View?) {
                hideIfEmpty()
            }

            override fun onChildViewAdded(parent: View?, child: View?) {
                showForChild(child)
            }

        })
    }

    private fun showForChild(child: View?) {
        // Only Cover children make it visible; other children leave the visibility as it is.
        if (child is Cover<*>) {
            visibility = View.VISIBLE
        }
    }

    private fun hideIfEmpty() {
        // The container turns GONE only once the last child is gone; removing one of several
        // children leaves it visible.
        if (childCount < 1) {
            visibility = View.GONE
        }
    }

}
