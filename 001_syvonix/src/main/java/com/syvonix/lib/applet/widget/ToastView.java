/*
 * Shows a transient toast overlay configured by a JSON string passed to showToast. showToast
 * parses the title, icon, image, duration and mask, sets the title's size limits and text, and
 * installs or removes the touch-blocking mask. It then picks the icon through showImage, which
 * calls setIcon for built-in names and otherwise decodes a local image file; both resize the panel
 * through setIconLayout. A non-loading toast schedules hideRunnable on the view's Handler, while a
 * loading toast stays until hideToast is called. Each new show, hide or detach first cancels the
 * pending hide, so an older timer cannot hide a newer toast.
 */
package com.syvonix.lib.applet.widget;

import android.content.Context;
import android.graphics.Bitmap;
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

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.main.AppletHolder;
import com.syvonix.lib.applet.ui.BitmapKt;
import com.syvonix.lib.applet.ui.DimensionsKt;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ToastView extends LinearLayout {

    private LinearLayout toastLayout;
    private ImageView iconView;
    private ProgressBar loadingView;
    private TextView titleView;

    private Handler handler;
    /**
     * Posted by showToast with the parsed duration and removed by cancelHideTask.
     */
    private Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            setVisibility(View.GONE);
        }
    };

    public ToastView(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        setOrientation(LinearLayout.VERTICAL);
        setGravity(Gravity.CENTER);
        // Starts hidden; only showToast makes it visible.
        setVisibility(View.GONE);

        inflate(context, R.layout.fin_applet_toast_view, this);

        toastLayout = findViewById(R.id.toast_layout);
        iconView = findViewById(R.id.toast_image);
        loadingView = findViewById(R.id.toast_loading);
        titleView = findViewById(R.id.toast_text);
        // Handler() binds to the Looper of the thread that creates it, normally the UI thread, and
        // the delayed hide runs there.
        handler = new Handler();
    }

    private void setMask(boolean hasMask) {
        // Returning true consumes every touch that reaches this view, so no touch passes to views
        // behind it. A null listener lets touches through again.
        if (hasMask) {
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
     * image is tried first. imagePre is the fallback icon name, used only when image names a local
     * file that fails to decode. For an unreadable "a.png", imagePre "error" shows the error icon,
     * imagePre "abc" shows the success icon, and an empty imagePre shows no icon.
     */
    private void showImage(String image, String imagePre) {
        if (TextUtils.isEmpty(image)) {
            loadingView.setVisibility(GONE);
            iconView.setVisibility(GONE);
            setIconLayout(false);
        } else if (isBuiltInIcon(image)) {
            setIcon(image);
        } else {
            loadingView.setVisibility(GONE);
            //图片放在本地内存
            String filePath = AppletHolder.AppRuntime.getAppConfig().getLocalFileAbsolutePath(getContext(), image);
            File imageFile = new File(filePath);
            Bitmap bitmap = BitmapKt.decodeFile(imageFile, null);
            if (bitmap == null) {
                if (TextUtils.isEmpty(imagePre)) {
                    iconView.setVisibility(GONE);
                    setIconLayout(false);
                } else if (isBuiltInIcon(imagePre)) {
                    setIcon(imagePre);
                } else {
                    setIcon("success");
                }
            } else {
                iconView.setVisibility(VISIBLE);
                iconView.setImageBitmap(bitmap);
                setIconLayout(true);
            }
        }
    }

    private boolean isBuiltInIcon(String icon) {
        // These are the names setIcon accepts; showImage treats any other non-empty string as a
        // file.
        List<String> icons = Arrays.asList("success", "error", "loading", "none");
        return icons.contains(icon);
    }

    /**
     * "loading" shows the spinner instead of the image view, and "none" hides both and collapses
     * the panel. Strings outside the four names change nothing.
     */
    private void setIcon(String icon) {
        if ("success".equals(icon)) {
            loadingView.setVisibility(GONE);
            iconView.setVisibility(VISIBLE);
            iconView.setImageResource(R.drawable.fin_applet_toast_success);
            setIconLayout(true);
        } else if ("error".equals(icon)) {
            loadingView.setVisibility(GONE);
            iconView.setVisibility(VISIBLE);
            iconView.setImageResource(R.drawable.fin_applet_public_toast_error);
            setIconLayout(true);
        } else if ("loading".equals(icon)) {
            loadingView.setVisibility(VISIBLE);
            iconView.setVisibility(GONE);
            setIconLayout(true);
        } else if ("none".equals(icon)) {
            loadingView.setVisibility(GONE);
            iconView.setVisibility(GONE);
            setIconLayout(false);
        }
    }

    /**
     * The flag is true whenever an icon or spinner is shown. The panel is then 120dp high with a
     * 10dp gap above the title; otherwise it wraps its content with no gap.
     */
    private void setIconLayout(boolean isLoading) {
        ViewGroup.LayoutParams layoutParams = toastLayout.getLayoutParams();
        LinearLayout.LayoutParams titleParams = (LinearLayout.LayoutParams) titleView.getLayoutParams();
        if (isLoading) {
            //设置toast图标展示的布局
            layoutParams.height = DimensionsKt.dipToPx(this, 120);
            //设置文案topMargin
            titleParams.topMargin = DimensionsKt.dipToPx(this, 10);
        } else {
            //设置toast图标展示的布局
            layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            //设置文案topMargin
            titleParams.topMargin = DimensionsKt.dipToPx(this, 0);
        }
    }

    /**
     * toastInfo is a JSON object string. If it fails to parse, the error is logged and the
     * defaults apply: no title or icon, 1500 ms, no mask.
     */
    public void showToast(boolean isLoading, String toastInfo) {
        // Cancelling first keeps a hide scheduled by an earlier toast from cutting this one short.
        cancelHideTask();

        String imagePre = null;
        String title = null;
        long durationTime = 1500;
        boolean hasMask = false;
        String image = null;
        try {
            //解析json
            JSONObject customInfo = new JSONObject(toastInfo);
            // optString returns an empty string for absent keys, so image and imagePre are
            // non-null after a successful parse.
            title = customInfo.optString("title");
            imagePre = customInfo.optString("icon");
            image = customInfo.optString("image");
            durationTime = customInfo.optLong("duration", 1500);
            hasMask = customInfo.optBoolean("mask", false);
        } catch (Exception e) {
            FinAppTrace.e("ToastView", e.getMessage());
        }

        // When the icon or image is set to something other than "none", the title is limited to
        // about 7 ems per line; otherwise the width cap is lifted. Both cases allow at most two
        // lines.
        if ((imagePre != null && !imagePre.equals("none")) || (image != null && !image.equals("none"))) {
            //设置title文字最大宽度和最大行数
            titleView.setMaxEms(7);
            titleView.setMaxLines(2);
        } else {
            //设置title文字最大宽度和最大行数
            titleView.setMaxWidth(Integer.MAX_VALUE);
            titleView.setMaxLines(2);
        }

        //设置title
        titleView.setText(title);
        //设置遮罩
        setMask(hasMask);
        // isLoading overrides any icon or image in the JSON and schedules no hide.
        if (isLoading) {
            //显示loading
            showImage("loading", null);
        } else {
            //展示图标
            if (!TextUtils.isEmpty(image)) {
                // A non-empty image takes precedence, with icon as its fallback; otherwise icon
                // alone decides.
                showImage(image, imagePre);
            } else {
                showImage(imagePre, null);
            }
            // duration is in milliseconds, so {"duration":3000} hides the toast after three
            // seconds.
            handler.postDelayed(hideRunnable, durationTime);
        }
        setVisibility(VISIBLE);
    }

    public void hideToast() {
        // Hides immediately and drops any pending timer so it cannot fire later.
        setVisibility(View.GONE);
        cancelHideTask();
    }

    public void cancelHideTask() {
        if (handler != null) {
            handler.removeCallbacks(hideRunnable);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        // Removes the pending hide so the Handler does not run this view's Runnable after the view
        // leaves the window.
        cancelHideTask();
        super.onDetachedFromWindow();
    }

}
