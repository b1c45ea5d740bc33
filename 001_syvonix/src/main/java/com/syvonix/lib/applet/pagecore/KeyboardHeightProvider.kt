/*
 * Measures the soft keyboard height by placing transparent popup windows over an activity and
 * reading the window's visible display frame. show() first displays a full-screen popup whose
 * first layout records the keyboard-free bottom edge for both orientations. It then swaps to a
 * zero-width observer popup whose layout changes drive detection. Each layout compares the current
 * visible bottom against the stored baseline and pushes changes in height, orientation or shown
 * state to every registered KeyboardHeightObserver. Orientation changes are announced separately,
 * before the height check.
 */
package com.syvonix.lib.applet.pagecore

import android.app.Activity
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.Rect
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.view.View.OnLayoutChangeListener
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.PopupWindow
import android.widget.TextView
import com.syvonix.lib.applet.ui.DensityUtils
import com.syvonix.lib.applet.d.screen.copyForEach as forEachCopy
import java.util.LinkedList
import kotlin.math.abs

class KeyboardHeightProvider(activity: Activity) {
    private val keyboardPopup: PopupWindow
    private val observerPopup: PopupWindow
    private val layoutListener: OnLayoutChangeListener
    /**
     * Keyboard-free visible-frame bottom for each orientation, filled in by show(); -1 until the
     * measuring popup has laid out.
     */
    private var portraitHeight = -1
    private var landscapeHeight = -1
    /**
     * Together with orientation and keyboardShown, this is the last state delivered, used to
     * suppress repeated notifications.
     */
    private var lastHeight = -1
    private var orientation: Int
    private var keyboardShown = false
    private val observers = LinkedList<KeyboardHeightObserver>()

    init {
        // Full-screen popup used only once, to take the baseline measurement before any keyboard
        // is shown.
        keyboardPopup = PopupWindow(activity).apply {
            width = ViewGroup.LayoutParams.MATCH_PARENT
            height = ViewGroup.LayoutParams.MATCH_PARENT
            contentView = if (isDebugMode()) {
                val textView = TextView(activity)
                val drawable = GradientDrawable()
                drawable.setStroke(
                    DensityUtils.dp2px(1, activity),
                    Color.LTGRAY,
                    DensityUtils.dp2px(4, activity),
                    DensityUtils.dp2px(4, activity)
                )
                textView.background = drawable
                textView
            } else {
                View(activity)
            }
            // With adjust-resize and INPUT_METHOD_NEEDED the popup is laid out against the
            // keyboard, so its visible frame shrinks when the keyboard opens.
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
            if (Build.VERSION.SDK_INT >= 21) {
                elevation = 0f
            }
            setBackgroundDrawable(ColorDrawable(0))
        }

        observerPopup = PopupWindow(activity).apply {
            // In non-debug mode the width is 0, so the popup covers nothing while still spanning
            // the full height to track the visible frame.
            width =
                if (isDebugMode()) DensityUtils.dp2px(16, activity) else 0
            height = ViewGroup.LayoutParams.MATCH_PARENT
            contentView = if (isDebugMode()) {
                val textView = TextView(activity)
                val drawable = GradientDrawable()
                drawable.setStroke(
                    DensityUtils.dp2px(1, activity),
                    Color.LTGRAY,
                    DensityUtils.dp2px(4, activity),
                    DensityUtils.dp2px(4, activity)
                )
                textView.background = drawable
                textView.gravity = Gravity.CENTER
                textView.text = "键盘高度检测器"
                textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
                textView
            } else {
                View(activity)
            }
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
            if (Build.VERSION.SDK_INT >= 21) {
                elevation = 0f
            }
            setBackgroundDrawable(ColorDrawable(0))
        }

        layoutListener = object : OnLayoutChangeListener {
            // Orientation captured at construction, so the first layout after a rotation is
            // recognised as a change.
            private var savedOrientation = getOrientation()
            private val visibleFrame = Rect()

            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // All-zero old bounds mean this is the first layout, with no earlier layout to
                // compare, so it is skipped.
                if (oldLeft == 0 && oldTop == 0 && oldRight == 0 && oldBottom == 0) {
                    return
                }
                // Observers hear about the rotation before any height update that the rotation
                // causes.
                if (getOrientation() != savedOrientation) {
                    notifyObservers(savedOrientation, getOrientation())
                    savedOrientation = getOrientation()
                }
                observerPopup.contentView.getWindowVisibleDisplayFrame(visibleFrame)
                when (getOrientation()) {
                    Configuration.ORIENTATION_PORTRAIT -> {
                        // Example: portraitHeight 2000, visible bottom 1200 gives dif -800 and h
                        // 800, which is at least 2000/6 = 333, so the keyboard is shown with
                        // height 800. A bottom of 2000 gives dif 0, which means hidden with height
                        // 0. A bottom of 1900 gives h 100, below the threshold, so nothing
                        // changes.
                        val dif = visibleFrame.bottom - portraitHeight
                        val h = abs(dif)
                        when {
                            dif >= 0 -> updateKeyboardState(0, getOrientation(), false)
                            h >= (portraitHeight / 6) -> updateKeyboardState(
                                h,
                                getOrientation(),
                                true
                            )
                        }
                    }
                    Configuration.ORIENTATION_LANDSCAPE -> {
                        val dif = visibleFrame.bottom - landscapeHeight
                        val h = abs(dif)
                        when {
                            dif >= 0 -> updateKeyboardState(0, getOrientation(), false)
                            h >= (landscapeHeight / 6) -> updateKeyboardState(
                                h,
                                getOrientation(),
                                true
                            )
                        }
                    }
                }
            }
        }

        orientation = getOrientation()
    }

    private fun getActivity(): Activity {
        return observerPopup.contentView.context as Activity
    }

    private fun getDecorView(): View {
        return getActivity().window.decorView
    }

    private fun getOrientation(): Int {
        return getActivity().resources.configuration.orientation
    }

    /**
     * Notifies only when the height, orientation or shown flag differs from the last delivered
     * state, then stores the new state before calling observers.
     */
    private fun updateKeyboardState(height: Int, newOrientation: Int, shown: Boolean) {
        if (height != lastHeight || newOrientation != orientation || shown != keyboardShown) {
            lastHeight = height
            orientation = newOrientation
            keyboardShown = shown
            observers.forEachCopy { it.onKeyboardHeightChanged(height, newOrientation, shown) }
        }
    }

    private fun notifyObservers(oldOrientation: Int, newOrientation: Int) {
        observers.forEachCopy { it.onOrientationChanged(oldOrientation, newOrientation) }
    }

    fun getLastHeight(): Int {
        return lastHeight
    }

    /**
     * Lets a caller push a height directly, using the current orientation. The same duplicate
     * check applies.
     */
    fun setKeyboardHeight(height: Int, shown: Boolean) {
        updateKeyboardState(height, getOrientation(), shown)
    }

    fun show() {
        // 先用全屏弹窗记录无键盘时的可见区域，再切换到观察弹窗监听布局变化
        keyboardPopup.contentView.addOnLayoutChangeListener(object : OnLayoutChangeListener {
            private val visibleFrame = Rect()
            override fun onLayoutChange(
                v: View?,
                left: Int,
                top: Int,
                right: Int,
                bottom: Int,
                oldLeft: Int,
                oldTop: Int,
                oldRight: Int,
                oldBottom: Int
            ) {
                // Runs only on the measuring popup's first layout, identified by all-zero old
                // bounds.
                if (oldLeft == 0 && oldTop == 0 && oldRight == 0 && oldBottom == 0) {
                    keyboardPopup.contentView.getWindowVisibleDisplayFrame(visibleFrame)
                    when (getOrientation()) {
                        Configuration.ORIENTATION_PORTRAIT -> {
                            portraitHeight = visibleFrame.bottom
                            // The width of the visible frame in one orientation is taken as the
                            // keyboard-free bottom for the other orientation.
                            landscapeHeight = visibleFrame.right
                        }
                        Configuration.ORIENTATION_LANDSCAPE -> {
                            portraitHeight = visibleFrame.right
                            landscapeHeight = visibleFrame.bottom
                        }
                    }
                    // The listener removes itself so the baseline is measured once, then hands
                    // over to the observer popup.
                    keyboardPopup.contentView.removeOnLayoutChangeListener(this)
                    keyboardPopup.dismiss()
                    observerPopup.contentView.addOnLayoutChangeListener(layoutListener)
                    observerPopup.showAtLocation(getDecorView(), Gravity.NO_GRAVITY, 0, 0)
                }
            }
        })
        // The measuring popup's first layout triggers the listener above, which completes the
        // setup.
        keyboardPopup.showAtLocation(getDecorView(), Gravity.NO_GRAVITY, 0, 0)
    }

    /**
     * Stops detection by detaching the layout listener and then dismissing the observer popup.
     * Registered observers are kept.
     */
    fun dismiss2() {
        observerPopup.contentView.removeOnLayoutChangeListener(layoutListener)
        observerPopup.dismiss()
    }

    /**
     * Duplicates are ignored, so each observer receives a single callback per change.
     */
    fun addObserver(observer: KeyboardHeightObserver) {
        if (observers.contains(observer)) {
            return
        }
        observers.add(observer)
    }

    fun removeObserver(observer: KeyboardHeightObserver) {
        if (!observers.contains(observer)) {
            return
        }
        observers.remove(observer)
    }

    /**
     * This always returns false, so the popups are built with plain empty Views.
     */
    private fun isDebugMode(): Boolean {
        return false
    }

    companion object {
    }
}
