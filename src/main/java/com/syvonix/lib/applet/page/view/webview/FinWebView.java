/*
 * A WebView with JavaScript, DOM storage and file access turned on. Each instance takes a numeric
 * id from a shared counter. It can expose one replaceable bridge object to page scripts and run
 * scripts from any thread. It forwards each scroll change to a single optional listener.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.syvonix.lib.applet.interfaces.IBridge;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Base of the applet's web views. Each instance gets its own view id, which the JS side and the
 * service layer use to address it. A JS handler set with {@link #setJsHandler} is exposed to the
 * page as {@link #JS_INTERFACE_NAME}.
 */
public class FinWebView extends WebView {

    public static final String JS_INTERFACE_NAME = "__fcjs_bridge";

    /**
     * The counter starts at 1 and rises by one for each instance. getAndIncrement keeps ids
     * distinct even when views are built on several threads.
     */
    private static final AtomicInteger NEXT_VIEW_ID = new AtomicInteger(1);

    /**
     * Set once at construction and never changed.
     */
    private final int viewId = NEXT_VIEW_ID.getAndIncrement();

    private OnScrollListener onScrollListener;

    public FinWebView(Context context) {
        this(context, null);
    }

    @SuppressLint("SetJavaScriptEnabled")
    public FinWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
    }

    public String tag() {
        return "FinWebView";
    }

    public int getViewId() {
        return viewId;
    }

    public boolean isDomContentLoaded() {
        return false;
    }

    public void setJsHandler(IBridge bridge) {
        // The old interface is removed first, so only the latest bridge is exposed. A null bridge
        // just removes it.
        removeJavascriptInterface(JS_INTERFACE_NAME);
        if (bridge != null) {
            addJavascriptInterface(new JsBridgeInterface(bridge), JS_INTERFACE_NAME);
        }
    }

    /**
     * Runs the script in the page, from any thread.
     */
    public void loadJavaScript(final String js) {
        // evaluateJavascript has to run on the UI thread. Calls from other threads are posted to
        // the view's queue and run later, in the order they were posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // A null callback discards the script's result.
            evaluateJavascript(js, null);
        } else {
            post(new Runnable() {
                @Override
                public void run() {
                    evaluateJavascript(js, null);
                }
            });
        }
    }

    public void setScrollBarEnabled(boolean vertical, boolean horizontal) {
        setVerticalScrollBarEnabled(vertical);
        setHorizontalScrollBarEnabled(horizontal);
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeVerticalScrollRange();
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        // Only one listener is held. Setting another replaces it, and setting null stops
        // forwarding.
        if (onScrollListener != null) {
            onScrollListener.onScrollChanged(l, t, oldl, oldt);
        }
    }

    public interface OnScrollListener {
        void onScrollChanged(int l, int t, int oldl, int oldt);
    }
}
