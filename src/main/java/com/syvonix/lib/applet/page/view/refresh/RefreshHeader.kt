/*
 * Sets out what a RefreshLayout needs from its header view: size and delay queries, plus callbacks
 * for each refresh stage and for drag progress.
 */
package com.syvonix.lib.applet.page.view.refresh

interface RefreshHeader {
    fun getRefreshDelay(): Long

    fun getReboundDelay(): Long

    fun getViewHeight(): Int

    fun getMaxDragHeight(): Int

    fun onReset(refreshLayout: RefreshLayout)

    fun onPrepare(refreshLayout: RefreshLayout)

    fun onRefresh(refreshLayout: RefreshLayout)

    fun onComplete(refreshLayout: RefreshLayout, isSuccess: Boolean)

    fun onScroll(refreshLayout: RefreshLayout, offset: Int, percent: Float, isRefreshing: Boolean)

}
