/*
 * Makes a FrameLayout show itself whenever a child view is added and set itself GONE when a
 * removal leaves childCount below one, using a hierarchy listener installed at construction.
 */
package com.syvonix.lib.applet.accessory

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class AccessoryContainer @JvmOverloads constructor(
        context: Context,
        attrs: AttributeSet? = null,
        defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    init {
        // A ViewGroup keeps only one hierarchy listener, so setting another on this container
        // would replace this one and stop the automatic showing and hiding.
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewRemoved(parent: View?, child: View?) {
                hideIfEmpty()
            }

            override fun onChildViewAdded(parent: View?, child: View?) {
                updateVisibility(child)
            }
        })
    }

    private fun updateVisibility(view: View?) {
        if (view == null) {
            return
        }
        visibility = VISIBLE
    }

    private fun hideIfEmpty() {
        if (childCount < 1) {
            visibility = GONE
        }
    }
}
