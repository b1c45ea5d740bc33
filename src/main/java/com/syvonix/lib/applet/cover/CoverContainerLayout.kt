/*
 * A FrameLayout whose visibility follows its children: adding a Cover child makes it VISIBLE, and
 * removing a child makes it GONE once no children remain. Adding any other kind of child leaves
 * visibility unchanged.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

/**
 * 封面容器：加入封面子View时显示，没有子View时隐藏
 */
class CoverContainerLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) :
    FrameLayout(context, attrs, defStyleAttr) {

    init {
        // This is the one hierarchy listener the view holds, so setting another listener on this
        // view would replace it and stop the show/hide behaviour.
        setOnHierarchyChangeListener(object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewRemoved(parent: View?, child: View?) {
                // 子View为0时隐藏
                hideWhenEmpty()
            }

            override fun onChildViewAdded(parent: View?, child: View?) {
                showForCover(child)
            }
        })
    }

    private fun showForCover(view: View?) {
        // A non-Cover child, or a null one, does not make the container visible.
        if (view is Cover<*>) {
            visibility = View.VISIBLE
        }
    }

    private fun hideWhenEmpty() {
        // This runs after each removal, so the view becomes GONE only when the last child has
        // gone.
        if (childCount < 1) {
            this.visibility = View.GONE
        }
    }
}
