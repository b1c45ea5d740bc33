/*
 * Hosts native map fragments for a page, each inside its own wrapper FrameLayout tagged with the
 * map id. Requests enter through dispatchEvent: when a custom map handler exists, dispatchMapEvent
 * parses the JSON, lets the handler act, then passes MapEventDispatcher a typed payload; otherwise
 * EventHelper.dispatch gets MapEventDispatcher as its callback. MapEventDispatcher inserts,
 * resizes or removes wrappers and fragments and answers the page through
 * PageCore.invokeCallbackHandler. The mapIds list is filled on insert and trimmed on remove, and
 * onDetachedFromWindow uses it to tear down whatever maps are left.
 */
package com.syvonix.lib.applet.map.nativeview

import android.annotation.SuppressLint
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.license.digest.EventDigest
import com.syvonix.lib.applet.pagecore.PageCore
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper
import com.syvonix.lib.applet.sdk.map.CustomMapEventHandler
import com.syvonix.lib.applet.sdk.map.CustomMapEventHelper
import com.syvonix.lib.applet.d.screen.dipToPixel as dipToPx
import org.json.JSONObject

/**
 * <br>Des: 小程序原生map api实现类
 */
@SuppressLint("ViewConstructor")
internal class NativeMapView(private val activity: FragmentActivity, private val pageCore: PageCore) : FrameLayout(activity) {
    /**
     * Fetched once, on first use, and kept for the life of this view; a null value sends every
     * request down the EventHelper path instead.
     */
    private val customMapEventHandler: CustomMapEventHandler? by lazy {
        CustomMapEventHelper.getEventHandler()
    }
    /**
     * Ids of the maps inserted and not yet removed; stays null until the first insert and is
     * consumed and cleared on detach.
     */
    private var mapIds: MutableList<String>? = null

    /**
     * Serves two roles: dispatchMapEvent calls it directly, and it is handed to
     * EventHelper.dispatch as the callback for results.
     */
    private val eventHandler = MapEventDispatcher()

    init {
        // The container becomes visible when a wrapper is added and gone when the removal callback
        // finds no children.
        setOnHierarchyChangeListener(object : OnHierarchyChangeListener {
            override fun onChildViewRemoved(parent: View?, child: View?) {
                if (childCount < 1) {
                    visibility = View.GONE
                }
            }

            override fun onChildViewAdded(parent: View?, child: View?) {
                visibility = View.VISIBLE
            }
        })
    }

    /**
     * 调用自定义地图API
     */
    private fun dispatchMapEvent(event: String, params: String, callbackId: String?, handler: CustomMapEventHandler) {
        val jsonObject: JSONObject
        try {
            // Invalid JSON fails the call with the exception text, and the handler is never
            // reached.
            jsonObject = JSONObject(params)
        } catch (e: Exception) {
            e.printStackTrace()
            pageCore.invokeCallbackHandler(callbackId, apiFailString(event, e.toString()))
            return
        }
        // optString yields an empty string for a missing key, so an absent mapId and an empty
        // mapId both fail here.
        val mapId: String = jsonObject.optString("mapId").takeIf { it.isNotEmpty() }
                ?: let {
                    pageCore.invokeCallbackHandler(callbackId, apiFailString(event, "mapId is null or empty!"))
                    return
                }
        // An unrecognised event gives a null result and matches nothing in the second when, so no
        // callback is sent at all.
        val result = when (event) {
            "insertNativeMap" -> handler.handleInsertMap(params)
            "removeNativeMap" -> handler.handleRemoveMap(listOf(mapId))
            "updateNativeMap" -> handler.handleUpdateMap(params)
            "updateNativeMapMarkers" -> handler.handleUpdateMapMarkers(params)
            else -> null
        }
        // A non-null errMsg from the handler fails the request before any view or fragment work.
        result?.errMsg?.let {
            pageCore.invokeCallbackHandler(callbackId, apiFailString(event, it))
            return
        }
        when (event) {
            "insertNativeMap" -> {
                // An insert result is expected to be an InsertResult; its fragment is placed using
                // a layout built from "style", which falls back to a 0x0 size.
                val insertResult = result as CustomMapEventHandler.InsertResult
                eventHandler(event, callbackId, Triple(mapId, insertResult.mapFragment, createLayoutParams(jsonObject)))
            }
            "updateNativeMap" -> {
                // parseLayoutParams may return null here, and updateMapStyle then replies ok
                // without touching the layout.
                eventHandler(event, callbackId, Pair(mapId, parseLayoutParams(jsonObject)))
            }
            "removeNativeMap" -> {
                // The lookup depends on insertMapFragment having committed the fragment with mapId
                // as its tag.
                val fragment = activity.supportFragmentManager.findFragmentByTag(mapId)
                if (fragment == null) {
                    pageCore.invokeCallbackHandler(callbackId, apiFailString(event, "map fragment not found, mapId:$mapId"))
                    return
                }
                eventHandler(event, callbackId, Pair(mapId, fragment))
            }
            "updateNativeMapMarkers" -> {
                eventHandler(event, callbackId, null)
            }
        }
    }

    /**
     * Any missing "style" key or field defaults to 0, so an insert without "style" gets a 0x0
     * wrapper at the top-left corner. Each dip value goes through dipToPx.
     */
    private fun createLayoutParams(jsonObject: JSONObject): FrameLayout.LayoutParams {
        var width = 0f
        var height = 0f
        var left = 0f
        var top = 0f
        try {
            val rectJsonObject: JSONObject? = jsonObject.optJSONObject("style")
            if(rectJsonObject != null) {
                width = rectJsonObject.optDouble("width", 0.0).toFloat()
                height = rectJsonObject.optDouble("height", 0.0).toFloat()
                left = rectJsonObject.optDouble("left", 0.0).toFloat()
                top = rectJsonObject.optDouble("top", 0.0).toFloat()
            }
        } catch (e: Exception) {
            e.printStackTrace();
        }
        val layoutParams = FrameLayout.LayoutParams(context.dipToPx(width), context.dipToPx(height))
        layoutParams.leftMargin = context.dipToPx(left)
        layoutParams.topMargin = context.dipToPx(top)
        return layoutParams
    }

    /**
     * Unlike createLayoutParams, a missing "style" object returns null so the existing layout is
     * kept. Inside "style", missing fields still default to 0.
     */
    private fun parseLayoutParams(jsonObject: JSONObject): FrameLayout.LayoutParams? {
        try {
            val rectJsonObject: JSONObject = jsonObject.optJSONObject("style") ?: return null
            val width = rectJsonObject.optDouble("width", 0.0).toFloat()
            val height = rectJsonObject.optDouble("height", 0.0).toFloat()
            val left = rectJsonObject.optDouble("left", 0.0).toFloat()
            val top = rectJsonObject.optDouble("top", 0.0).toFloat()
            val layoutParams = FrameLayout.LayoutParams(context.dipToPx(width), context.dipToPx(height))
            layoutParams.leftMargin = context.dipToPx(left)
            layoutParams.topMargin = context.dipToPx(top)
            return layoutParams
        } catch (e: Exception) {
            e.printStackTrace();
        }
        return null
    }

    /**
     * 更新mapFragment容器布局参数
     */
    private fun updateLayoutParams(tag: String, layoutParams: FrameLayout.LayoutParams) {
        // Only the first wrapper whose tag equals the map id is changed, and requestLayout runs
        // only when at least one of the four values differs.
        for (i in 0 until childCount) {
            val wrapper: View = getChildAt(i)
            if (wrapper.tag != tag) {
                continue
            }
            val params = wrapper.layoutParams as FrameLayout.LayoutParams
            var layoutUpdated = false
            if (params.width != layoutParams.width) {
                layoutUpdated = true
                params.width = layoutParams.width
            }
            if (params.height != layoutParams.height) {
                layoutUpdated = true
                params.height = layoutParams.height
            }
            if (params.leftMargin != layoutParams.leftMargin) {
                layoutUpdated = true
                params.leftMargin = layoutParams.leftMargin
            }
            if (params.topMargin != layoutParams.topMargin) {
                layoutUpdated = true
                params.topMargin = layoutParams.topMargin
            }
            if (layoutUpdated) {
                wrapper.requestLayout()
            }
            break
        }
    }

    /**
     * Tells whichever side owns the maps to drop them: the custom handler directly, or a
     * "customRemoveMap" event through EventHelper with no callback id.
     */
    private fun removeNativeMaps(mapIds: List<String>) {
        val handler = customMapEventHandler
        if (handler == null) {
            EventHelper.dispatch(
                    "customRemoveMap", mapIds, null,
                    EventDigest.buildKeyForObject("customRemoveMap", mapIds)
            )
        } else {
            handler.handleRemoveMap(mapIds)
        }
    }

    /**
     * Public entry point. Empty or null params fail immediately with a callback.
     */
    fun dispatchEvent(event: String, params: String?, callbackId: String?) {
        if (params.isNullOrEmpty()) {
            pageCore.invokeCallbackHandler(callbackId, apiFailString(event, "params is null or empty!"))
            return
        }
        // dispatchMapEvent returns Unit, so let is non-null and the EventHelper branch runs only
        // when there is no custom handler.
        customMapEventHandler?.let {
            dispatchMapEvent(event, params, callbackId, it)
        } ?: EventHelper.dispatch(
                event, params, callbackId, eventHandler,
                EventDigest.buildKey(event, params, callbackId)
        )
    }

    override fun onDetachedFromWindow() {
        // On detach, every tracked fragment is removed, synchronously when possible, then the handler or
        // dispatcher is told to drop the maps. The list is cleared so a later detach does nothing.
        mapIds?.takeIf {
            it.isNotEmpty()
        }?.also {
            it.forEach { mapId ->
                val fragmentManager = activity.supportFragmentManager
                // An id with no fragment is skipped here, but it is still passed to
                // removeNativeMaps below.
                val fragment = fragmentManager.findFragmentByTag(mapId) ?: return@forEach
                // commitAllowingStateLoss lets the removal go through even after the activity has
                // saved its state.
                fragmentManager.beginTransaction().remove(fragment).commitAllowingStateLoss()
                try {
                    // Running pending transactions throws IllegalStateException if the manager is
                    // already executing them; the exception is printed and the removal stays
                    // queued.
                    fragmentManager.executePendingTransactions()
                } catch (e: IllegalStateException) {
                    e.printStackTrace()
                }
            }
            removeNativeMaps(it)
            it.clear()
        }
        super.onDetachedFromWindow()
    }

    private inner class MapEventDispatcher : FinEventHandler {
        /**
         * 判断PageCore是否已不在Activity的视图树中
         */
        private val pageViewDetached: Boolean
            get() {
                // Searches the whole decor view tree, so this is false only while pageCore is
                // still attached somewhere under the window.
                val contentView: ViewGroup = activity.window.decorView as ViewGroup
                val containsPageView = ChildViewFinder.containsView(contentView, pageCore)
                return !containsPageView
            }

        /**
         * 插入原生map view
         */
        private fun insertMapFragment(event: String, callbackId: String?, result: Triple<String, Fragment, FrameLayout.LayoutParams>) {
            // The fragment tag and the wrapper tag are both mapId, and removal and style updates
            // later match on these tags.
            val (mapId, mapFragment, layoutParams) = result
            val mapIds = mapIds ?: ArrayList<String>().also { mapIds = it }
            mapIds.add(mapId)
            val mapWrapper = FrameLayout(context)
            var id = generateViewId()
            while (id <= 100) {
                // 只使用大于100的视图id
                id = generateViewId()
            }
            mapWrapper.setId(id)
            mapWrapper.tag = mapId
            // Adding the wrapper also triggers the hierarchy listener, which makes this container
            // visible.
            addView(mapWrapper, layoutParams)

            val fragmentManager = activity.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.replace(mapWrapper.getId(), mapFragment, mapId)
            transaction.commit()
            // Executing pending transactions attaches the fragment before the ok callback is sent
            // to the page.
            fragmentManager.executePendingTransactions()
            pageCore.invokeCallbackHandler(callbackId, apiOkString(event))
        }

        /**
         * 移除原生map view
         */
        private fun removeMapFragment(event: String, callbackId: String?, result: Pair<String, Fragment>) {
            val (mapId, mapFragment) = result
            // The wrapper is hidden at once, but posting RemoveViewTask delays removeView to a
            // later turn of the message loop instead of this call.
            mapIds?.remove(mapId)
            // 从父容器中移除
            for (i in 0 until childCount) {
                val wrapper: View = getChildAt(i)
                if (wrapper.tag != mapId) {
                    continue
                }
                wrapper.visibility = View.GONE
                wrapper.post(RemoveViewTask(wrapper))
                break
            }
            val fragmentManager = activity.supportFragmentManager
            val transaction = fragmentManager.beginTransaction()
            transaction.remove(mapFragment)
            transaction.commit()
            // The fragment is removed synchronously, so it is gone before the ok callback.
            fragmentManager.executePendingTransactions()
            pageCore.invokeCallbackHandler(callbackId, apiOkString(event))
        }

        /**
         * 更新原生map view的布局大小及边距
         */
        private fun updateMapStyle(event: String, callbackId: String?, result: Pair<String, FrameLayout.LayoutParams?>) {
            val (mapId, layoutParams) = result
            if (layoutParams != null) {
                updateLayoutParams(mapId, layoutParams)
            }
            pageCore.invokeCallbackHandler(callbackId, apiOkString(event))
        }

        /**
         * A String payload carries an error message from the dispatch path and becomes a failure
         * callback.
         */
        override fun invoke(event: String, callbackId: String?, any: Any?) {
            if (any is String) {
                pageCore.invokeCallbackHandler(callbackId, apiFailString(event, any))
                return
            }
            // Once the page has left the window, nothing is applied and no callback is sent. A
            // freshly inserted map is removed again so the handler or dispatcher does not keep it.
            if (pageViewDetached) {
                if (event == "insertNativeMap") {
                    removeNativeMaps(listOf((any as Triple<String, Fragment, FrameLayout.LayoutParams>).first))
                }
                return
            }
            when (event) {
                "insertNativeMap" -> insertMapFragment(event, callbackId, any as Triple<String, Fragment, FrameLayout.LayoutParams>)
                "updateNativeMap" -> updateMapStyle(event, callbackId, any as Pair<String, FrameLayout.LayoutParams?>)
                "removeNativeMap" -> removeMapFragment(event, callbackId, any as Pair<String, Fragment>)
                "updateNativeMapMarkers" -> pageCore.invokeCallbackHandler(callbackId, apiOkString(event))
            }
        }

        // 移除地图容器视图
        private inner class RemoveViewTask(private val view: View) : Runnable {
            override fun run() {
                removeView(view)
            }
        }
    }

    private object ChildViewFinder {
        /**
         * Depth-first search by identity. Only ViewGroup nodes are compared, because leaf children
         * are never checked against view.
         */
        fun containsView(viewGroup: ViewGroup, view: View): Boolean {
            if (viewGroup == view) {
                return true
            }
            for (i in 0 until viewGroup.childCount) {
                val child = viewGroup.getChildAt(i)
                if (child is ViewGroup) {
                    if (containsView(child, view)) {
                        return true
                    }
                }
            }
            return false
        }
    }
}
