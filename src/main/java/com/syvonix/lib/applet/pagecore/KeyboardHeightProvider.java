/*
 * Measures the soft keyboard height with an invisible popup window that has zero width and full
 * height and resizes for the keyboard. On each global layout of the popup's content, the bottom of
 * its visible display frame is compared with a remembered baseline. A drop larger than a quarter
 * of the screen height is reported as the keyboard height, and a return to the baseline reports 0.
 * Listeners added with addListener receive each report along with the current orientation. show
 * needs the activity's content to be attached to a window, and hide clears the listeners and
 * dismisses the popup.
 */
package com.syvonix.lib.applet.pagecore;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.ext.screen.ScreenKt;
import com.syvonix.uniplugins_mopsdk.R;

import java.util.ArrayList;
import java.util.List;

public class KeyboardHeightProvider extends PopupWindow {

    private static final String TAG = "KeyboardHeightProvider";
    private View popupView;
    private View anchorView;
    private Activity activity;
    private List<KeyboardHeightListener> listeners = new ArrayList<>();
    private int keyboardHeight;
    private int lastBottom;
    private int screenHeight;

    public KeyboardHeightProvider(final Activity activity) {
        super(activity);
        this.activity = activity;

        LayoutInflater inflater =
                (LayoutInflater) activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        this.popupView = inflater.inflate(R.layout.fin_applet_popup_window, null, false);
        setContentView(popupView);

        // ADJUST_RESIZE together with INPUT_METHOD_NEEDED lets the popup resize when the keyboard
        // opens, and that resize moves its visible frame bottom.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        anchorView = activity.findViewById(Window.ID_ANDROID_CONTENT);

        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        screenHeight = ScreenKt.getScreenHeight(activity) + ScreenKt.getStatusBarHeightInPixel(activity);

        this.popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                FinAppTrace.d(TAG, "onGlobalLayout");
                if (popupView != null) {
                    handleGlobalLayout();
                }
            }
        });
    }

    private void handleGlobalLayout() {
        Rect rect = new Rect();
        popupView.getWindowVisibleDisplayFrame(rect);
        int orientation = getOrientation();
        int bottom = rect.bottom;
        // The value is positive when the visible bottom has moved up from the baseline; lastBottom
        // starts at 0, so the first layout gives a negative value and only sets the baseline.
        // Example: with screenHeight 2400 the threshold is 600. A baseline of 2340 and a bottom of
        // 1440 give 900, which is reported, and the baseline stays at 2340, so a later bottom of
        // 2340 gives 0 and reports the keyboard closed.
        int keypadHeight = lastBottom - bottom;
        FinAppTrace.d(TAG, "handleOnGlobalLayout : " + lastBottom + " & " + bottom + " & " + keypadHeight);
        if (keypadHeight > screenHeight / 4) {
            keyboardHeight = keypadHeight;
            if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                portraitHeight = keypadHeight;
                notifyListeners(portraitHeight, orientation);
            } else {
                landscapeHeight = keypadHeight;
                notifyListeners(landscapeHeight, orientation);
            }
        } else {
            // Smaller changes move the baseline without notifying anyone; only an exact return to
            // the baseline reports 0.
            lastBottom = bottom;
            if (keypadHeight == 0) {
                keyboardHeight = keypadHeight;
                notifyListeners(0, orientation);
            }
        }
    }

    private int getOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    private void notifyListeners(int keyboardHeight, int orientation) {
        if (!listeners.isEmpty()) {
            for (KeyboardHeightListener listener : listeners) {
                listener.onKeyboardHeightChanged(keyboardHeight, orientation);
            }
        }
    }

    public void show() {
        if (!isShowing() && anchorView.getWindowToken() != null) {
            setBackgroundDrawable(new ColorDrawable(0));
            showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    /**
     * Listeners are removed here, so they must be added again after a later show.
     */
    public void hide() {
        listeners.clear();
        dismiss();
    }

    public void addListener(KeyboardHeightListener listener) {
        listeners.add(listener);
    }

    public int getKeyboardHeight() {
        return keyboardHeight;
    }

    private int portraitHeight;
    private int landscapeHeight;
}
