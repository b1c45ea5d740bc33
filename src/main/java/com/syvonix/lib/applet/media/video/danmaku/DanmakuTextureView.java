/*
 * A transparent TextureView that reads its layout attributes (direction, span, sleep, span time
 * and spacings) into a DanmakuController.Builder when constructed, but only builds the controller
 * once its SurfaceTexture becomes available, wrapping that texture in a Surface and SurfaceCanvas
 * sized to the texture. The view registers itself as its own SurfaceTextureListener, so these
 * callbacks drive the controller's life: build and start on availability, resize on size change,
 * and release of both surface and controller on destruction. getController returns null until the
 * texture has first become available.
 */
package com.syvonix.lib.applet.media.video.danmaku;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.media.video.gesture.SwipeDirection;
import com.syvonix.lib.applet.media.video.gesture.Marker;
import com.syvonix.lib.applet.media.video.danmaku.VideoUtils;
import com.syvonix.lib.applet.media.video.danmaku.controller.DanmakuController;
import com.syvonix.lib.applet.media.video.gesture.render.SurfaceCanvas;

/**
 * TextureView 用来绘制弹幕
 */
public class DanmakuTextureView extends TextureView
        implements TextureView.SurfaceTextureListener, Marker {

    /**
     * Wraps the current SurfaceTexture; set when the texture becomes available and cleared to null
     * when it is destroyed.
     */
    private Surface surface;
    /**
     * Kept for reuse: each time a texture becomes available, the same attribute settings are
     * combined with the new surface and size to build a fresh controller.
     */
    private final DanmakuController.Builder builder;
    private DanmakuController controller;


    public DanmakuTextureView(Context context) {
        this(context, null);
    }

    public DanmakuTextureView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public DanmakuTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Registering itself is what makes the callbacks below create and tear down the
        // controller.
        setSurfaceTextureListener(this);
        setOpaque(false); // 设置透明属性
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.DMTextureView,
                defStyleAttr, 0);
        // An absent attribute falls back to SwipeDirection.RIGHT_LEFT's value, which fromValue
        // then maps back to a direction.
        int direction = typedArray.getInt(R.styleable.DMTextureView_dm_direction,
                SwipeDirection.RIGHT_LEFT.value);
        // Dimension attributes fall back to dp values converted to pixels (2dp span, 10dp
        // spacings), and getDimensionPixelOffset truncates them to whole pixels.
        int span = typedArray.getDimensionPixelOffset(R.styleable.DMTextureView_dm_span,
                VideoUtils.dpToPx(context, 2.0F));
        int sleep = typedArray.getInteger(R.styleable.DMTextureView_dm_sleep, 0);
        int span_time = typedArray.getInteger(R.styleable.DMTextureView_dm_span_time, 0);
        int v_space = typedArray.getDimensionPixelOffset(R.styleable.DMTextureView_dm_v_space,
                VideoUtils.dpToPx(context, 10.0F));
        int h_space = typedArray.getDimensionPixelOffset(R.styleable.DMTextureView_dm_h_space,
                VideoUtils.dpToPx(context, 10.0F));
        builder = new DanmakuController.Builder()
                .setDirection(SwipeDirection.fromValue(direction))
                .setSpan(span)
                .setSleep(sleep)
                .setSpanTime(span_time)
                .setHorizontalSpace(h_space)
                .setVerticalSpace(v_space);
        // Must come after the last read, since a recycled TypedArray cannot be read again.
        typedArray.recycle();
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
        this.surface = new Surface(surface);
        // Width and height are the texture's size at the moment it became available; later changes
        // arrive through onSurfaceTextureSizeChanged.
        controller = builder.setSurfaceSource(new SurfaceCanvas(this.surface))
                .setWidth(width)
                .setHeight(height)
                .build();
        controller.start();
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        // Relies on onSurfaceTextureAvailable having already set controller, since size changes
        // are reported for an available texture.
        controller.setSize(width, height);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        if (this.surface != null) {
            this.surface.release();
        }
        this.surface = null;
        controller.release();
        // Returning true lets the TextureView release the SurfaceTexture itself after this
        // callback.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
    }

    @Override
    public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (surface == null) {
            return;
        }
    }

    public DanmakuController getController() {
        return controller;
    }

}
