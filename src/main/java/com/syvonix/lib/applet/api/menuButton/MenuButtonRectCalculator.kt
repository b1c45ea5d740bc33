/*
 * Converts the button container's pixel size and position into density-independent rectangles for
 * both screen layouts. It returns them together under "horizontal" and "vertical". Each rectangle
 * is computed for the current orientation and for the rotated one, so the caller gets both without
 * rotating. x comes from the container's on-screen location, while y is the top of the enclosing
 * CapsuleView within its own parent.
 */
package com.syvonix.lib.applet.api.menuButton

import android.app.Activity
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.View
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.page.view.CapsuleView
import com.syvonix.lib.applet.ui.getFloatAppScreenHeight
import com.syvonix.lib.applet.ui.getFloatAppScreenWidth
import com.syvonix.lib.applet.ext.screen.getScreenOrientation
import com.syvonix.lib.applet.ui.getStatusBarHeight
import org.json.JSONObject

class MenuButtonRectCalculator(
    private val activity: Activity
) {
    private val resources by lazy { activity.resources }

    /**
     * Any exception from either branch is caught here, including a failed CapsuleView lookup, so
     * the caller may get an object missing one or both keys instead of an error.
     */
    fun getMenuButtonRect(buttonContainer: View): JSONObject {
        var orientation = activity.getScreenOrientation()
        val displayMetrics = resources.displayMetrics
        val jsonObject = JSONObject()
        try {
            jsonObject.put(
                "horizontal",
                getLandscapeRect(
                    buttonContainer,
                    orientation,
                    displayMetrics
                )
            )
                .put("vertical", getPortraitRect(buttonContainer, orientation, displayMetrics))
            FinAppTrace.d("MenuHandler", "getMenuButtonBoundingClientRect : $jsonObject")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return jsonObject

    }

    private fun getLandscapeRect(
        root: View,
        orientation: Int,
        displayMetrics: DisplayMetrics
    ): JSONObject {
        val density = displayMetrics.density
        val viewWidth = root.width
        val viewHeight = root.height

        //得到宽 高
        val width = (viewWidth / density).toInt()
        // Int pixels divided by the Float density are truncated, for example 160 px at density 3.0
        // gives 53 dp.
        val height = (viewHeight / density).toInt()

        val locations = IntArray(2)
        //得到 x y值
        root.getLocationOnScreen(locations)

        val x = locations[0]
        // findCapsuleView is called here on root, so root itself is never returned even if it is a
        // CapsuleView.
        val y = findCapsuleView(root).top
        //把数据装载到容器中去
        val jsonObject = JSONObject()

        val left: Int
        val top: Int

        // In landscape the on-screen x is used directly; in portrait, x is mapped to where it
        // would sit after rotation.
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            left = (x / density).toInt()
            top = (y / density).toInt()
        } else {
            val screenWidth = activity.getFloatAppScreenWidth()
            val screenHeight = activity.getFloatAppScreenHeight()

            // The right margin is kept, but it is measured against the screen height taken as the
            // new width. For example, width 1080, height 2340, x 900 and view 160 give a margin of
            // 20, newX 2160 and left 720 at density 3.
            val rightVal = (screenWidth - (x + viewWidth))
            val newX = screenHeight - rightVal - viewWidth
            left = (newX / density).toInt()
            top = (y / density).toInt()
        }

        val right = left + width
        val bottom = top + height

        try {
            jsonObject.put("width", width)
                .put("height", height)
                .put("left", left)
                .put("top", top)
                .put("right", right)
                .put("bottom", bottom)

            FinAppTrace.d("MenuHandler", "getLandscape : $jsonObject")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return jsonObject

    }

    /**
     * Mirrors getLandscapeRect with the branches swapped: the remapping applies when the device is
     * in landscape, and portrait uses x directly.
     */
    private fun getPortraitRect(
        root: View,
        orientation: Int,
        displayMetrics: DisplayMetrics
    ): JSONObject {
        val density = displayMetrics.density
        val viewWidth = root.width
        val viewHeight = root.height

        val width = (viewWidth / density).toInt()
        val height = (viewHeight / density).toInt()

        val locations = IntArray(2)
        //得到 x y值
        root.getLocationOnScreen(locations)
        val x = locations[0]
        val y = findCapsuleView(root).top
        //把数据装载到容器中去
        val jsonObject = JSONObject()

        // The portrait top adds the status bar height to y in both branches, unlike the landscape
        // rectangle, which never does.
        val statusBarHeight = activity.getStatusBarHeight()
        val left: Int
        val top: Int

        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            val screenWidth = activity.getFloatAppScreenWidth()
            val screenHeight = activity.getFloatAppScreenHeight()
            val rightVal = (screenWidth - (x + viewWidth))
            val newX = (screenHeight - rightVal - viewWidth)
            left = (newX / density).toInt()
            top = ((y + statusBarHeight) / density).toInt()
        } else {
            left = (x / density).toInt()
            top = ((y + statusBarHeight) / density).toInt()
        }

        val right = left + width
        val bottom = top + height

        try {
            jsonObject.put("width", width)
                .put("height", height)
                .put("left", left)
                .put("top", top)
                .put("right", right)
                .put("bottom", bottom)

            FinAppTrace.d("MenuHandler", "getPortrait : $jsonObject")
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return jsonObject
    }

    /**
     * Walks up the parents until one is a CapsuleView. If none is found, the cast of a non-View or
     * null parent throws, which getMenuButtonRect's catch absorbs.
     */
    private fun findCapsuleView(root: View): View {
        val parent = root.parent
        return if (parent is CapsuleView) parent else findCapsuleView(parent as View)
    }

    companion object {
    }
}
