/*
 * Turns JSON string commands for text, scroll and image covers into Android views and reports each
 * result through pageCore.invokeCallbackHandler. Insert, update, remove and animate each parse
 * their JSON with one shared Gson instance. They then find the target view by tag, searching the
 * scroll layer first, then the fixed layer, then findCoverView. Each path that returns normally
 * sends exactly one ok or fail result for the given callbackId. Touch, scroll and size callbacks
 * from the covers it builds come back into this class and go out as JSON events through
 * pageCore.subscribeHandler.
 */
package com.syvonix.lib.applet.cover

import android.content.Context
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.dipToPixel
import com.syvonix.lib.applet.ext.screen.orDefault
import com.syvonix.lib.applet.ext.screen.orZero
import com.syvonix.lib.applet.page.components.coverview.model.AnimateParams
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.components.coverview.model.RemoveParams
import com.syvonix.lib.applet.pagecore.PageView
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/**
 * Cover 的管理类
 *
 * @param pageCore PageCore
 */
class CoversManager(private val pageCore: PageView,
                    private val scrollCoversLayout: CoverContainerLayout,
                    private val fixedCoversLayout: CoverContainerLayout,
                    private val otherParents: List<FrameLayout>
) : CoverOperations {

    private val context: Context by lazy { pageCore.getContext() }
    /**
     * Created on first parse and then reused by every parsing method.
     */
    private val gSon: Gson by lazy { Gson() }

    /**
     * Last lookup step for a tag: it checks each of otherParents in list order. A parent matches
     * if its own tag equals the id, otherwise its subtree is searched with findViewWithTag. The
     * first hit wins, and pageCore.findKeyboardAccessory is tried only when nothing matched and
     * the id is non-null.
     */
    private fun findCoverView(coverViewId: String?): View? {
        var coverView: View? = null
        for (parent in otherParents) {
            val coverViewParent: View? = if (parent.tag == coverViewId) {
                parent
            } else {
                parent.findViewWithTag(coverViewId)
            }
            // Overwritten on every pass, so it keeps the latest result, which is null until a
            // match ends the loop.
            coverView = coverViewParent
            if (coverViewParent != null) {
                break
            }
        }
        if (coverView == null) {
            coverView = coverViewId?.let { pageCore.findKeyboardAccessory(it) }
        }
        return coverView
    }

    /**
     * tagView carries the CoverParams JSON; insertCover picks the parent and this lambda only
     * builds the text cover with that parent and forwards its taps.
     */
    override fun insertTextView(tagView: String?, callbackId: String?) {
        insertCover(tagView, callbackId, "insertTextView") { coverParent, coverParams ->
            val cover = TextCoverView(
                    context,
                    coverParent,
                    coverParams,
                    object : Cover.CoverTouchListener {
                        override fun onCoverTouch(cover: Cover<*>, event: MotionEvent) {
                            onCoverViewTapEvent(cover, event)
                        }
                    }
            )
        }
    }

    override fun updateTextView(tagView: String?, callbackId: String?) {
        updateCover(tagView, callbackId, "updateTextView")
    }

    override fun removeTextView(tagView: String?, callbackId: String?) {
        removeCover(tagView, callbackId, "removeTextView")
    }

    /**
     * The scroll cover forwards taps to the tap event and touch moves to the scroll event, which
     * reports its scrollY.
     */
    override fun insertScrollView(tagView: String?, callbackId: String?) {
        insertCover(tagView, callbackId, "insertScrollView") { coverParent, coverParams ->
            val cover = CoverScrollView(
                    context,
                    coverParent,
                    coverParams,
                    object : CoverScrollView.Callback {
                        override fun onCoverTouch(cover: Cover<*>, event: MotionEvent) {
                            onCoverViewTapEvent(cover, event)
                        }

                        override fun onCoverTouchMove(cover: Cover<*>, event: MotionEvent) {
                            onCoverViewScrollEvent(cover, event)
                        }

                        override fun onCoverTouchDispatch(cover: Cover<*>, ev: MotionEvent) {
                            ev.action
                        }

                    }
            )
        }
    }

    override fun updateScrollView(tagView: String?, callbackId: String?) {
        updateCover(tagView, callbackId, "updateScrollView")
    }

    override fun removeScrollView(tagView: String?, callbackId: String?) {
        removeCover(tagView, callbackId, "removeScrollView")
    }

    /**
     * The image cover's onCoverChanged size report becomes the image-load event sent to the page.
     */
    override fun insertImageView(tagView: String?, callbackId: String?) {
        insertCover(tagView, callbackId, "insertImageView") { coverParent, coverParams ->
            val cover = CoverView(
                    context,
                    coverParent,
                    coverParams,
                    object : CoverView.CoverCallback {
                        override fun onCoverTouch(cover: Cover<*>, event: MotionEvent) {
                            onCoverViewTapEvent(cover, event)
                        }

                        override fun onCoverChanged(coverImage: CoverView, width: Int, height: Int) {
                            onCoverImageViewLoad(coverImage, width, height)
                        }

                    }
            )
        }
    }

    override fun updateImageView(tagView: String?, callbackId: String?) {
        updateCover(tagView, callbackId, "updateImageView")
    }

    override fun removeImageView(tagView: String?, callbackId: String?) {
        removeCover(tagView, callbackId, "removeImageView")
    }

    /**
     * Fails if the JSON is blank or cannot be parsed, has no finalStyle, or its viewId finds no
     * view or a view that is not a Cover. Otherwise it starts the animation and reports ok right
     * away, without waiting for the animation to finish.
     */
    override fun animateCoverView(animationData: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "animateCoverView : $animationData, $callbackId")
        if (animationData.isNullOrBlank()) {
            sendApiFail(callbackId, "animateCoverView")
            return
        }
        val animateParams: AnimateParams? = try {
            gSon.fromJson(animationData, AnimateParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (animateParams == null) {
            sendApiFail(callbackId, "animateCoverView")
            return
        }

        val finalStyle = animateParams.finalStyle
        if (finalStyle == null) {
            sendApiFail(callbackId, "animateCoverView")
            return
        }

        val coverViewId = animateParams.viewId

        // 根据TagId来在各个图层寻找CoverView
        val coverView: View? = scrollCoversLayout.findViewWithTag(coverViewId)
                ?: fixedCoversLayout.findViewWithTag(coverViewId)
                ?: findCoverView(coverViewId)

        if (coverView == null) {
            sendApiFail(callbackId, "animateCoverView")
            return
        }

        if (coverView !is Cover<*>) {
            sendApiFail(callbackId, "animateCoverView")
            return
        }

        val coverParams = coverView.coverParams
        // May be null, in which case the translation is measured from 0.
        val currentPosition = coverParams.position
        // 开始执行动画
        coverView.animate()
                .setDuration(animateParams.duration)
                .rotation(finalStyle.rotate.orZero().toFloat())
                .alpha(finalStyle.opacity.orDefault(1.0f).toFloat())
                .scaleX(finalStyle.scaleX.orDefault(1.0f).toFloat())
                .scaleY(finalStyle.scaleY.orDefault(1.0f).toFloat())
                // 使用translation来改变View位置，View的实际布局位置不变
                .translationX(context.dipToPixel(finalStyle.left.orZero().toFloat() - currentPosition?.left.orZero().toFloat()).toFloat())
                .translationY(context.dipToPixel(finalStyle.top.orZero().toFloat() - currentPosition?.top.orZero().toFloat()).toFloat())
                .start()
        // start() returns at once, so ok means the animation has begun.
        sendApiOk(callbackId, "animateCoverView")
    }

    /**
     * Parses CoverParams and chooses the parent for the new cover, then calls constructor with it;
     * the lambdas passed in do not return the built cover. A blank parentId means a top-level
     * cover. fixed == true puts it in fixedCoversLayout, while false or a missing value puts it in
     * scrollCoversLayout. Otherwise the parent is looked up by tag like any other cover.
     */
    override fun insertCover(
        coverData: String?,
        callbackId: String?,
        methodName: String,
        constructor: (coverParent: FrameLayout, coverParams: CoverParams) -> Unit
    ) {
        FinAppTrace.d(TAG, "insert $methodName : $coverData, $callbackId")
        if (coverData.isNullOrBlank()) {
            FinAppTrace.d(TAG, "$methodName : fail with NullOrBlank")
            sendApiFail(callbackId, methodName)
            return
        }
        val viewData: CoverParams? = try {
            gSon.fromJson(coverData, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            FinAppTrace.d(TAG, "$methodName : fail with ${e.message}")
            null
        }
        if (viewData == null) {
            // 传参失败
            sendApiFail(callbackId, methodName)
            return
        }
        val coverParentId = viewData.parentId

        if (coverParentId.isNullOrBlank()) {
            // 第一级的parent Cover View
            if (viewData.fixed == true) {
                constructor(fixedCoversLayout, viewData)
            } else {
                constructor(scrollCoversLayout, viewData)
            }
        } else {
            // 根据TagId来在各个图层寻找CoverView
            val coverParent: FrameLayout? = scrollCoversLayout.findViewWithTag(coverParentId)
                    ?: fixedCoversLayout.findViewWithTag(coverParentId)
                    ?: findCoverView(coverParentId)?.let { target ->
                        if (target is FrameLayout) {
                            target
                        } else {
                            null
                        }
                    }

            if (coverParent == null) {
                FinAppTrace.d(TAG, "$methodName : fail with null parent cover view")
                sendApiFail(callbackId, methodName)
                return
            }
            constructor(coverParent, viewData)
        }
        // Reached only after constructor returns without throwing.
        sendApiOk(callbackId, methodName)
    }

    /**
     * Fails if the JSON is blank or unparseable, or if its viewId does not lead to a Cover.
     * Otherwise the whole parsed CoverParams goes to the cover's applyParams.
     */
    override fun updateCover(tagView: String?, callbackId: String?, methodName: String) {
        FinAppTrace.d(TAG, "$methodName : $tagView, $callbackId")
        if (tagView.isNullOrBlank()) {
            sendApiFail(callbackId, methodName)
            return
        }
        val coverParams: CoverParams? = try {
            gSon.fromJson(tagView, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (coverParams == null) {
            sendApiFail(callbackId, methodName)
            return
        }
        val coverViewId = coverParams.viewId

        // 根据TagId来在各个图层寻找CoverView
        val coverView: View? = scrollCoversLayout.findViewWithTag(coverViewId)
                ?: fixedCoversLayout.findViewWithTag(coverViewId)
                ?: findCoverView(coverViewId)

        if (coverView == null) {
            sendApiFail(callbackId, methodName)
            return
        }
        if (coverView !is Cover<*>) {
            sendApiFail(callbackId, methodName)
            return
        }

        coverView.applyParams(coverParams)

        sendApiOk(callbackId, methodName)
    }

    /**
     * Reads only the viewId from RemoveParams and detaches the Cover from whatever ViewGroup holds
     * it, which may be a layer container or a parent cover. When that parent is a
     * CoverContainerLayout and this was its last child, the container hides itself.
     */
    override fun removeCover(tagView: String?, callbackId: String?, methodName: String) {
        FinAppTrace.d(TAG, "$methodName : $tagView, $callbackId")
        if (tagView.isNullOrBlank()) {
            sendApiFail(callbackId, methodName)
            return
        }
        val removeParams: RemoveParams? = try {
            gSon.fromJson(tagView, RemoveParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (removeParams == null) {
            sendApiFail(callbackId, methodName)
            return
        }

        val coverViewId = removeParams.viewId

        // 根据TagId来在各个图层寻找CoverView
        val coverView: View? = scrollCoversLayout.findViewWithTag(coverViewId)
                ?: fixedCoversLayout.findViewWithTag(coverViewId)
                ?: findCoverView(coverViewId)

        if (coverView == null) {
            sendApiFail(callbackId, methodName)
            return
        }
        if (coverView !is Cover<*>) {
            sendApiFail(callbackId, methodName)
            return
        }

        (coverView.parent as? ViewGroup)?.removeView(coverView)
        // Also sent when the view had no ViewGroup parent and so nothing was detached.
        sendApiOk(callbackId, methodName)
    }

    override fun sendApiOk(callbackId: String?, methodName: String) {
        // callbackId is passed through as given, even when null or blank.
        pageCore.invokeCallbackHandler(callbackId, apiOkString(methodName))
    }

    override fun sendApiFail(callbackId: String?, methodName: String) {
        pageCore.invokeCallbackHandler(callbackId, apiFailString(methodName))
    }

    /**
     * Reports a tap on the first pointer only, with identifier fixed at 0. clientX/Y come from
     * event.x/y, in the receiving view's coordinates, and pageX/Y from rawX/rawY, in screen
     * coordinates. Both are in pixels, not dp.
     */
    override fun onCoverViewTapEvent(cover: Cover<*>, event: MotionEvent) {
        val coverParams = cover.coverParams
        val viewId = coverParams.viewId

        FinAppTrace.d(TAG, "onCoverViewTapEvent $viewId $coverParams ${event.actionIndex}")

        // touches
        // 仅判断第一个手指参数，也就是pointerIndex为0
        val touches = JSONArray().apply {
            put(JSONObject()
                    .put("clientX", event.x)
                    .put("clientY", event.y)
                    .put("pageX", event.rawX)
                    .put("pageY", event.rawY)
                    .put("force", event.pressure)
                    .put("identifier", 0)
            )
        }

        val data = JSONObject()
                .put("viewId", viewId)
                .put("touches", touches)
        // Any CoverView, including a subclass, sends the image-tap event; every other cover sends
        // the view-tap event.
        val subscribeHandlerName = if (cover is CoverView) EVENT_COVER_IMAGE_TAP else EVENT_COVER_VIEW_TAP
        pageCore.subscribeHandler(subscribeHandlerName, data.toString())
    }

    /**
     * Logs every call but sends an event only for a CoverScrollView, reporting its scrollY in
     * pixels as scrollTop.
     */
    override fun onCoverViewScrollEvent(cover: Cover<*>, event: MotionEvent) {
        val viewId = cover.coverParams.viewId
        FinAppTrace.d(TAG, "onCoverViewScrollEvent $viewId ${event.actionIndex}")
        if (cover !is CoverScrollView) {
            return
        }
        val data = JSONObject()
                .put("viewId", viewId)
                .put("scrollTop", cover.scrollY)

        pageCore.subscribeHandler(EVENT_COVER_VIEW_SCROLL, data.toString())
    }

    /**
     * width and height are passed on unchanged from CoverView's onCoverChanged callback.
     */
    override fun onCoverImageViewLoad(coverImage: CoverView, width: Int, height: Int) {
        val viewId = coverImage.coverParams.viewId
        FinAppTrace.d(TAG, "onCoverImageViewLoad $viewId, $width, $height")
        val data = JSONObject()
                .put("viewId", viewId)
                .put("width", width)
                .put("height", height)

        pageCore.subscribeHandler(EVENT_COVER_IMAGE_LOAD, data.toString())
    }

    /**
     * The EVENT_ names are the handler names given to pageCore.subscribeHandler for each kind of
     * cover event.
     */
    companion object {
        private const val TAG = "CoversManager"

        private const val EVENT_COVER_IMAGE_TAP = "custom_event_onCoverImageTapEvent"
        private const val EVENT_COVER_VIEW_TAP = "custom_event_onCoverViewTapEvent"
        private const val EVENT_COVER_VIEW_SCROLL = "custom_event_onCoverViewScrollEvent"
        private const val EVENT_COVER_IMAGE_LOAD = "custom_event_onCoverImageViewLoad"
    }

}
