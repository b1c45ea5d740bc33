/*
 * Computes the menu button container's bounding box in dp for both orientations from one
 * measurement taken in the current orientation. getMenuButtonBoundingClientRect reads the
 * orientation and display metrics once and passes them to getLandscapeRect and getPortraitRect.
 * Each of these uses the view's on-screen x, its parent's top and the status bar height. When the
 * screen is in the other orientation, each mirrors x so that the box keeps its distance from the
 * right edge. The results are stored under "horizontal" and "vertical".
 */
package com.syvonix.lib.applet.api.menu

import android.content.Context
import android.content.res.Configuration
import android.util.DisplayMetrics
import android.view.View
import android.widget.RelativeLayout
import com.syvonix.lib.applet.client.FinAppTrace
import com.syvonix.lib.applet.ext.screen.getFloatScreenHeight
import com.syvonix.lib.applet.ext.screen.getFloatScreenWidth
import com.syvonix.lib.applet.ext.screen.getScreenOrientation
import com.syvonix.lib.applet.ext.screen.getStatusBarHeightInPixel
import org.json.JSONObject

internal class MenuButtonRectCalculator(
    private val context: Context
) {

    /**
     * Resources are fetched once, and displayMetrics is read from them on every call.
     */
    private val resourcesLazy by lazy {
        context.resources
    }

    companion object {
        private const val LOG_TAG = "MenuHandler"
    }

    private fun getLandscapeRect(buttonContainer: RelativeLayout, screenOrientation: Int, displayMetrics: DisplayMetrics): JSONObject {
        val density = displayMetrics.density
        val containerWidth = buttonContainer.width
        val containerHeight = buttonContainer.height
        // Pixels are divided by density and truncated toward zero. For example, a 261 px wide
        // container at density 2 gives 130 dp.
        val containerWidthDp = (containerWidth / density).toInt()
        val containerHeightDp = (containerHeight / density).toInt()

        val location = IntArray(2)
        buttonContainer.getLocationOnScreen(location)

        val left: Int
        val top: Int

        val containerX = location[0]
        // The parent's top is measured from its own parent, not from the screen. The cast throws
        // if there is no View parent, and only the try in getMenuButtonBoundingClientRect catches
        // that.
        val parentY = (buttonContainer.parent as View).top

        val landscape = JSONObject()
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            left = (containerX / density).toInt()
            top = (parentY / density).toInt()
        } else {
            // Keep the distance to the right edge when the screen is turned to landscape
            val statusBarHeight = context.getStatusBarHeightInPixel()
            val width = getFloatScreenWidth(context)
            val height = getFloatScreenHeight(context)
            // Gap between the container's right edge and the screen's right edge. For example,
            // width 1080, containerX 780 and containerWidth 260 give 40.
            val containerXInverted = width - (containerX + containerWidth)
            // The long side plus the status bar becomes the landscape width. With height 2200,
            // status bar 80 and density 2, left is (2200 + 80 - 40 - 260) / 2 = 990 dp.
            left = ((height + statusBarHeight - containerXInverted - containerWidth) / density).toInt()
            top = (parentY / density).toInt()
        }
        // right and bottom add the truncated dp sizes to the truncated origin, so they can differ
        // by one from a direct pixel conversion.
        val right = left + containerWidthDp
        val bottom = top + containerHeightDp
        try {
            landscape.put("width", containerWidthDp)
                    .put("height", containerHeightDp)
                    .put("left", left).put("top", top)
                    .put("right", right).put("bottom", bottom)
            FinAppTrace.d(LOG_TAG, "getLandscape : $landscape")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return landscape
    }

    private fun getPortraitRect(buttonContainer: RelativeLayout, screenOrientation: Int, displayMetrics: DisplayMetrics): JSONObject {
        val density = displayMetrics.density
        val containerWidth = buttonContainer.width
        val containerHeight = buttonContainer.height
        val containerWidthDp = (containerWidth / density).toInt()
        val containerHeightDp = (containerHeight / density).toInt()

        val left: Int
        val top: Int

        val location = IntArray(2)
        buttonContainer.getLocationOnScreen(location)
        val containerX = location[0]
        val parentY = (buttonContainer.parent as View).top

        val portrait = JSONObject()
        // The portrait top includes the status bar height, but the landscape top leaves it out.
        val statusBarHeight = context.getStatusBarHeightInPixel()
        if (screenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            // Keep the distance to the right edge when the screen is turned to portrait
            val height = getFloatScreenWidth(context) + statusBarHeight
            val width = getFloatScreenHeight(context)
            // Keeps the right-edge gap. With containerX 1940 and width 260, the gap is 2280 - 2200
            // = 80, and on a 1080 short side at density 2, left is (1080 - 80 - 260) / 2 = 370 dp.
            left = ((width - (height - (containerX + containerWidth)) - containerWidth) / density).toInt()
            top = ((parentY + statusBarHeight) / density).toInt()
        } else {

            left = (containerX / density).toInt()
            top = ((parentY + statusBarHeight) / density).toInt()
        }

        val right = left + containerWidthDp
        val bottom = top + containerHeightDp
        try {
            portrait.put("width", containerWidthDp)
                    .put("height", containerHeightDp)
                    .put("left", left).put("top", top)
                    .put("right", right).put("bottom", bottom)
            FinAppTrace.d(LOG_TAG, "getPortrait : $portrait")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return portrait
    }

    fun getMenuButtonBoundingClientRect(buttonContainer: RelativeLayout): JSONObject {
        val screenOrientation = getScreenOrientation(context)
        val displayMetrics = resourcesLazy.displayMetrics

        val obj = JSONObject()
        // Any exception from either builder, including the parent cast, is caught here. The caller
        // then gets whatever keys were put before the failure, possibly none.
        try {
            obj.put("horizontal", getLandscapeRect(buttonContainer, screenOrientation, displayMetrics))
                    .put("vertical", getPortraitRect(buttonContainer, screenOrientation, displayMetrics))
            FinAppTrace.d(LOG_TAG, "getMenuButtonBoundingClientRect : $obj")
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return obj
    }
}
