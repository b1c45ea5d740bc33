/*
 * An overlay toast showing text with an optional success or error icon, loading spinner or loaded
 * image, configured from a JSON string. show parses the config, picks the image, optionally blocks
 * touches and, unless it is a loading toast, schedules hideTask after the duration. The handler
 * and hideTask are shared, so each new show, hide or detach cancels any pending hide before going
 * on. The view starts hidden and stays hidden until show.
 */
package com.syvonix.lib.applet.widget;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.ext.screen.DimensionKt;
import com.syvonix.lib.applet.main.FinAppDataSource;
import com.syvonix.lib.applet.modules.imageloader.ImageLoader;
import com.syvonix.uniplugins_mopsdk.R;

import org.json.JSONObject;

public class ToastView extends LinearLayout {
    private LinearLayout toastLayout;
    /**
     * Package-private so that BitmapSetter can set the loaded bitmap.
     */
    ImageView imageView;
    private ProgressBar loadingView;
    private TextView messageView;
    private Handler handler;

    public ToastView(Context context) {
        super(context);
        initViews(context);
    }

    private void initViews(Context context) {
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setVisibility(GONE);
        inflate(context, R.layout.fin_applet_toast_view, this);
        toastLayout = findViewById(R.id.toast_layout);
        imageView = findViewById(R.id.toast_image);
        loadingView = findViewById(R.id.toast_loading);
        messageView = findViewById(R.id.toast_text);
        // A Handler created with no arguments is bound to the constructing thread's Looper, so the
        // hide runs on that thread.
        handler = new Handler();
    }

    /**
     * Returning true consumes every touch, which blocks the views underneath while the toast is
     * visible; false removes the listener.
     */
    private void setMask(boolean mask) {
        if (mask) {
            setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return true;
                }
            });
        } else {
            setOnTouchListener(null);
        }
    }

    /**
     * "success", "error", "loading" and "none" are keywords, and null or empty means no image. Any
     * other value is loaded as an image. A value that does not start with "http" (which also
     * covers https) is prefixed with the mini-app source path, so "img/a.png" becomes that path
     * plus "img/a.png".
     */
    private void setImage(final String src) {
        if (TextUtils.isEmpty(src)) {
            loadingView.setVisibility(GONE);
            imageView.setVisibility(GONE);
            updateLayoutHeights(false);
        } else if ("success".equals(src)) {
            loadingView.setVisibility(GONE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.fin_applet_toast_success);
            updateLayoutHeights(true);
        } else if ("error".equals(src)) {
            loadingView.setVisibility(GONE);
            imageView.setVisibility(View.VISIBLE);
            imageView.setImageResource(R.drawable.finapplet_public_toast_error);
            updateLayoutHeights(true);
        } else if ("loading".equals(src)) {
            loadingView.setVisibility(View.VISIBLE);
            imageView.setVisibility(GONE);
            updateLayoutHeights(true);
        } else if ("none".equals(src)) {
            loadingView.setVisibility(GONE);
            imageView.setVisibility(GONE);
            updateLayoutHeights(false);
        } else {
            loadingView.setVisibility(View.GONE);
            imageView.setVisibility(View.VISIBLE);
            String url = src;
            if (!url.startsWith("http")) {
                url = FinAppDataSource.INSTANCE.getAppConfig().getMiniAppSourcePath(getContext()) + url;
            }
            ImageLoader.Companion.get(getContext()).load(url, new ImageCallback(this));
            updateLayoutHeights(true);
        }
    }

    /**
     * With an image, the box is fixed at 120dp tall and the text gets a 10dp top margin; without
     * one, the box wraps its content and the margin is zero. The params are changed in place.
     */
    private void updateLayoutHeights(boolean hasImage) {
        ViewGroup.LayoutParams p = toastLayout.getLayoutParams();
        LayoutParams lp = (LayoutParams) messageView.getLayoutParams();
        if (hasImage) {
            p.height = DimensionKt.dipToPixel(this, 120);
            lp.topMargin = DimensionKt.dipToPixel(this, 10);
        } else {
            p.height = LayoutParams.WRAP_CONTENT;
            lp.topMargin = DimensionKt.dipToPixel(this, 0);
        }
    }

    private Runnable hideTask = new Runnable() {
        @Override
        public void run() {
            setVisibility(GONE);
        }
    };

    /**
     * If the config cannot be parsed, for example when it is null or not valid JSON, the error is
     * logged and the defaults stay: no title, no icon or image, 1500ms and no mask.
     */
    public void show(boolean loading, String config) {
        cancelHide();
        String title = null, icon = null, image = null;
        long duration = 1500;
        boolean mask = false;
        try {
            JSONObject json = new JSONObject(config);
            title = json.optString("title");
            icon = json.optString("icon");
            image = json.optString("image");
            duration = json.optLong("duration", 1500);
            mask = json.optBoolean("mask", false);
        } catch (Exception e) {
            FinAppTrace.e("ToastView", e.getMessage());
        }
        // optString returns "" for a missing key, which is neither null nor "none", so a parsed
        // config without an icon or image still gets the narrow 7-em text. Full width applies only
        // when both values are null or "none".
        if ((icon != null && !icon.equals("none")) || (image != null && !image.equals("none"))) {
            messageView.setMaxEms(7);
            messageView.setMaxLines(2);
        } else {
            messageView.setMaxWidth(Integer.MAX_VALUE);
            messageView.setMaxLines(2);
        }
        messageView.setText(title);
        setMask(mask);
        // A loading toast shows the spinner and schedules no hide, so it stays up until hide is
        // called. Otherwise, a non-empty image takes precedence over the icon.
        if (loading) {
            setImage("loading");
        } else {
            if (!TextUtils.isEmpty(image)) {
                setImage(image);
            } else {
                setImage(icon);
            }
            handler.postDelayed(hideTask, duration);
        }
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
        cancelHide();
    }

    /**
     * The null check covers calls made before initViews has created the handler.
     */
    public void cancelHide() {
        if (handler != null) {
            handler.removeCallbacks(hideTask);
        }
    }

    /**
     * Removing the pending hide prevents hideTask from running on a view that is no longer
     * attached.
     */
    @Override
    public void onDetachedFromWindow() {
        cancelHide();
        super.onDetachedFromWindow();
    }
}
