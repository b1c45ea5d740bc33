/*
 * Shows host-drawn native views in an AppletPage through showNativeView and hideNativeView. The
 * host side is the two classes here: HostView is registered by type name and HostPusher is set as
 * the live pusher. Each tags the view it creates, so a test can tell whose view the page shows.
 * show finds the frame tagged with the nativeViewId and returns its first child. tearDown
 * unregisters the type and clears the pusher class, since the manager outlives each test.
 */
package com.syvonix.lib.applet.nativeview

import android.content.Context
import android.view.View
import android.view.ViewGroup
import com.syvonix.lib.applet.api.impl.NativeViewManagerImpl
import com.syvonix.lib.applet.client.FinAppClient
import com.syvonix.lib.applet.ext.screen.dipToPixel
import com.syvonix.lib.applet.interfaces.ILivePusher
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.LivePusherParams
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.pagecore.AppletPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

@RunWith(RobolectricTestRunner::class)
class NativeViewManagerTest {

    /** A host's custom native view, registered by type. */
    class HostView : INativeView {
        override fun onCreateView(context: Context, params: ShowNativeViewParams, eventChannel: INativeView.EventChannel) =
            View(context).apply { tag = "host view" }

        override fun onUpdateView(context: Context, params: ShowNativeViewParams, view: View) {}

        override fun onDestroyView(context: Context, nativeViewId: String, view: View) {}

        override fun onInvokeNativeViewTask(context: Context, invokeNativeViewTaskParams: InvokeNativeViewTaskParams,
                                            nativeView: View, callback: INativeView.ICallback) {
            // Echoes the task's event name and the view's tag, so the answer proves the task
            // reached the view that onCreateView made.
            callback.onSuccess(mapOf("echo" to "${invokeNativeViewTaskParams.eventName} ${nativeView.tag}"))
        }
    }

    /** A host's live pusher, set for the built-in live-pusher component. */
    class HostPusher : ILivePusher {
        override fun onCreateLivePusher(context: Context, params: LivePusherParams, nativeViewParams: ShowNativeViewParams,
                                        callback: ILivePusher.Callback) = View(context).apply { tag = "host pusher" }

        override fun onUpdateLivePusher(context: Context, params: LivePusherParams?, nativeViewParams: ShowNativeViewParams, view: View) {}

        override fun onDestroyLivePusher(context: Context, nativeViewId: String, view: View) {}

        /**
         * A proxy EventHandler that answers every call with null.
         */
        override fun onCreateEventHandler(context: Context, nativeViewId: String, view: View) =
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(ILivePusher.EventHandler::class.java)) { _, _, _ -> null }
                as ILivePusher.EventHandler
    }

    // FinAppClient.init refuses every SDK key; the page's applet starts behind that check.
    private val page = AppletPage()

    @After
    fun tearDown() {
        page.finish()
        // The host's registry lives as long as the process; the next test starts without these.
        FinAppClient.nativeViewManager.unregisterNativeView("host-view")
        // livePusherClass is private, so reflection sets it back to null.
        NativeViewManagerImpl::class.java.getDeclaredField("livePusherClass").apply { isAccessible = true }
            .set(FinAppClient.nativeViewManager, null)
    }

    private fun show(type: String): View {
        // Every show uses nativeViewId n1 with a 120 by 90 style and empty params.
        page.invoke("showNativeView", """{"id":"1","type":"$type","nativeViewId":"n1","params":{},"style":{"width":120,"height":90}}""")
        return page.view.pageWebView.findViewWithTag<ViewGroup>("n1").getChildAt(0)
    }

    @Test
    fun aLivePlayerViewIsShownAtItsStyleAndHidden() {
        // Besides the size, the style places the frame at top 5 and left 6; the answer echoes the
        // nativeViewId.
        val shown = page.invoke("showNativeView", """{"id":"1","type":"live-player","nativeViewId":"n1",
            "params":{},"style":{"width":120,"height":90,"top":5,"left":6}}""")
        assertEquals("n1", shown.getString("nativeViewId"))

        val frame = page.view.pageWebView.findViewWithTag<ViewGroup>("n1")
        // The style's width is in dip; 120 converts through dipToPixel at the activity's density.
        assertEquals(dipToPixel(page.harness.activity, 120), frame.layoutParams.width)
        // The live player's view is the frame's only child.
        assertEquals(1, frame.childCount)
        assertEquals(View.VISIBLE, (frame.parent as View).visibility)

        assertEquals("n1", page.invoke("hideNativeView", """{"nativeViewId":"n1"}""").getString("nativeViewId"))
        // Hiding removes the frame tagged n1 from the page web view.
        assertNull(page.view.pageWebView.findViewWithTag<View>("n1"))
    }

    @Test
    fun aViewTypeTheHostRegistersIsShownFromItsClass() {
        FinAppClient.nativeViewManager.registerNativeView("host-view", HostView::class.java)
        assertEquals("host view", show("host-view").tag)
    }

    @Test
    fun aTaskTheServiceSendsReachesTheShownViewAndItsAnswerComesBack() {
        FinAppClient.nativeViewManager.registerNativeView("host-view", HostView::class.java)
        show("host-view")

        // The call comes from the service side through the harness, reaches HostView's
        // onInvokeNativeViewTask, and returns the map HostView passed to onSuccess.
        val answer = page.harness.call("invokeNativeViewTask", """{"nativeViewId":"n1","eventName":"play","data":{}}""")

        assertEquals("play host view", answer.getString("echo"))
    }

    @Test
    fun theLivePusherTheHostSetsDrawsTheLivePusherComponent() {
        FinAppClient.nativeViewManager.setLivePusher(HostPusher::class.java)
        // The built-in live-pusher type has no registered class, so it is drawn by the pusher
        // class the host set.
        assertEquals("host pusher", show("live-pusher").tag)
    }
}
