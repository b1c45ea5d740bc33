package com.syvonix.lib.applet.main

import android.content.Intent
import com.syvonix.lib.applet.page.view.NavigationBar
import com.syvonix.lib.applet.pagecore.AppletPageView

/**
 * What the loader asks of the applet's pages: service events to page web views, the current
 * page's id, results and teardown.
 */
interface IEvenHandler {

    /**
     * The web view id of the current page (0 when there is none); the service's app events are
     * addressed to it.
     */
    fun getCurrentWebViewId(): Int

    /**
     * Called once the service is ready: ends the current page's waiting toast.
     */
    fun stopPage()

    fun notifyPageSubscribe(event: String?, params: String?, viewIds: IntArray?)

    fun notifyWebSubscribe(event: String?, params: String?, viewIds: IntArray?)

    fun findPageByViewId(viewId: Int): AppletPageView?

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?)

    fun getNavigationBar(): NavigationBar?

    fun onDestroy()
}
