/*
 * Hosts native map fragments in a FrameLayout that sits over a page, with one child frame per map
 * key. handleEvent rejects empty params and otherwise hands the request to EventHelper.dispatch
 * with NativeMapHandler. The handler's invoke receives either an error String or a typed tuple,
 * and then inserts, removes or resizes the frame for that key. Inserted keys are tracked in
 * nativeMapKeys, so when the container leaves the window their fragments are removed and the keys
 * are reported as removed maps. The container is visible while it has children and hides when the
 * last one goes.
 */
package com.syvonix.lib.applet.nativemap

import android.annotation.SuppressLint
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentActivity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.h.digest.LicenseHasher
import com.syvonix.lib.applet.pagecore.PageView
import com.syvonix.lib.applet.sdk.event.handler.FinEventHandler
import com.syvonix.lib.applet.sdk.event.helper.EventHelper

@SuppressLint("ViewConstructor")
internal class NativeMapContainer(
    private val activity: FragmentActivity,
    private val pageCore: PageView
) : FrameLayout(activity) {

    init {
        // Visibility follows the child count: any added child shows the container, and it becomes
        // GONE once removals leave it with no children.
        setOnHierarchyChangeListener(object : OnHierarchyChangeListener {
            override fun onChildViewRemoved(parent: View?, child: View?) {
                if (childCount < 1) {
                    visibility = GONE
                }
            }

            override fun onChildViewAdded(parent: View?, child: View?) {
                visibility = VISIBLE
            }
        })
    }

    /**
     * Created on the first insert. It holds one entry per insert, duplicates included, and loses
     * one key per removal or all keys on detach.
     */
    private var nativeMapKeys: MutableList<String>? = null

    /**
     * Only the first child tagged with key is changed, and only its width, height, left margin and
     * top margin are copied. For example, a 300x200 child with topMargin 40 that receives 300x200
     * with topMargin 60 gets only its topMargin changed, with a single requestLayout. Identical
     * params cause no layout request.
     */
    private fun updateLayoutParams(key: String, params: LayoutParams) {
        val count = childCount
        for (i in 0 until count) {
            val child = getChildAt(i)
            if (child.tag == key) {
                val lp = child.layoutParams as LayoutParams
                var shouldRequestLayout = false
                if (lp.width != params.width) {
                    lp.width = params.width
                    shouldRequestLayout = true
                }
                if (lp.height != params.height) {
                    lp.height = params.height
                    shouldRequestLayout = true
                }
                if (lp.leftMargin != params.leftMargin) {
                    lp.leftMargin = params.leftMargin
                    shouldRequestLayout = true
                }
                if (lp.topMargin != params.topMargin) {
                    lp.topMargin = params.topMargin
                    shouldRequestLayout = true
                }
                if (shouldRequestLayout) {
                    child.requestLayout()
                }
                break
            }
        }
    }

    /**
     * Dispatches the customRemoveMap event with the key list and no callback id, signed over the
     * same event name and list.
     */
    private fun reportRemovedMaps(removedMaps: List<String>) {
        EventHelper.dispatch(
            ON_CUSTOM_REMOVE_MAP, removedMaps, null,
            LicenseHasher.signWithObject(ON_CUSTOM_REMOVE_MAP, removedMaps)
        )
    }

    private class NativeMapHandler(private val container: NativeMapContainer) : FinEventHandler {

        private object ContainsViewCheck {
            //检测pageCore是否在window上
            fun containsView(viewGroup: ViewGroup, view: View): Boolean {
                // Views are compared by identity, recursing depth-first through ViewGroup children
                // and stopping at the first match.
                if (viewGroup === view) {
                    return true
                }
                val childCount = viewGroup.childCount
                for (i in 0 until childCount) {
                    val child = viewGroup.getChildAt(i)
                    if (child is ViewGroup && containsView(child, view)) {
                        return true
                    }
                }
                return false
            }
        }

        /**
         * Returns true when pageCore is nowhere in the tree under the activity window's decor
         * view.
         */
        private fun isHiddenInWindow(): Boolean {
            //判断原生地图视图是否在当前现实的窗口中
            val decorView = container.activity.window.decorView as ViewGroup
            //是否包含pageCore
            return !ContainsViewCheck.containsView(decorView, container.pageCore)
        }

        override fun invoke(event: String, callbackId: String?, param: Any?) {
            if (param is String) {
                //如果返回参数是String，说明出现异常了
                container.pageCore.invokeCallbackHandler(callbackId, apiFailString(event, param))
                return
            }
            // While the page is outside the window, nothing is changed and no callback is sent. An
            // insert is instead answered by reporting its key as a removed map.
            if (isHiddenInWindow()) {
                //不在当前窗口中则无需处理，直接返回
                if (event == ON_INSERT_NATIVE_MAP) {
                    //参数类型是Triple
                    val key = (param as Triple<String, Fragment, LayoutParams>).first
                    container.reportRemovedMaps(listOf(key))
                }
                return
            }
            // Any other event name falls through with no callback.
            when (event) {
                ON_INSERT_NATIVE_MAP -> insertNativeMap(
                    event,
                    callbackId,
                    param as Triple<String, Fragment, LayoutParams>
                )
                ON_REMOVE_NATIVE_MAP -> removeNativeMap(
                    event,
                    callbackId,
                    param as Pair<String, Fragment>
                )
                ON_UPDATE_NATIVE_MAP -> updateNativeMap(
                    event,
                    callbackId,
                    param as Pair<String, LayoutParams?>
                )
            }
        }

        private fun insertNativeMap(
            event: String,
            callbackId: String?,
            param: Triple<String, Fragment, LayoutParams>
        ) {
            val (key, fragment, params) = param
            if (container.nativeMapKeys == null) {
                container.nativeMapKeys = arrayListOf()
            }
            container.nativeMapKeys!!.add(key)
            // This frame hosts the fragment. Its view id is drawn from generateViewId again and
            // again until it exceeds 100. Its tag is the map key, which removeNativeMap and
            // updateLayoutParams use to find it.
            val parentId = FrameLayout(container.context).apply {
                var id = generateViewId()
                while (id <= 100) {
                    id = generateViewId()
                }
                this.id = id
                tag = key
            }
            container.addView(parentId, params)

            val fm = container.activity.supportFragmentManager
            // The fragment is committed with key as its tag, which onDetachedFromWindow looks up
            // with findFragmentByTag. executePendingTransactions runs the commit immediately, so
            // the fragment is attached before the success callback.
            fm.beginTransaction().replace(parentId.id, fragment, key).commit()
            fm.executePendingTransactions()
            container.pageCore.invokeCallbackHandler(callbackId, apiOkString(event))
        }

        private fun removeNativeMap(
            event: String,
            callbackId: String?,
            param: Pair<String, Fragment>
        ) {
            val (key, fragment) = param
            // Only one occurrence of key leaves the list, and only the first child tagged with key
            // is taken out.
            container.nativeMapKeys?.remove(key)
            val count = container.childCount
            for (i in 0 until count) {
                val view = container.getChildAt(i)
                if (view.tag == key) {
                    //先隐藏，再在之后的消息循环中移除该视图
                    view.visibility = View.GONE
                    // The fragment removal and callback below run synchronously, before this
                    // posted task removes the frame from the container.
                    view.post(RemoveViewTask(this, view))
                    break
                }
            }
            val fm = container.activity.supportFragmentManager
            // The fragment passed in is removed even if no tagged child was found.
            fm.beginTransaction().remove(fragment).commit()
            fm.executePendingTransactions()
            container.pageCore.invokeCallbackHandler(callbackId, apiOkString(event))
        }

        private class RemoveViewTask(
            private val handler: NativeMapHandler,
            private val view: View
        ) : Runnable {
            override fun run() {
                handler.container.removeView(view)
            }
        }

        private fun updateNativeMap(
            event: String,
            callbackId: String?,
            param: Pair<String, LayoutParams?>
        ) {
            val (key, params) = param
            // Null LayoutParams change nothing but still get a success reply.
            params?.let {
                container.updateLayoutParams(key, it)
            }
            container.pageCore.invokeCallbackHandler(callbackId, apiOkString(event))
        }


    }


    /**
     * One handler per container, passed to every dispatch.
     */
    private val eventHandler: NativeMapHandler =
        NativeMapHandler(this)

    fun handleEvent(event: String, paramsStr: String?, callbackId: String?) {
        // Null or empty params are answered at once without dispatching. Anything else is
        // dispatched with a signature over event, params and callback id.
        if (paramsStr == null || paramsStr.isEmpty()) {
            pageCore.invokeCallbackHandler(callbackId, apiFailString(event, ERR_MSG_NULL_PARAMS))
        } else {
            EventHelper.dispatch(
                event,
                paramsStr,
                callbackId,
                eventHandler,
                LicenseHasher.signWithExtra(event, paramsStr, callbackId)
            )
        }
    }

    override fun onDetachedFromWindow() {
        // The local copy allows the null check to smart-cast; keys refers to the same list as the
        // field.
        val nativeMapKeys = nativeMapKeys
        if (nativeMapKeys.isNullOrEmpty().not()) {
            val keys = nativeMapKeys!!
            // Each key's fragment is looked up by the tag set at insert and removed synchronously.
            // Keys with no fragment are skipped but still reported.
            for (k in keys) {
                val fm = activity.supportFragmentManager
                val f = fm.findFragmentByTag(k)
                if (f != null) {
                    fm.beginTransaction().remove(f).commit()
                    fm.executePendingTransactions()
                }
            }
            //在detachedFromWindow时，要将nativeMaps中的节点都删除
            reportRemovedMaps(keys)
            // Clearing comes after the report because keys and the field are one list; clearing
            // first would pass an empty list to reportRemovedMaps.
            nativeMapKeys?.clear()
        }
        super.onDetachedFromWindow()
    }

    companion object {
        private const val ON_CUSTOM_REMOVE_MAP = "customRemoveMap"
        private const val ON_INSERT_NATIVE_MAP = "insertNativeMap"
        private const val ON_REMOVE_NATIVE_MAP = "removeNativeMap"
        private const val ON_UPDATE_NATIVE_MAP = "updateNativeMap"
        private const val ERR_MSG_NULL_PARAMS = "params is null or empty!"
    }
}
