/*
 * A FinUIWebView for page content that owns a WebViewBridge as its JS handler, routes touch events
 * to registered targets and tracks load-state flags. Every touch event is first shown to an
 * optional PassivityTouchListener. onTouchEvent then lets one TouchTarget claim a gesture on
 * ACTION_DOWN and feeds it the rest of that gesture. The domContentLoaded and viewReady flags are
 * only stored here and set from outside. preLoadViewHtml reads view.html from a package directory
 * once and loads it with that directory as the base URL.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.content.Context;
import android.view.MotionEvent;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.pagecore.WebViewBridge;
import com.syvonix.lib.applet.utils.FileUtil2;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PageWebView extends FinUIWebView {
    private WebViewBridge pageWebViewBridge;
    /**
     * Kept in insertion order without duplicates; the first target that accepts a down event wins.
     */
    private final List<TouchTarget> touchTargets;
    /**
     * The target that claimed the current gesture, cleared on up or cancel.
     */
    private TouchTarget activeTouchTarget;

    private boolean domContentLoaded; // did the web view signal it received a DOMContentLoaded event?
    private boolean viewReady;
    private boolean viewHtmlPreLoaded; // whether view.html has already been preloaded

    private PassivityTouchListener passivityTouchListener;

    public PageWebView(Context context) {
        super(context);
        touchTargets = new ArrayList<>();
        activeTouchTarget = null;
        initBridge();
    }

    private void initBridge() {
        pageWebViewBridge = new WebViewBridge(this);
        this.setJsHandler(pageWebViewBridge);
    }

    @Override
    public String tag() {
        return "FinPageWebView";
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The passive listener only observes, and it does not change what super returns.
        if (passivityTouchListener != null) {
            passivityTouchListener.onDispatchTouch(event);
        }
        return super.dispatchTouchEvent(event);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (passivityTouchListener != null) {
            passivityTouchListener.onInterceptTouch(event);
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (passivityTouchListener != null) {
            passivityTouchListener.onTouch(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only the first accepting target receives the down event; later targets are not
                // asked.
                for (TouchTarget target : touchTargets) {
                    if (target.accepts(event)) {
                        activeTouchTarget = target;
                        target.handleTouch(event);
                        break;
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (activeTouchTarget != null) {
                    // When the target handles the move, true is returned without calling super, so
                    // the web content does not see that move. Down, up and cancel events always
                    // reach super.
                    if (activeTouchTarget.handleTouch(event)) {
                        return true;
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (activeTouchTarget != null) {
                    activeTouchTarget.handleTouch(event);
                    activeTouchTarget = null;
                }
                break;
        }

        return super.onTouchEvent(event);
    }

    @Override
    public boolean isDomContentLoaded() {
        return domContentLoaded;
    }

    public void setDomContentLoaded(boolean domContentLoaded) {
        this.domContentLoaded = domContentLoaded;
    }

    public boolean isViewReady() {
        return viewReady;
    }

    public void setViewReady(boolean viewReady) {
        this.viewReady = viewReady;
    }

    public boolean isViewHtmlPreLoaded() {
        return viewHtmlPreLoaded;
    }

    public WebViewBridge getPageWebViewBridge() {
        return pageWebViewBridge;
    }

    /**
     * The flag is set before the checks so a repeat call returns early, then cleared when
     * sourceDir is null or view.html is missing so a later call can retry. Example: a directory
     * holding view.html loads it with the directory's URI string plus a separator as base, so
     * relative paths resolve inside that directory.
     */
    public void preLoadViewHtml(File sourceDir) {
        if (viewHtmlPreLoaded) {
            FinAppTrace.d("FinPageWebView", "preLoadViewHtmlWhenSubPackagesLoad isViewHtmlPreLoadedWhenSubPackagesLoad is already true");
            return;
        }
        viewHtmlPreLoaded = true;
        if (sourceDir == null) {
            FinAppTrace.d("FinPageWebView", "preLoadViewHtmlWhenSubPackagesLoad sourceDir is " + sourceDir);
            viewHtmlPreLoaded = false;
            return;
        }
        final String baseUrl = FileUtil2.getUriString(sourceDir) + File.separator;

        File contentFile = new File(sourceDir, "view.html");
        if (!contentFile.exists()) {
            FinAppTrace.d("FinPageWebView", "preLoadViewHtmlWhenSubPackagesLoad contentFile doesn't exist");
            viewHtmlPreLoaded = false;
            return;
        }
        viewHtmlPreLoaded = true;
        FinAppTrace.d("FinPageWebView", "preLoadViewHtmlWhenSubPackagesLoad isViewHtmlPreLoadedWhenSubPackagesLoad is true");
        final String webContent = FileUtil2.readFileAsString(contentFile);
        loadDataWithBaseURL(baseUrl, webContent, "text/html", "UTF-8", null);
    }

    /**
     * Adding the same target twice has no effect.
     */
    public void addTouchTarget(TouchTarget touchTarget) {
        if (touchTargets.contains(touchTarget)) {
            return;
        }

        touchTargets.add(touchTarget);
    }

    public void removeTouchTarget(TouchTarget windowView) {
        touchTargets.remove(windowView);
    }

    public void setOnPassivityTouchListener(PassivityTouchListener passivityTouchListener) {
        this.passivityTouchListener = passivityTouchListener;
    }

    /**
     * accepts picks the target on a down event; the return value of handleTouch matters only for
     * move events.
     */
    public static interface TouchTarget {
        boolean accepts(MotionEvent event);

        boolean handleTouch(MotionEvent event);
    }

    public static interface PassivityTouchListener {
        void onDispatchTouch(MotionEvent event);

        void onInterceptTouch(MotionEvent event);

        void onTouch(MotionEvent event);
    }

}
