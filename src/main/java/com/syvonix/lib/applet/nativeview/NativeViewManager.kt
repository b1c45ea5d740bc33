/*
 * Hosts native Android views over a page in the overlay nativeLayout, driven by calls that pass
 * JSON parameters and a callback id. showNativeView parses the parameters, builds a positioned
 * wrapper layout, creates the view class for the given type, and records both under nativeViewId.
 * Update, hide and task calls look those records up by the same id. Results go back through
 * pageCore.invokeCallbackHandler, and view events go through subscribeHandler. After hide removes
 * both entries, later calls for that id return without doing anything.
 */
package com.syvonix.lib.applet.nativeview

import android.view.View
import android.widget.FrameLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.dipToPixel
import com.syvonix.lib.applet.interfaces.ICallback
import com.syvonix.lib.applet.interfaces.INativeView
import com.syvonix.lib.applet.main.FinAppHomeActivity
import com.syvonix.lib.applet.model.HideNativeViewParams
import com.syvonix.lib.applet.model.InvokeNativeViewTaskParams
import com.syvonix.lib.applet.model.NativeViewEvent
import com.syvonix.lib.applet.model.ShowNativeViewParams
import com.syvonix.lib.applet.modules.common.gSon
import com.syvonix.lib.applet.nativeview.CameraNativeView
import com.syvonix.lib.applet.nativeview.LivePlayerNativeView
import com.syvonix.lib.applet.nativeview.LivePusherNativeView
import com.syvonix.lib.applet.pagecore.PageView
import com.google.gson.JsonObject
import org.json.JSONObject

internal class NativeViewManager(
    private val activity: FinAppHomeActivity,
    private val pageCore: PageView,
    private val nativeLayout: FrameLayout
) {

    companion object {
        private const val TAG_NATIVE = "NativeView"
    }

    /**
     * Wrapper layouts keyed by nativeViewId; an entry lives from show until hide, even when no
     * view class was found for the type.
     */
    private val pageLayouts = LinkedHashMap<String, FrameLayout>()
    /**
     * Holds only ids whose type resolved to a class, so an id can be in pageLayouts but missing
     * here.
     */
    private val nativeViews = LinkedHashMap<String, INativeView>()
    /**
     * Built-in types are looked up before the container's registry, so a registered view with one
     * of these type names is never used.
     */
    private val viewClassNames = mapOf(
        "live-player" to LivePlayerNativeView::class.java.name,
        "live-pusher" to LivePusherNativeView::class.java.name,
        "camera" to CameraNativeView::class.java.name
    )

    fun showNativeView(params: String?, callbackId: String?) {
        FinAppTrace.d(TAG_NATIVE, "showNativeView $params, $callbackId")
        // If parsing fails, the method returns before invoking the callback, so the caller gets no
        // reply.
        val data = try {
            gSon.fromJson(params, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            // malformed params are ignored
            return
        }
        val parentLayout = FrameLayout(activity)
        // Style, width and height are required: the !! operators throw here, outside the try, when
        // any of them is missing.
        val style = data.style!!
        val lp = FrameLayout.LayoutParams(
            activity.dipToPixel(style.width!!),
            activity.dipToPixel(style.height!!)
        )
        // A missing top or left becomes 0 dp; for example, top 20 with no left places the wrapper
        // 20 dp below the overlay's top-left corner.
        lp.topMargin = activity.dipToPixel(style.top ?: 0f)
        lp.leftMargin = activity.dipToPixel(style.left ?: 0f)
        parentLayout.layoutParams = lp
        parentLayout.tag = data.nativeViewId
        // The overlay is made visible on every show, and nothing in this class hides it again.
        nativeLayout.visibility = View.VISIBLE

        var className = viewClassNames[data.type]
        if (className == null) {
            className = activity.finAppletContainer.getRegisterNativeViews()?.get(data.type)
        }
        // When no class name is found, the empty wrapper is still added and the callback still
        // returns the id.
        if (!className.isNullOrEmpty()) {
            // The class needs a public no-argument constructor; lookup or instantiation errors are
            // not caught and propagate to the caller.
            val clazz = Class.forName(className)
            val nativeView = clazz.newInstance() as INativeView
            // A repeated id replaces both map entries, while the earlier wrapper stays in
            // nativeLayout.
            nativeViews[data.nativeViewId] = nativeView
            val nativeViewLp = FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
            )
            // The created view becomes child 0 of the wrapper, and the later methods hand that
            // child back to it. Its events are tagged with this id and sent as
            // custom_event_onNativeViewTask.
            parentLayout.addView(nativeView.onCreateView(activity, data, object : INativeView.EventChannel {
                override fun send(eventName: String, detail: Map<String, Any>) {
                    val event = NativeViewEvent(eventName, data.nativeViewId, detail)
                    pageCore.subscribeHandler(
                        "custom_event_onNativeViewTask",
                        gSon.toJson(event)
                    )
                }
            }), nativeViewLp)
        }

        nativeLayout.addView(parentLayout)
        pageLayouts[data.nativeViewId] = parentLayout
        val json = JsonObject()
        json.addProperty("nativeViewId", data.nativeViewId)
        pageCore.invokeCallbackHandler(callbackId, json.toString())
    }

    fun updateNativeView(params: String?, callbackId: String?) {
        FinAppTrace.d(TAG_NATIVE, "updateNativeView $params, $callbackId")
        val data = try {
            gSon.fromJson(params, ShowNativeViewParams::class.java)
        } catch (e: Exception) {
            // malformed params are ignored
            return
        }
        // An unknown id returns without a callback.
        val parentLayout = pageLayouts[data.nativeViewId] ?: return

        // Only the style fields that are present change; for example, a style with just top 40
        // moves the view and keeps its size.
        data.style?.let { style ->
            val lp = parentLayout.layoutParams as FrameLayout.LayoutParams
            style.width?.let { lp.width = activity.dipToPixel(it) }
            style.height?.let { lp.height = activity.dipToPixel(it) }
            style.top?.let { lp.topMargin = activity.dipToPixel(it) }
            style.left?.let { lp.leftMargin = activity.dipToPixel(it) }
            parentLayout.requestLayout()
        }

        val nativeView = nativeViews[data.nativeViewId]
        val childLayout = parentLayout.getChildAt(0)
        if (nativeView != null && childLayout != null) {
            nativeView.onUpdateView(activity, data, childLayout)
        }

        val json = JsonObject()
        json.addProperty("nativeViewId", data.nativeViewId)
        pageCore.invokeCallbackHandler(callbackId, json.toString())
    }

    fun hideNativeView(params: String?, callbackId: String?) {
        FinAppTrace.d(TAG_NATIVE, "hideNativeView $params, $callbackId")
        val data = try {
            gSon.fromJson(params, HideNativeViewParams::class.java)
        } catch (e: Exception) {
            // malformed params are ignored
            return
        }
        // An unknown id returns without a callback and removes nothing.
        val layout = pageLayouts[data.nativeViewId] ?: return
        val nativeView = nativeViews[data.nativeViewId]
        if (nativeView != null) {
            val childLayout = layout.getChildAt(0)
            // onDestroyView runs while the view is still attached, before the wrapper leaves the
            // overlay.
            if (childLayout != null) {
                nativeView.onDestroyView(activity, data.nativeViewId, childLayout)
            }
            nativeViews.remove(data.nativeViewId)
        }
        // The wrapper entry is removed even when no native view existed for this id.
        pageLayouts.remove(data.nativeViewId)
        nativeLayout.removeView(layout)
        val json = JsonObject()
        json.addProperty("nativeViewId", data.nativeViewId)
        pageCore.invokeCallbackHandler(callbackId, json.toString())
    }

    /**
     * The result maps get an errMsg key added. For example, onSuccess({"zoom":2}) replies with
     * {"zoom":2,"errMsg":"invokeNativeViewTask:ok"}, and any errMsg the view supplied is
     * overwritten. If there is no view for the id, the callback is never called.
     */
    fun invokeNativeViewTask(params: String?, callbackId: String?) {
        FinAppTrace.d(TAG_NATIVE, "invokeNativeViewTask $params, $callbackId")
        val data = try {
            gSon.fromJson(params, InvokeNativeViewTaskParams::class.java)
        } catch (e: Exception) {
            // malformed params are ignored
            return
        }
        val parentLayout = pageLayouts[data.nativeViewId] ?: return
        val nativeView = nativeViews[data.nativeViewId]
        val child = parentLayout.getChildAt(0)
        if (nativeView != null && child != null) {
            nativeView.onInvokeNativeViewTask(activity, data, child, object : INativeView.ICallback {
                override fun onSuccess(data: Map<String, Any>) {
                    // The map is copied into a mutable one because the view's map may be
                    // read-only.
                    val newData = data.toMutableMap()
                    newData["errMsg"] = "invokeNativeViewTask:ok"
                    pageCore.invokeCallbackHandler(callbackId, gSon.toJson(newData))
                }

                override fun onFail(data: Map<String, Any>) {
                    val newData = data.toMutableMap()
                    newData["errMsg"] = "invokeNativeViewTask:fail"
                    pageCore.invokeCallbackHandler(callbackId, gSon.toJson(newData))
                }
            })
        }
    }

    /**
     * Does the same lookup as the callback-id variant, but passes results to an ICallback as
     * JSONObject without adding errMsg.
     */
    fun invokeNativeViewTask(params: String, callback: ICallback) {
        FinAppTrace.d(TAG_NATIVE, "invokeNativeViewTask $params")
        val data = try {
            gSon.fromJson(params, InvokeNativeViewTaskParams::class.java)
        } catch (e: Exception) {
            // malformed params are ignored
            return
        }
        val parentLayout = pageLayouts[data.nativeViewId] ?: return
        val nativeView = nativeViews[data.nativeViewId]
        val child = parentLayout.getChildAt(0)
        if (nativeView != null && child != null) {
            nativeView.onInvokeNativeViewTask(activity, data, child, JsonCallbackAdapter(callback))
        }
    }

    /**
     * Wraps the view's result maps in org.json JSONObject before passing them on unchanged.
     */
    private class JsonCallbackAdapter(private val callback: ICallback) : INativeView.ICallback {
        override fun onSuccess(data: Map<String, Any>) {
            callback.onSuccess(JSONObject(data))
        }

        override fun onFail(data: Map<String, Any>) {
            callback.onFail(JSONObject(data))
        }
    }

}
