/*
 * A themed dialog with an optional title, a body that is either a scrollable message or an
 * editable input, and up to two buttons. It sizes itself to the screen. Callers configure it
 * through the setters and then call show, which measures the content with adjustContentSize, shows
 * the window and applies the computed width. Each button calls its listener and then dismisses.
 * The dismiss listener clears and hides the title, message, input and both buttons, so the content
 * must be set again before the next show. An OrientationLayout wrapper recomputes the line limits
 * and heights whenever the orientation changes.
 */
package com.syvonix.lib.applet.widget;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.d.screen.DimensionKt;
import com.syvonix.lib.applet.ext.screen.ViewKt;
import com.syvonix.lib.applet.utils.ColorUtil;
import com.syvonix.lib.applet.utils.KeyboardUtils;
import com.syvonix.uniplugins_mopsdk.R;

/**
 * The view fields are bound once in setupViews and reused for every show, so state left by one use
 * carries into the next unless the dismiss listener or a setter resets it.
 */
public class ModalDialog extends Dialog {
    private View buttonLayout;
    private TextView titleView, leftButton, rightButton;
    private EditText inputView;
    private ScrollView messageScroller;
    private TextView messageView;

    /**
     * Set by setLeftButton and cleared only by resetLeftButton; dismissing does not clear it, so
     * it stays attached across shows.
     */
    private View.OnClickListener leftClickListener;
    /**
     * Set by setRightButton; nothing here clears it, so it survives dismissal until replaced.
     */
    private ConfirmListener confirmListener;

    /**
     * Receives the input's current text even when the input is hidden, so implementations should
     * check inputShown before trusting the text.
     */
    public interface ConfirmListener {
        void onConfirm(String text, boolean inputShown);
    }

    public ModalDialog(Context context) {
        this(context, R.style.FinAppletTheme_ModalDialog);
    }

    /**
     * Views are built in the constructor, so the setters can be called before show.
     */
    public ModalDialog(Context context, int themeResId) {
        super(context, themeResId);
        setupViews(context);
    }

    private void setupViews(Context context) {
        // On API 28 and above, this lets the window extend into a display cutout on the short
        // screen edges.
        if (Build.VERSION.SDK_INT >= 28) {
            getWindow().getAttributes().layoutInDisplayCutoutMode =
                    WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        View root = View.inflate(context, R.layout.fin_applet_modal_dialog, null);
        buttonLayout = root.findViewById(R.id.dlg_btn_view);
        titleView = root.findViewById(R.id.dlg_title);
        messageView = root.findViewById(R.id.dlg_msg);
        messageScroller = root.findViewById(R.id.dlg_msg_scroller);
        inputView = root.findViewById(R.id.dlg_input);
        leftButton = root.findViewById(R.id.dlg_left_btn);
        rightButton = root.findViewById(R.id.dlg_right_btn);

        // The listener runs before dismiss, so it still sees the populated views; the dismiss
        // listener then clears them.
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (leftClickListener != null) {
                    leftClickListener.onClick(view);
                }
                ModalDialog.this.dismiss();
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (confirmListener != null) {
                    // The text is read before dismiss because onDismiss empties the input.
                    confirmListener.onConfirm(inputView.getText().toString(), isInputShown());
                }
                ModalDialog.this.dismiss();
            }
        });

        // This reset does not touch the visibility of buttonLayout or messageScroller, which keep
        // whatever the last setter left them at.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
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
            }
        });

        // On each orientation change, only the max lines and the input or message heights are
        // recomputed; the returned width is not applied, so the window keeps the width set in
        // show.
        OrientationLayout orientationLayout = new OrientationLayout(getContext());
        orientationLayout.setOrientationListener(new OrientationLayout.OrientationListener() {
            @Override
            public void onOrientationChanged(int orientation) {
                adjustContentSize();
            }
        });
        orientationLayout.addView(root, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        setContentView(orientationLayout);
    }

    /**
     * Returns the dialog width, min(320dp, screen width minus 16dp per side), and caps the body
     * height to fit. For example, with a 3x density on a 1080x2340 screen: width = min(960, 984) =
     * 960; the height budget = min(1740, 2340 - 480) - 168 (buttons) - 192 (padding) = 1380
     * pixels.
     */
    private int adjustContentSize() {
        // 设置最大行数
        boolean isLandscape = getContext().getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        if (isLandscape) {
            inputView.setMaxLines(2);
        } else {
            inputView.setMaxLines(6);
        }
        // 计算宽度
        int width = getContext().getResources().getDisplayMetrics().widthPixels;
        int w = DimensionKt.dpToPixels(getContext(), 320),
                w2 = width - (DimensionKt.dpToPixels(getContext(), 16) * 2);
        width = Math.min(w, w2);
        int height = getContext().getResources().getDisplayMetrics().heightPixels;
        int h1 = DimensionKt.dpToPixels(getContext(), 580),
                h2 = height - DimensionKt.dpToPixels(getContext(), 80) * 2,
                buttonHeight = DimensionKt.dpToPixels(getContext(), 56),
                contentPadding = DimensionKt.dpToPixels(getContext(), 32);
        // remainingHeight is what is left for the title and body after the 56dp button bar and
        // 32dp of padding above and below.
        int remainingHeight = Math.min(h1, h2) - buttonHeight - (contentPadding * 2);
        // The title is measured at the content width (24dp inset per side) with an unbounded
        // height, and its height plus its 16dp bottom margin come out of the budget.
        if (ViewKt.isVisible(titleView)) {
            int titleWidth = width - (DimensionKt.dpToPixels(getContext(), 24) * 2);
            int widthSpec = View.MeasureSpec.makeMeasureSpec(titleWidth, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            titleView.measure(widthSpec, heightSpec);
            int titleH = titleView.getMeasuredHeight();
            int titleBottomMar = DimensionKt.dpToPixels(getContext(), 16);
            remainingHeight = remainingHeight - titleH - titleBottomMar;
        }
        int contentWidth = width - (DimensionKt.dpToPixels(getContext(), 24) * 2);
        // This branch measures the input three times, with its real content, with one space and
        // with maxLines lines, then restores the original text and hint.
        if (isInputShown()) {
            CharSequence old = inputView.getText(),
                    oldHint = inputView.getHint(),
                    str = oldHint == null || old.length() > oldHint.length() ? old : oldHint;
            inputView.setHint(null);
            inputView.setText(str);
            int widthSpec = View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            inputView.measure(widthSpec, heightSpec);
            int contentHeight = inputView.getMeasuredHeight();
            // A single space gives the height of one line, which becomes the minimum height.
            inputView.setText(" ");
            inputView.measure(widthSpec, heightSpec);
            int oneLineHeight = inputView.getMeasuredHeight();
            int maxLines = inputView.getMaxLines();
            StringBuilder sb = new StringBuilder();
            // maxLines pairs of space and newline push the measurement up to the max-lines limit;
            // for example, landscape measures 2 lines and portrait measures 6.
            for (int i = 0; i < maxLines; i++) {
                sb.append('\u0020');
                sb.append('\n');
            }
            inputView.setText(sb);
            inputView.measure(widthSpec, heightSpec);
            int maxLinesHeight = inputView.getMeasuredHeight();
            // contentHeight is only logged; it does not feed into the height limits below.
            FinAppTrace.d("ModalDialog", "preDraw oneLineHeight=" + oneLineHeight
                    + " maxLinesHeight=" + maxLinesHeight + " contentHeight=" + contentHeight);
            inputView.setMinHeight(oneLineHeight);
            // The maximum height is the smaller of the budget and the maxLines height, but never
            // less than one line. For example, a budget of 100 with a one-line height of 120 gives
            // 120.
            int mh = Math.min(remainingHeight, maxLinesHeight);
            if (mh < oneLineHeight) {
                mh = oneLineHeight;
            }
            inputView.setMaxHeight(mh);
            inputView.setHint(oldHint);
            inputView.setText(old);
        } else {
            // The message is measured in full and as one line. The scroller is then set to
            // min(full height, budget) with a floor of one line, so longer messages scroll. For
            // example, a full height of 2000 with a budget of 1380 gives 1380.
            int widthSpec = View.MeasureSpec.makeMeasureSpec(contentWidth, View.MeasureSpec.EXACTLY);
            int heightSpec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
            messageView.measure(widthSpec, heightSpec);
            int contentHeight = messageView.getMeasuredHeight();
            CharSequence msg = messageView.getText();
            messageView.setText(" ");
            messageView.measure(widthSpec, heightSpec);
            int oneLineHeight = messageView.getMeasuredHeight();
            messageView.setText(msg);
            int h = Math.min(contentHeight, remainingHeight);
            h = Math.max(h, oneLineHeight);
            // The cast requires the scroller's parent in the inflated layout to be a LinearLayout.
            LinearLayout.LayoutParams p = (LinearLayout.LayoutParams) messageScroller.getLayoutParams();
            p.height = h;
            messageScroller.setLayoutParams(p);
        }
        // show uses this value as the window width.
        return width;
    }

    /**
     * Overrides Dialog.setTitle(int) so that the text goes to the custom title view rather than
     * the window title.
     */
    public void setTitle(int resid) {
        setTitleText(getContext().getString(resid));
    }

    /**
     * A null or empty title only hides the view; any old text stays in it until the dismiss
     * listener clears it.
     */
    public void setTitleText(String title) {
        if (TextUtils.isEmpty(title)) {
            titleView.setVisibility(View.GONE);
        } else {
            titleView.setText(title);
            titleView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * In input mode, the message becomes the prefilled editable text; in message mode, the hint is
     * ignored.
     */
    public void showInputOrMessage(String message, boolean showInput, String hint) {
        if (showInput) {
            inputView.setVisibility(View.VISIBLE);
            messageView.setVisibility(View.GONE);
            messageScroller.setVisibility(View.GONE);
            inputView.setText(message);
            inputView.setHint(hint);
        } else {
            inputView.setVisibility(View.GONE);
            messageView.setVisibility(View.VISIBLE);
            messageScroller.setVisibility(View.VISIBLE);
            messageView.setText(message);
        }
    }

    /**
     * Any exception from parsing is logged and the current color is kept.
     */
    public void setLeftButtonTextColor2(final String textColor) {
        try {
            leftButton.setTextColor(ColorUtil.parseColor(textColor));
        } catch (Exception e) {
            FinAppTrace.e("ModalDialog", String.format("setLeftButtonTextColor(%s) parse color error", textColor));
        }
    }

    public void setRightButtonTextColor2(final String textColor) {
        try {
            rightButton.setTextColor(ColorUtil.parseColor(textColor));
        } catch (Exception e) {
            FinAppTrace.e("ModalDialog", String.format("setRightButtonTextColor(%s) parse color error", textColor));
        }
    }

    /**
     * Shows the whole button bar even if the right button is hidden.
     */
    public void setLeftButton(String text, View.OnClickListener listener) {
        buttonLayout.setVisibility(View.VISIBLE);
        leftButton.setText(text);
        leftButton.setVisibility(View.VISIBLE);
        leftClickListener = listener;
    }

    /**
     * The bar stays visible only while the right button is visible, so removing the last button
     * hides it.
     */
    public void resetLeftButton() {
        leftButton.setVisibility(View.GONE);
        if (rightButton.getVisibility() == View.VISIBLE) {
            buttonLayout.setVisibility(View.VISIBLE);
        } else {
            buttonLayout.setVisibility(View.GONE);
        }
        leftClickListener = null;
    }

    public void setRightButton(String text, ConfirmListener listener) {
        buttonLayout.setVisibility(View.VISIBLE);
        rightButton.setText(text);
        rightButton.setVisibility(View.VISIBLE);
        confirmListener = listener;
    }

    /**
     * Both adjustContentSize and the right button's callback use this check to choose input over
     * message.
     */
    public boolean isInputShown() {
        return inputView.getVisibility() == View.VISIBLE;
    }

    /**
     * Sizing runs before super.show, so the title and body must already be set. After showing, the
     * window gets the computed width, and its height wraps the content.
     */
    @Override
    public void show() {
        try {
            int width = adjustContentSize();
            super.show();
            getWindow().setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
            if (isInputShown()) {
                // After a 100ms delay, the keyboard opens and the cursor moves to the end of any
                // prefilled text.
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
            // Any failure during show is logged and swallowed, so the caller is not told the
            // dialog failed to appear.
            e.printStackTrace();
            FinAppTrace.e("ModalDialog", "show dialog exception");
        }
    }

    /**
     * A FrameLayout that reports changes in orientation. lastOrientation starts as UNDEFINED, so
     * the first configuration change with a defined orientation always fires; after that, it fires
     * only when the orientation actually differs.
     */
    private static class OrientationLayout extends FrameLayout {
        private int lastOrientation = Configuration.ORIENTATION_UNDEFINED;
        private OrientationListener orientationListener;

        public OrientationLayout(@NonNull Context context) {
            super(context);
        }

        @Override
        protected void onConfigurationChanged(Configuration newConfig) {
            super.onConfigurationChanged(newConfig);
            if (lastOrientation != newConfig.orientation) {
                if (orientationListener != null) {
                    orientationListener.onOrientationChanged(newConfig.orientation);
                }
                // This value is stored after the listener runs, so a repeated configuration with
                // the same orientation does not trigger the listener again.
                lastOrientation = newConfig.orientation;
            }
        }

        public void setOrientationListener(OrientationListener orientationListener) {
            this.orientationListener = orientationListener;
        }

        public interface OrientationListener {
            void onOrientationChanged(int orientation);
        }
    }
}
