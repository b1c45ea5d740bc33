/*
 * Loads web pages into a PageWebView2 after a domain check, and collapses rapid repeat loads of
 * the same URL. loadUrlDebounced decides whether to load now or after a delay. checkDomainAndLoad
 * consults the shared DomainChecker from FinAppDataSource. loadUrlWithParams then performs the
 * load and records the URL and start time that the next debounce decision compares against.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.content.Context;
import android.util.AttributeSet;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.domain.DomainCheckResult;
import com.syvonix.lib.applet.domain.DomainChecker;
import com.syvonix.lib.applet.main.FinAppDataSource;

import java.util.HashMap;
import java.util.Map;

/**
 * 用于展示 HTML 网页
 */
public class FinHTMLWebView extends PageWebView2 {

    private String currentUrl;
    private long loadStartTime;

    public FinHTMLWebView(Context context) {
        super(context);

    }

    public FinHTMLWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public String tag() {
        return "FinHTMLWebView";
    }

    /**
     * Example: the same URL requested 100 ms after the last load gives takeTime 100, so the
     * current load is stopped and the check runs after 200 ms. Any other URL, or a request 300 ms
     * or more later, runs at once.
     */
    public void loadUrlDebounced(final String url, final Map<String, Object> params) {
        long takeTime = System.currentTimeMillis() - loadStartTime;
        if (url.equals(currentUrl) && takeTime < 300) {
            stopLoading();
            postDelayed(new Runnable() {
                @Override
                public void run() {
                    checkDomainAndLoad(url, params);
                }
            }, 300 - takeTime);
        } else {
            checkDomainAndLoad(url, params);
        }
    }

    /**
     * Rejected URLs are swapped for the illegal-domain page URL, and accepted ones load only if
     * handleScheme returns false. Without a checker nothing loads.
     */
    private void checkDomainAndLoad(String url, Map<String, Object> params) {
        DomainChecker domainChecker = FinAppDataSource.INSTANCE.getDomainChecker();
        if (domainChecker == null) {
            FinAppTrace.e(tag(), "domainChecker not set");
            return;
        }
        DomainCheckResult checkResult = domainChecker.checkBusiness(url);
        if (!checkResult.isLegal()) {
            url = DomainChecker.Companion.buildIllegalDomainUrl(checkResult);
            loadUrlWithParams(url, params);
        } else {
            if (!domainChecker.handleScheme(getContext(), url)) {
                loadUrlWithParams(url, params);
            }
        }
    }

    private void loadUrlWithParams(final String url, Map<String, Object> params) {
        this.currentUrl = url;
        this.loadStartTime = System.currentTimeMillis();
        if (params != null && !params.isEmpty()) {
            Map<String, String> map = new HashMap<>();
            for (String key : params.keySet()) {
                // Each value is sent as a string header value with newlines removed.
                map.put(key, params.get(key).toString().replaceAll("\n", ""));
            }
            loadUrl(url, map);
        } else {
            loadUrl(url);
        }
    }

}
