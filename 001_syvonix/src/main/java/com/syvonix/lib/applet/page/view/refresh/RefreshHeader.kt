/*
 * Contract a refresh layout uses to drive its header: delays, height and drag limits, and
 * callbacks for each pull stage and scroll progress.
 */
package com.syvonix.lib.applet.page.view.refresh

interface RefreshHeader {

    val startDelay: Long
    val endDelay: Long
    val headerHeight: Int
    val maxDragHeight: Int

    fun onReset(refreshLayout: RefreshLayout)
    fun onPrepare(refreshLayout: RefreshLayout)
    fun onRefresh(refreshLayout: RefreshLayout)
    fun onComplete(refreshLayout: RefreshLayout, success: Boolean)
    fun onScroll(refreshLayout: RefreshLayout, offset: Int, percent: Float, isDragging: Boolean)
}
