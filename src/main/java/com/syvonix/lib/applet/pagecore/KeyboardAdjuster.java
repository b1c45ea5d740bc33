/*
 * Keeps a page's content above the soft keyboard by growing the bottom padding of the first child
 * of the window's content frame, instead of letting the window resize. register creates one shared
 * instance, stores the Application for the static bar-height lookups, and attaches a global layout
 * listener through attachToActivity and adjustWindow. When the hidden part of the content changes,
 * the listener sets the padding to the original bottom padding plus the computed keyboard height.
 * onPause removes the listener and restores the original padding, and onResume attaches again.
 */
package com.syvonix.lib.applet.pagecore;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.main.FinAppHomeActivity;

/**
 * 软键盘弹出时，通过调整内容布局的底部内边距，避免内容被软键盘遮挡。
 */
public class KeyboardAdjuster {

    private static final String TAG = "a";

    private boolean listening = false;
    private View contentLayout;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private int basePaddingBottom = 0;
    private static KeyboardAdjuster instance;
    /**
     * Set by init; the static bar-height lookups read resources from it, so register must run
     * before any of them or they throw a NullPointerException.
     */
    public static Application application;
    /**
     * Cached bottom inset that computeKeyboardHeight subtracts from the raw gap; 0 means not yet
     * known, and it is overwritten with the measured gap whenever no keyboard is detected.
     */
    private static int navigationBarHeight = 0;

    /**
     * Creates the singleton on the first call, then attaches it to the given activity unless it
     * reports that it is already listening.
     */
    public static void register(Activity activity) {
        if (instance == null) {
            instance = new KeyboardAdjuster(activity);
        }
        if (!instance.listening) {
            instance.init(activity);
        }
    }

    private void init(Activity activity) {
        application = activity.getApplication();
        attachToActivity(activity);
    }

    /**
     * Children without an id are skipped because getResourceEntryName needs a real resource id.
     */
    public static boolean hasNavigationBar(Window window) {
        ViewGroup vp = (ViewGroup) window.getDecorView();
        if (vp != null) {
            for (int i = 0; i < vp.getChildCount(); i++) {
                vp.getChildAt(i).getContext().getPackageName();
                if (vp.getChildAt(i).getId() != -1) {
                    String resourceEntryName = vp.getContext().getResources().getResourceEntryName(vp.getChildAt(i).getId());
                    if ("navigationBarBackground".equals(resourceEntryName)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Takes the gap between the decor view's bottom and the visible frame's bottom. A gap no
     * larger than the navigation bar and status bar heights combined counts as no keyboard, so it
     * returns 0 and stores the gap as the new inset. Example: decor bottom 2400, visible bottom
     * 1500 and cached inset 126 give a gap of 900, which returns 774 when 900 exceeds the two bar
     * heights.
     */
    private int computeKeyboardHeight(Window window) {
        if (navigationBarHeight == 0) {
            if (hasNavigationBar(window)) {
                navigationBarHeight = getNavigationBarHeight();
            }
        }
        View decorView = window.getDecorView();
        Rect rect = new Rect();
        decorView.getWindowVisibleDisplayFrame(rect);
        int bottom = decorView.getBottom();
        int diffValue = Math.abs(bottom - rect.bottom);
        if (diffValue <= getNavigationBarHeight() + getStatusBarHeight()) {
            navigationBarHeight = diffValue;
            return 0;
        } else {
            return diffValue - navigationBarHeight;
        }
    }

    /**
     * Gaps up to the status bar plus navigation bar heights return 0, so only a keyboard-sized
     * change is seen; a missing content view also gives 0.
     */
    private int getContentInvisibleHeight(Window window) {
        View contentView = window.findViewById(Window.ID_ANDROID_CONTENT);
        if (contentView == null) {
            return 0;
        }
        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        Log.d("KeyboardUtils", "getContentViewInvisibleHeight: " + (contentView.getBottom() - rect.bottom));
        final int diffValue = Math.abs(contentView.getBottom() - rect.bottom);
        if (diffValue <= getStatusBarHeight() + getNavigationBarHeight()) {
            return 0;
        }
        return diffValue;
    }

    public static int getNavigationBarHeight() {
        Resources resources = application.getResources();
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId != 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    public static int getStatusBarHeight() {
        Resources resources = application.getResources();
        int resourceId = resources.getIdentifier("status_bar_height", "dimen", "android");
        return resources.getDimensionPixelSize(resourceId);
    }

    /**
     * Removes the listener and restores the original bottom padding so the paused page keeps no
     * keyboard space.
     */
    public static void onPause(FinAppHomeActivity activity) {
        FinAppTrace.e(TAG, "pause:" + instance);
        if (instance != null) {
            instance.unregister();
            FrameLayout content = activity.getWindow().findViewById(Window.ID_ANDROID_CONTENT);
            View contentView = content.getChildAt(0);
            contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(), contentView.getPaddingRight(), instance.basePaddingBottom);
        }
    }

    public static void onResume(FinAppHomeActivity activity) {
        FinAppTrace.e(TAG, "resume:" + instance);
        if (instance != null) {
            instance.init(activity);
        }
    }

    public static void toggleSoftInput(Activity activity) {
        //强制隐藏/显示键盘
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null) {
            return;
        }
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    private KeyboardAdjuster(Activity activity) {
    }

    public void attachToActivity(Activity activity) {
        adjustWindow(activity.getWindow());
    }

    /**
     * 监听软键盘弹出收起，调整 root 布局
     **/
    public void adjustWindow(final Window window) {
        // Returns early while a listener is attached, so repeated calls never add a second one;
        // unregister clears it so the adjuster can attach again.
        if (layoutListener != null) {
            return;
        }
        //去掉 SOFT_INPUT_ADJUST_RESIZE 标志，由内边距来适配软键盘
        window.setSoftInputMode(window.getAttributes().softInputMode & (~WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE));

        FrameLayout content = window.findViewById(Window.ID_ANDROID_CONTENT);
        final View contentView = content.getChildAt(0);
        final int paddingBottom = contentView.getPaddingBottom();
        basePaddingBottom = paddingBottom;
        // A one-element array lets the anonymous listener update the last seen hidden height,
        // because captured locals must be effectively final. It starts from the current
        // measurement, so the first layout pads nothing.
        final int[] heights = new int[1];
        heights[0] = getContentInvisibleHeight(window);
        layoutListener =
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        int invisibleHeight = getContentInvisibleHeight(window);
                        // Acts only when the hidden height changes. The relayout caused by
                        // setPadding then sees the same value and does nothing, which stops
                        // repeated updates.
                        if (heights[0] != invisibleHeight) {
                            // When the keyboard closes, computeKeyboardHeight returns 0, so the
                            // padding falls back to the value captured at attach time.
                            int bottom = paddingBottom + computeKeyboardHeight(window);
                            contentView.setPadding(
                                    contentView.getPaddingLeft(),
                                    contentView.getPaddingTop(),
                                    contentView.getPaddingRight(),
                                    bottom);
                            heights[0] = invisibleHeight;
                        }
                    }
                };
        content.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        contentLayout = content;
    }

    /**
     * Clears both references so adjustWindow can attach again; the padding is restored by onPause,
     * not here.
     */
    public void unregister() {
        FinAppTrace.d(TAG, "unregister");
        if (contentLayout != null && layoutListener != null) {
            contentLayout.getViewTreeObserver().removeOnGlobalLayoutListener(layoutListener);
            contentLayout = null;
            layoutListener = null;
        }
        listening = false;
    }
}
