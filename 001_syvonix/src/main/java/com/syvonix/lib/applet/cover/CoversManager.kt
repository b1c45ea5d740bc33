/*
 * Carries out cover commands that arrive as JSON strings with a callback id: insert, update,
 * remove and animate for text, scroll and image covers. Each command parses its params with Gson
 * and finds the target or parent view by tag, looking first in the scroll layout, then in the
 * fixed layout, then in otherParents. It answers through callback.invokeCallbackHandler with an ok
 * or fail string for the method name. Touch, scroll and image-load events from the covers go the
 * other way, built into JSON and sent by subscribeWebViewHandler. Update, remove and animate only
 * act on a view already found under its viewId tag.
 */
package com.syvonix.lib.applet.cover

import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.syvonix.lib.applet.api.apiFailString
import com.syvonix.lib.applet.api.apiOkString
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.modules.ext.dipToPx
import com.syvonix.lib.applet.modules.ext.orDefault
import com.syvonix.lib.applet.modules.ext.orZero
import com.syvonix.lib.applet.page.components.coverview.model.AnimateParams
import com.syvonix.lib.applet.page.components.coverview.model.CoverParams
import com.syvonix.lib.applet.page.components.coverview.model.RemoveParams
import com.syvonix.lib.applet.pagecore.PageCore
import com.google.gson.Gson
import org.json.JSONArray
import org.json.JSONObject

/**
 * With a null callback, commands still change views but no result or event is sent. When
 * touchEnabled is false, covers are built without touch listeners, but image load listeners are
 * still attached.
 */
class CoversManager(
    private val callback: PageCore?,
    private val scrollCoversLayout: CoverContainer,
    private val fixedCoversLayout: CoverContainer,
    private val otherParents: List<FrameLayout>,
    private val touchEnabled: Boolean = true,
    private val onLoad: (() -> Unit)? = null
) : CoverOperations {

    /**
     * Every cover is built with the scroll layout's context, even one placed in the fixed layout.
     */
    private val context by lazy { scrollCoversLayout.context }

    /**
     * One Gson instance, created on the first parse, serves all commands.
     */
    private val gSon by lazy { Gson() }

    /**
     * Looks through otherParents in list order and returns the first parent whose own tag equals
     * viewId, or else the first descendant inside it with that tag. Returns null if nothing
     * matches, and also for an empty list.
     */
    private fun findCoverView(viewId: String?): View? {
        var target: View? = null
        // any is used only to stop at the first hit; the found view is carried out through the
        // captured target variable.
        otherParents.any {
            target = if (it.tag == viewId) it else it.findViewWithTag<View?>(viewId)
            target != null
        }
        return target
    }

    /**
     * A CoverText is built under the parent chosen by insertCover. Without touchEnabled it gets no
     * listener, so its taps are not reported.
     */
    override fun insertTextView(paramString: String?, callbackId: String?) {
        insertCover(paramString, callbackId, "insertTextView") { frameLayout, coverParams ->
            CoverText(
                context, frameLayout, coverParams,
                if (touchEnabled) {
                    object : CoverView.CoverTouchListener {
                        override fun onCoverTouch(cover: CoverView<out CoverChild>, event: MotionEvent) {
                            onCoverTap(cover, event)
                        }
                    }
                } else null
            )
        }
    }

    override fun updateTextView(paramString: String?, callbackId: String?) {
        updateCover(paramString, callbackId, "updateTextView")
    }

    override fun removeTextView(paramString: String?, callbackId: String?) {
        removeCover(paramString, callbackId, "removeTextView")
    }

    override fun insertScrollView(paramString: String?, callbackId: String?) {
        insertCover(paramString, callbackId, "insertScrollView") { frameLayout, coverParams ->
            CoverScrollView(
                context,
                frameLayout,
                coverParams,
                if (touchEnabled) {
                    // Taps go to onCoverTap and moves go to onCoverScroll, so each move reports
                    // the current scrollY.
                    object : CoverScrollView.CoverViewCallback {

                        override fun onCoverTouch(cover: CoverView<out CoverChild>, event: MotionEvent) {
                            onCoverTap(cover, event)
                        }

                        override fun onTouchMove(cover: CoverView<out CoverChild>, event: MotionEvent) {
                            onCoverScroll(cover, event)
                        }

                        override fun onDispatchTouch(cover: CoverView<out CoverChild>, ev: MotionEvent) {
                            ev.action
                        }

                    }
                } else null
            )
        }
    }

    override fun updateScrollView(paramString: String?, callbackId: String?) {
        updateCover(paramString, callbackId, "updateScrollView")
    }

    override fun removeScrollView(paramString: String?, callbackId: String?) {
        removeCover(paramString, callbackId, "removeScrollView")
    }

    override fun insertImageView(paramString: String?, callbackId: String?) {
        insertCover(paramString, callbackId, "insertImageView") { frameLayout, coverParams ->
            CoverImage(context, frameLayout, coverParams,
                if (touchEnabled) {
                    object : CoverView.CoverTouchListener {
                        override fun onCoverTouch(cover: CoverView<out CoverChild>, event: MotionEvent) {
                            onCoverTap(cover, event)
                        }
                    }
                } else null,
                object : CoverImage.OnImageLoadListener {
                    override fun onCoverImageLoad(coverImage: CoverImage, width: Int, height: Int) {
                        // The label calls the manager's method. An unqualified call would resolve
                        // to this listener's own onCoverImageLoad, which has the same signature,
                        // and recurse.
                        this@CoversManager.onCoverImageLoad(coverImage, width, height)
                    }
                }
            )
        }
    }

    override fun updateImageView(paramString: String?, callbackId: String?) {
        updateCover(paramString, callbackId, "updateImageView")
    }

    override fun removeImageView(paramString: String?, callbackId: String?) {
        removeCover(paramString, callbackId, "removeImageView")
    }

    /**
     * Fails when the string is blank or cannot be parsed, when finalStyle is missing, or when
     * viewId matches no CoverView. Otherwise it starts the animation and reports success at once,
     * not when the animation ends.
     */
    override fun animateCoverView(paramString: String?, callbackId: String?) {
        FinAppTrace.d(TAG, "animateCoverView : $paramString, $callbackId")

        if (paramString.isNullOrBlank()) {
            invokeFail(callbackId, "animateCoverView")
            return
        }

        val params = try {
            gSon.fromJson(paramString, AnimateParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (params == null) {
            invokeFail(callbackId, "animateCoverView")
            return
        } else {
            if (params.finalStyle == null) {
                invokeFail(callbackId, "animateCoverView")
                return
            }
        }

        // finalStyle was checked for null just above.
        val finalStyle = params.finalStyle!!
        val viewId = params.viewId

        // Uses the same lookup order as updateCover and removeCover: scroll layout, then fixed
        // layout, then otherParents.
        var targetView = scrollCoversLayout.findViewWithTag<View>(viewId)
        if (targetView == null) {
            targetView = fixedCoversLayout.findViewWithTag(viewId)
        }

        if (targetView == null) {
            targetView = findCoverView(viewId)
        }

        if (targetView == null) {
            invokeFail(callbackId, "animateCoverView")
            return
        } else {
            if (targetView !is CoverView<*>) {
                invokeFail(callbackId, "animateCoverView")
                return
            }
        }

        // After the is check, targetView is a CoverView, so its coverParams can be read.
        val cover = targetView
        val coverParams = cover.coverParams
        // The animation reads the stored position but does not change it, so every later animate
        // call measures from this same starting point.
        val oldPosition = coverParams.position

        // Missing rotate, left and top count as 0, and missing opacity and scales count as 1.
        // Translation is the dp distance from the stored position to the final one, so stored left
        // 10 and final left 30 give translationX of dipToPx(20). A null stored position counts as
        // 0.
        targetView.animate()
            .setDuration(params.duration)
            .rotation(finalStyle.rotate.orZero())
            .alpha(finalStyle.opacity.orDefault(1f))
            .scaleX(finalStyle.scaleX.orDefault(1f))
            .scaleY(finalStyle.scaleY.orDefault(1f))
            .translationX(context.dipToPx(finalStyle.left.orZero() - oldPosition?.left.orZero()))
            .translationY(context.dipToPx(finalStyle.top.orZero() - oldPosition?.top.orZero()))
            .start()

        invokeSuccess(callbackId, "animateCoverView")
    }

    /**
     * Parses CoverParams, chooses the parent, and passes it with the params to constructor, which
     * builds the cover. Success is reported only after constructor returns.
     */
    fun insertCover(
        paramString: String?,
        callbackId: String?,
        methodName: String,
        constructor: (FrameLayout, CoverParams) -> Unit
    ) {
        FinAppTrace.d(TAG, "insert $methodName : $paramString, $callbackId")

        if (paramString.isNullOrBlank()) {
            FinAppTrace.d(TAG, "$methodName : fail with NullOrBlank")
            invokeFail(callbackId, methodName)
            return
        }

        val params = try {
            gSon.fromJson(paramString, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            FinAppTrace.d(TAG, "$methodName : fail with ${e.message}")
            null
        }

        if (params == null) {
            invokeFail(callbackId, methodName)
            return
        }

        // Without a parentId, fixed == true selects the fixed layout; false or a missing value
        // selects the scroll layout.
        val parentId = params.parentId
        if (parentId.isNullOrBlank()) {
            if (params.fixed == true) {
                constructor(fixedCoversLayout, params)
            } else {
                constructor(scrollCoversLayout, params)
            }
        } else {
            // With a parentId, the parent is searched in the scroll layout, then the fixed layout,
            // then otherParents. A view found in otherParents counts only if it is a FrameLayout.
            var parent: FrameLayout? = scrollCoversLayout.findViewWithTag<FrameLayout>(parentId)
            if (parent == null) {
                parent = fixedCoversLayout.findViewWithTag<FrameLayout>(parentId)
            }
            if (parent == null) {
                val view = findCoverView(parentId)
                if (view is FrameLayout) {
                    parent = view
                }
            }
            // An unknown parentId fails the call and nothing is built.
            if (parent == null) {
                FinAppTrace.d(TAG, "$methodName : fail with null parent cover view")
                invokeFail(callbackId, methodName)
                return
            } else {
                constructor(parent, params)
            }
        }
        invokeSuccess(callbackId, methodName)
    }

    /**
     * Parses the full CoverParams, finds the cover by viewId, and hands the params to its
     * applyParams.
     */
    fun updateCover(paramString: String?, callbackId: String?, methodName: String) {
        FinAppTrace.d(TAG, "$methodName : $paramString, $callbackId")

        if (paramString.isNullOrBlank()) {
            invokeFail(callbackId, methodName)
            return
        }

        val params = try {
            gSon.fromJson(paramString, CoverParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (params == null) {
            invokeFail(callbackId, methodName)
            return
        }

        var targetView = scrollCoversLayout.findViewWithTag<View>(params.viewId)
        if (targetView == null) {
            targetView = fixedCoversLayout.findViewWithTag(params.viewId)
        }
        if (targetView == null) {
            targetView = findCoverView(params.viewId)
        }
        if (targetView == null) {
            invokeFail(callbackId, methodName)
            return
        } else {
            // A view that carries the tag but is not a CoverView fails the call instead of being
            // updated.
            if (targetView !is CoverView<*>) {
                invokeFail(callbackId, methodName)
                return
            }
        }

        targetView.applyParams(params)

        invokeSuccess(callbackId, methodName)
    }

    /**
     * Parses RemoveParams, finds the cover by viewId, and detaches it from its parent.
     */
    fun removeCover(paramString: String?, callbackId: String?, methodName: String) {
        FinAppTrace.d(TAG, "$methodName : $paramString, $callbackId")

        if (paramString.isNullOrBlank()) {
            invokeFail(callbackId, methodName)
            return
        }

        val params = try {
            gSon.fromJson(paramString, RemoveParams::class.java)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }

        if (params == null) {
            invokeFail(callbackId, methodName)
            return
        }

        var targetView = scrollCoversLayout.findViewWithTag<View>(params.viewId)
        if (targetView == null) {
            targetView = fixedCoversLayout.findViewWithTag(params.viewId)
        }
        if (targetView == null) {
            targetView = findCoverView(params.viewId)
        }
        if (targetView == null) {
            invokeFail(callbackId, methodName)
            return
        } else {
            if (targetView !is CoverView<*>) {
                invokeFail(callbackId, methodName)
                return
            }
        }

        (targetView.parent as? ViewGroup)?.removeView(targetView)

        // Success is reported even when the cover had no ViewGroup parent and nothing was removed.
        // When the last child leaves a CoverContainer, that container turns GONE.
        invokeSuccess(callbackId, methodName)
    }

    /**
     * The callbackId is passed through unchanged together with the ok string for methodName;
     * nothing happens when callback is null.
     */
    fun invokeSuccess(callbackId: String?, methodName: String) {
        callback?.invokeCallbackHandler(callbackId, apiOkString(methodName))
    }

    fun invokeFail(callbackId: String?, methodName: String) {
        callback?.invokeCallbackHandler(callbackId, apiFailString(methodName))
    }

    /**
     * Sends one touch entry with identifier 0. clientX and clientY come from event.x and event.y,
     * relative to the touched view; pageX and pageY come from rawX and rawY on the screen, both in
     * pixels; force is the pressure. Image covers use their own event name, and every other cover
     * uses the view tap event.
     */
    fun onCoverTap(cover: CoverView<out CoverChild>, event: MotionEvent) {
        val callback = callback ?: return
        val params = cover.coverParams
        val viewId = params.viewId
        FinAppTrace.d(TAG, "onCoverViewTapEvent $viewId $params ${event.actionIndex}")

        val touches = JSONArray()
        touches.put(
            JSONObject()
                .put("clientX", event.x)
                .put("clientY", event.y)
                .put("pageX", event.rawX)
                .put("pageY", event.rawY)
                .put("force", event.pressure)
                .put("identifier", 0)
        )

        val obj = JSONObject().put("viewId", viewId).put("touches", touches)
        callback.subscribeWebViewHandler(
            if (cover is CoverImage) {
                "custom_event_onCoverImageTapEvent"
            } else {
                "custom_event_onCoverViewTapEvent"
            },
            obj.toString()
        )
    }

    /**
     * Only a CoverScrollView produces an event, carrying its scrollY in pixels as scrollTop; other
     * covers send nothing.
     */
    fun onCoverScroll(cover: CoverView<out CoverChild>, event: MotionEvent) {
        val callback = callback ?: return
        val viewId = cover.coverParams.viewId
        FinAppTrace.d(TAG, "onCoverViewScrollEvent $viewId ${event.actionIndex}")

        if (cover is CoverScrollView) {
            val obj = JSONObject()
                .put("viewId", viewId)
                .put("scrollTop", cover.scrollY)
            callback.subscribeWebViewHandler("custom_event_onCoverViewScrollEvent", obj.toString())
        }
    }

    /**
     * A set onLoad takes the place of the web view event: it is called and the method returns, so
     * width and height are then not sent.
     */
    fun onCoverImageLoad(coverImage: CoverImage, width: Int, height: Int) {

        onLoad?.let {
            it()
            return
        }

        // Without onLoad or a callback, the load goes unreported.
        val callback = callback ?: return

        val viewId = coverImage.coverParams.viewId
        FinAppTrace.d(TAG, "onCoverImageViewLoad $viewId, $width, $height")

        val obj = JSONObject()
            .put("viewId", viewId)
            .put("width", width)
            .put("height", height)

        callback.subscribeWebViewHandler("custom_event_onCoverImageViewLoad", obj.toString())

    }

    companion object {
        private const val TAG = "CoversManager"
    }

}
