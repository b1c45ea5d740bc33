/*
 * Reserves a 50-pixel strip at the left screen edge for a swipe gesture while a SwipeListener is
 * set, withholding those touches from the WebView.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FinUIWebView extends FinWebView {

    private SwipeListener swipeListener;
    /**
     * Set on each down event and consulted for the rest of that gesture.
     */
    private boolean edgeSwipeActive = false;

    public FinUIWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FinUIWebView(Context context) {
        super(context);
    }

    @Override
    public String tag() {
        return "FinUIWebView";
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                edgeSwipeActive = false;
                // Example: a down at raw x 30 with a listener set is consumed, and every move, up
                // and cancel after it is consumed too until the next down; at raw x 60 the gesture
                // goes to the WebView as usual.
                if (ev.getRawX() > 50 || swipeListener == null){    //预留屏幕左侧滑返回width
                    edgeSwipeActive = false;
                }else {
                    edgeSwipeActive = true;
                    ev.getRawX();
                    return true;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (edgeSwipeActive){
                    return true;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (edgeSwipeActive){
                    ev.getRawX();
                    return true;
                }
                break;
        }
        return super.dispatchTouchEvent(ev);
    }

    public interface SwipeListener {
    }

    public void setSwipeListener(SwipeListener swipeListener) {
        this.swipeListener = swipeListener;
    }
}
