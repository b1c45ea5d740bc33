/*
 * WebView for applet pages that owns a PageJsBridge as its JS handler, can preload a sub-package's
 * view.html, and layers its own touch routing on the base view. Every dispatch, intercept and
 * touch event is first reported to an optional PassivityTouchListener. On a down event the first
 * registered TouchHandler that accepts it becomes active and receives the rest of the gesture.
 * When holdKeyboard is non-null, real down events are swallowed and the tap is replayed on up
 * through synthetic events, which onTouchEvent recognises by their down time and passes straight
 * to the superclass.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.content.Context;
import android.view.MotionEvent;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.pagecore.PageJsBridge;
import com.syvonix.lib.applet.utils.FileUtil2;
import com.syvonix.lib.applet.utils.KeyboardUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class FinPageWebView extends FinUIWebView {

    /**
     * Checked in registration order on each down event, so earlier handlers take priority.
     */
    private final List<TouchHandler> touchHandlers = new ArrayList<>();

    private PassivityTouchListener passivityTouchListener;

    /**
     * Tri-state: null means normal touch and focus handling; TRUE and FALSE both swallow down
     * events and replay taps, and FALSE also takes focus and hides the keyboard on up.
     */
    private Boolean holdKeyboard;
    private boolean viewReady = false;
    private boolean viewHtmlPreLoaded;
    private PageJsBridge pageWebViewBridge;
    private TouchHandler activeTouchHandler = null;

    public FinPageWebView(Context context) {
        super(context);
        initBridge();
    }

    private void initBridge() {
        pageWebViewBridge = new PageJsBridge(this);
        setJsHandler(pageWebViewBridge);
    }

    @Override
    public String tag() {
        return "FinPageWebView";
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (passivityTouchListener != null) {
            passivityTouchListener.onDispatch(ev);
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Consuming the down keeps the real gesture's start from reaching the WebView; the
                // tap is rebuilt on up instead.
                if (holdKeyboard == Boolean.TRUE || holdKeyboard == Boolean.FALSE) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (holdKeyboard == Boolean.TRUE || holdKeyboard == Boolean.FALSE) {
                    if (holdKeyboard == Boolean.FALSE) {
                        setFocusable(true);
                        setFocusableInTouchMode(true);
                        requestFocus();
                        KeyboardUtils.hideKeyboard(getContext(), null);
                    }
                    // After the replay the real up still falls through to super.dispatchTouchEvent
                    // below.
                    simulateTouch(ev);
                    break;
                }
                break;
            default:
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    private void simulateTouch(MotionEvent ev) {
        long downTime = android.os.SystemClock.uptimeMillis();  // 当前时间，event事件发生时间
        long realDownTime = downTime; // 点击事件开始时间
        // Every synthetic event shares this down time, which isSyntheticEvent matches to bypass
        // the touch handlers; it is reset to 0 afterwards so real events are routed to handlers
        // again.
        syntheticTouchTime = downTime;

        float x = ev.getX();
        float y = ev.getY();
        // 模拟触屏啊，
        dispatchSimulatedEvent(downTime, MotionEvent.ACTION_DOWN, x, y);
        // Down then up at the same point form one tap, and the cancel after it closes the
        // synthetic gesture.
        dispatchSimulatedEvent(downTime, MotionEvent.ACTION_UP, x, y);
        // 取消事件
        dispatchSimulatedEvent(realDownTime, MotionEvent.ACTION_CANCEL, x, y);

        syntheticTouchTime = 0;
    }

    private void dispatchSimulatedEvent(long downTime, int action, float x, float y) {
        MotionEvent me = MotionEvent.obtain(
                downTime, android.os.SystemClock.uptimeMillis(),
                action, x, y, 0);
        // Delivered to onTouchEvent directly, skipping dispatchTouchEvent so the hold-keyboard
        // branch is not entered again.
        onTouchEvent(me);
        me.recycle();
    }

    private long syntheticTouchTime;

    private boolean isSyntheticEvent(MotionEvent ev) {
        return ev.getDownTime() == syntheticTouchTime;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (passivityTouchListener != null) {
            passivityTouchListener.onIntercept(ev);
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (passivityTouchListener != null) {
            passivityTouchListener.onTouch(ev);
        }

        if (isSyntheticEvent(ev)) return super.onTouchEvent(ev);

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                for (TouchHandler handler : touchHandlers) {
                    if (handler.accepts(ev)) {
                        activeTouchHandler = handler;
                        handler.handle(ev);
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // A move reaches super.onTouchEvent only when there is no active handler or the
                // handler returns false for it.
                if (activeTouchHandler != null && activeTouchHandler.handle(ev)) {
                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Up and cancel end the gesture: the handler sees the event and is then cleared,
                // so the next down picks a handler afresh.
                if (activeTouchHandler != null) {
                    activeTouchHandler.handle(ev);
                    activeTouchHandler = null;
                }
                break;
            default:
                break;
        }

        return super.onTouchEvent(ev);
    }


    @Override
    public boolean isDomContentLoaded() {
        return domContentLoaded;
    }

    public void setDomContentLoaded(boolean domContentLoaded) {
        this.domContentLoaded = domContentLoaded;
    }

    private boolean domContentLoaded;

    public boolean isViewReady() {
        return viewReady;
    }

    public void setViewReady(boolean viewReady) {
        this.viewReady = viewReady;
    }

    public boolean isPreLoaded() {
        return viewHtmlPreLoaded;
    }

    public PageJsBridge getPageWebViewBridge() {
        return pageWebViewBridge;
    }

    /**
     * Loads view.html from the given sub-package directory ahead of time.
     *
     * @param sourceDir path of the sub-package source
     */
    public void preLoadViewHtml(File sourceDir) {
        // Once a preload has succeeded, later calls return without reloading.
        if (viewHtmlPreLoaded) {
            FinAppTrace.d("FinPageWebView", "preLoadViewHtmlWhenSubPackagesLoad isViewHtmlPreLoadedWhenSubPackagesLoad is already true");
            return;
        }

        // The flag is cleared again on each failure path below, so a failed preload can be
        // retried.
        viewHtmlPreLoaded = true;
        if (sourceDir == null) {
            FinAppTrace.d("FinPageWebView", "preLoadViewHtmlWhenSubPackagesLoad sourceDir is " + sourceDir);
            viewHtmlPreLoaded = false;
            return;
        }
        // The trailing separator makes relative resources in view.html resolve inside sourceDir.
        String baseUrl = FileUtil2.getBaseUrl(sourceDir) + File.separator;
        File contentFile = new File(sourceDir, "view.html");
        boolean isContentExist = contentFile.exists();
        if (!isContentExist) {
            FinAppTrace.d("FinPageWebView", "preLoadViewHtmlWhenSubPackagesLoad contentFile doesn't exist");
            viewHtmlPreLoaded = false;
            return;
        }

        viewHtmlPreLoaded = true;
        FinAppTrace.d("FinPageWebView", "preLoadViewHtmlWhenSubPackagesLoad isViewHtmlPreLoadedWhenSubPackagesLoad is true");
        String html = FileUtil2.readText(contentFile);
        this.loadDataWithBaseURL(baseUrl, html, "text/html", "UTF-8", null);
    }

    /**
     * On {@link MotionEvent#ACTION_DOWN} the first registered handler that accepts the event
     * becomes the active handler and receives the following move, up and cancel events.
     *
     * @param handler the Touch Event handler
     */
    public void addTouchHandler(TouchHandler handler) {
        // Duplicates are ignored, so a handler is registered at most once and keeps its original
        // priority.
        if (touchHandlers.contains(handler)) return;
        touchHandlers.add(handler);
    }

    public void removeTouchHandler(TouchHandler handler) {
        touchHandlers.remove(handler);
    }

    public void setOnPassivityTouchListener(PassivityTouchListener passivityTouchListener) {
        this.passivityTouchListener = passivityTouchListener;
    }

    public interface PassivityTouchListener {

        void onDispatch(MotionEvent ev);

        void onIntercept(MotionEvent ev);

        void onTouch(MotionEvent ev);

    }

    public interface TouchHandler {

        boolean accepts(MotionEvent ev);

        /**
         * For move events, return true to consume the event, or false to continue dispatching.
         */
        boolean handle(MotionEvent ev);

    }

    /**
     * Non-null values make the view unfocusable; null restores normal focusability.
     */
    public void setHoldKeyboard(Boolean hold) {
        holdKeyboard = hold;
        if (hold == Boolean.TRUE || hold == Boolean.FALSE) {
            setFocusable(false);
            setFocusableInTouchMode(false);
        } else {
            setFocusable(true);
            setFocusableInTouchMode(true);
        }
    }

}
