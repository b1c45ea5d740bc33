/*
 * A reusable modal dialog with an optional title, either a scrollable message or an editable
 * input, and up to two buttons. Callers configure it through the setters and then call show, which
 * first runs adjustLayout to measure the content and size the message area or input, then shows
 * the window at the computed width. Each button runs its listener and then dismisses. On dismiss
 * every title, message, input and button view is cleared and hidden, so the next use starts blank.
 * The content sits inside OrientationFrameLayout, which reruns adjustLayout when the orientation
 * changes.
 */
package com.syvonix.lib.applet.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.ui.ContextExtKt;
import com.syvonix.lib.applet.ui.ViewUtils;
import com.syvonix.lib.applet.utils.ColorUtils;
import com.syvonix.lib.applet.utils.KeyboardUtils;

public class ModalDialog extends Dialog {


    private TextView titleView;
    private TextView messageView;
    private ScrollView messageScroller;

    private EditText inputView;
    private TextView leftButton;
    private TextView rightButton;

    private View buttonsView;

    private View.OnClickListener leftClickListener;
    private ConfirmListener rightConfirmListener;

    /**
     * Receives the input text and whether the input was visible, so one listener serves both
     * message and prompt dialogs.
     */
    public interface ConfirmListener {
        void onConfirm(String input, boolean isInput);
    }

    public ModalDialog(Context context) {
        this(context, R.style.FinAppletTheme_ModalDialog);
    }

    public ModalDialog(Context context, int themeResId) {
        super(context, themeResId);
        initView(context);
    }

    private void initView(Context context) {
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // From Android P onward, lets the dialog window extend into the short-edge display
            // cutout area.
            getWindow().getAttributes().layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }

        View contentView = View.inflate(context, R.layout.fin_applet_modal_dialog, null);
        buttonsView = contentView.findViewById(R.id.dlg_btn_view);
        titleView = contentView.findViewById(R.id.dlg_title);
        messageView = contentView.findViewById(R.id.dlg_msg);
        messageScroller = contentView.findViewById(R.id.dlg_msg_scroller);

        inputView = contentView.findViewById(R.id.dlg_input);
        leftButton = contentView.findViewById(R.id.dlg_left_btn);
        rightButton = contentView.findViewById(R.id.dlg_right_btn);

        leftButton.setOnClickListener(v -> {
            if (leftClickListener != null) {
                leftClickListener.onClick(v);
            }
            dismiss();
        });

        rightButton.setOnClickListener(v -> {
            if (rightConfirmListener != null) {
                // The input text is read before dismiss, because the dismiss listener clears it.
                rightConfirmListener.onConfirm(inputView.getText().toString(), isInputVisible());
            }
            dismiss();
        });
        // Resets the views but keeps the stored click listeners, which only the button setters
        // replace.
        setOnDismissListener(dialog -> {
            titleView.setText(null);
            titleView.setVisibility(View.GONE);
            messageView.setText(null);
            messageView.setVisibility(View.GONE);
            inputView.setText(null);
            inputView.setHint(null);
            inputView.setVisibility(View.GONE);
            leftButton.setText(null);
            leftButton.setVisibility(View.GONE);
            rightButton.setText(null);
            rightButton.setVisibility(View.GONE);
        });
        OrientationFrameLayout orientationFrameLayout = new OrientationFrameLayout(getContext());
        orientationFrameLayout.setOrientationListener(new OrientationFrameLayout.OrientationListener() {
            @Override
            public void onOrientationChanged(int newOrientation) {
                // Reapplies line limits and heights for the new orientation; the returned width is
                // applied to the window only in show.
                adjustLayout();
            }
        });
        orientationFrameLayout.addView(contentView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(orientationFrameLayout);
    }

    /**
     * Returns the dialog width and sizes the body to fit. Width is min(320dp, screen width -
     * 32dp). Available height starts at min(580dp, screen height - 160dp), minus 56dp and 2 x
     * 32dp. On a 360 x 640 screen at density 1 the width is 320 and the height is min(580, 480) -
     * 120 = 360, less the title height plus 16dp when a title shows.
     */
    private int adjustLayout() {
        boolean isLandscape = getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            // Landscape allows 2 input lines and portrait 6; this limit also caps the maximum
            // height measured below.
            inputView.setMaxLines(2);
        } else {
            inputView.setMaxLines(6);
        }

        int width = Math.min(ContextExtKt.dp2pixels(getContext(), 320),
                getContext().getResources().getDisplayMetrics().widthPixels - ContextExtKt.dp2pixels(getContext(), 16) * 2);
        int contentHeight = Math.min(ContextExtKt.dp2pixels(getContext(), 580),
                getContext().getResources().getDisplayMetrics().heightPixels - ContextExtKt.dp2pixels(getContext(), 80) * 2);
        contentHeight -= ContextExtKt.dp2pixels(getContext(), 56);
        contentHeight -= ContextExtKt.dp2pixels(getContext(), 32) * 2;


        if (ViewUtils.isVisible(titleView)) {
            int titleWidth = width - ContextExtKt.dp2pixels(getContext(), 24) * 2;
            // The title is measured at the dialog width less 24dp on each side, with unbounded
            // height, to get its wrapped height.
            titleView.measure(View.MeasureSpec.makeMeasureSpec(titleWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));

            contentHeight -= titleView.getMeasuredHeight() + ContextExtKt.dp2pixels(getContext(), 16);
        }

        int textWidth = width - ContextExtKt.dp2pixels(getContext(), 24) * 2;

        if (isInputVisible()) {
            CharSequence text = inputView.getText();
            CharSequence hint = inputView.getHint();

            // The hint is cleared so only the temporary text is measured, using the longer of the
            // text and the hint; that height is only logged.
            inputView.setHint(null);
            inputView.setText(hint == null || text.length() > hint.length() ? text : hint);
            inputView.measure(View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int height = inputView.getMeasuredHeight();

            // A single space gives the height of one line at this width.
            inputView.setText(" ");
            inputView.measure(View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int oneLineHeight = inputView.getMeasuredHeight();

            // maxLines rows of " \n" measure the tallest the input can grow under its line limit.
            StringBuilder stringBuilder = new StringBuilder();
            for (int i = 0; i < inputView.getMaxLines(); ++i) {
                stringBuilder.append(' ').append('\n');
            }

            inputView.setText(stringBuilder);
            inputView.measure(View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int maxLinesHeight = inputView.getMeasuredHeight();

            FinAppTrace.d("ModalDialog", "preDraw oneLineHeight=" + oneLineHeight
                    + " maxLinesHeight=" + maxLinesHeight + " contentHeight=" + height);

            // Input height stays between one line and the smaller of the remaining space and the
            // line-limit height. It is never less than one line, even when the space is used up.
            inputView.setMinHeight(oneLineHeight);
            contentHeight = Math.min(contentHeight, maxLinesHeight);
            if (contentHeight < oneLineHeight) {
                contentHeight = oneLineHeight;
            }
            inputView.setMaxHeight(contentHeight);

            // Restores the caller's hint and text after the temporary measuring values.
            inputView.setHint(hint);
            inputView.setText(text);
        } else {
            // The message's natural height is clamped between one line and the remaining space.
            // The scroller takes that height, so a longer message scrolls inside it.
            messageView.measure(View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int height = messageView.getMeasuredHeight();
            CharSequence text = messageView.getText();
            messageView.setText(" ");
            messageView.measure(View.MeasureSpec.makeMeasureSpec(textWidth, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            int oneLineHeight = messageView.getMeasuredHeight();
            messageView.setText(text);

            int messageHeight = Math.max(Math.min(height, contentHeight), oneLineHeight);
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) messageScroller.getLayoutParams();
            params.height = messageHeight;
            messageScroller.setLayoutParams(params);
        }
        return width;
    }

    public void setTitle(int titleId) {
        // Overrides Dialog.setTitle(int) so resource titles go to the custom title view.
        setTitleText(getContext().getString(titleId));
    }

    public void setTitleText(String title) {
        // An empty or null title hides the view but leaves its previous text in place.
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    public void setMessage(String message) {
        setContent(message, false, null);
    }

    public void setContent(String message, boolean isInput, String placeholder) {
        // isInput chooses between the editable field, filled with message and using placeholder as
        // its hint, and the read-only scrollable message. The other one is hidden, and
        // isInputVisible later reports the choice.
        if (isInput) {
            inputView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
            messageScroller.setVisibility(View.GONE);
            inputView.setText(message);
            inputView.setHint(placeholder);
        } else {
            inputView.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
            messageScroller.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }
    }

    public void setLeftButtonTextColor(String textColor) {
        try {
            // Empty or unparseable strings fall back to black; "#F00" gives red.
            leftButton.setTextColor(ColorUtils.parseColor(textColor, Color.BLACK));
        } catch (Exception e) {
            FinAppTrace.e("ModalDialog", String.format("setLeftButtonTextColor(%s) parse color error", textColor));
        }
    }

    public void setRightButtonTextColor(String textColor) {
        try {
            rightButton.setTextColor(ColorUtils.parseColor(textColor, Color.BLACK));
        } catch (Exception e) {
            FinAppTrace.e("ModalDialog", String.format("setRightButtonTextColor(%s) parse color error", textColor));
        }
    }

    public void setLeftButton(int buttonTextId, View.OnClickListener clickListener) {
        setLeftButton(getContext().getString(buttonTextId), clickListener);
    }

    public void setLeftButton(String buttonText, View.OnClickListener clickListener) {
        // Showing either button also shows the button row.
        buttonsView.setVisibility(View.VISIBLE);
        leftButton.setText(buttonText);
        leftButton.setVisibility(View.VISIBLE);
        leftClickListener = clickListener;
    }

    public void hideLeftButton() {
        leftButton.setVisibility(View.GONE);
        // The row stays visible only while the right button is visible.
        if (rightButton.getVisibility() == View.VISIBLE) {
            buttonsView.setVisibility(View.VISIBLE);
        } else {
            buttonsView.setVisibility(View.GONE);
        }
        leftClickListener = null;
    }

    public void setRightButton(int buttonId, ConfirmListener confirmListener) {
        setRightButton(getContext().getString(buttonId), confirmListener);
    }

    public void setRightButton(String title, ConfirmListener confirmListener) {
        buttonsView.setVisibility(View.VISIBLE);
        rightButton.setText(title);
        rightButton.setVisibility(View.VISIBLE);
        rightConfirmListener = confirmListener;
    }

    public boolean isInputVisible() {
        return inputView.getVisibility() == View.VISIBLE;
    }

    @Override
    public void show() {
        try {
            // The layout is adjusted before the window is shown, and the window width is set after
            // super.show.
            int width = adjustLayout();

            super.show();
            getWindow().setLayout(width, LinearLayout.LayoutParams.WRAP_CONTENT);

            if (isInputVisible()) {
                // The keyboard is requested 100 ms later, and the cursor is then moved to the end
                // of the text.
                inputView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        KeyboardUtils.showKeyboard(inputView);
                        inputView.setSelection(inputView.getText().length());
                        FinAppTrace.d("ModalDialog", "mInput.realHeight=" + inputView.getHeight());
                    }
                }, 100);
            }
        } catch (Exception e) {
            // Any exception while adjusting or showing is logged and swallowed, so show never
            // throws to the caller.
            e.printStackTrace();
            FinAppTrace.e("ModalDialog", "show dialog exception");
        }
    }

    /**
     * A frame that reports orientation changes on configuration changes. lastOrientation starts
     * undefined, so the first change to a defined orientation always notifies, and a repeat of the
     * same orientation does not.
     */
    private static class OrientationFrameLayout extends FrameLayout {

        private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;
        private OrientationListener listener;

        public OrientationFrameLayout(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            if (lastOrientation != newConfig.orientation) {
                if (listener != null) {
                    listener.onOrientationChanged(newConfig.orientation);
                }
                // Updated after notifying, whether or not a listener is set.
                lastOrientation = newConfig.orientation;
            }
        }

        public void setOrientationListener(OrientationListener listener) {
            this.listener = listener;
        }

        public interface OrientationListener {
            void onOrientationChanged(int newOrientation);
        }
    }
}
