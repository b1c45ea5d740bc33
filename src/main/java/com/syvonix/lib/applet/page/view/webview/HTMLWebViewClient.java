/*
 * Extends UIWebViewClient for HTML pages by filtering navigations through the shared DomainChecker
 * and injecting a JavaScript bridge stub. Both shouldOverrideUrlLoading variants run
 * handleDomainUrl first. If that does not take the URL, a navigation to a URL other than the page
 * last started is left to the WebView, and anything else goes to the parent. onPageStarted records
 * that URL in currentUrl, which isNewUrl reads, and both page callbacks inject the stub before
 * delegating.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.domain.DomainCheckResult;
import com.syvonix.lib.applet.domain.DomainChecker;
import com.syvonix.lib.applet.main.FinAppDataSource;

public class HTMLWebViewClient extends UIWebViewClient {

    private String currentUrl;

    /**
     * False when no page has started yet or the URL matches the current page, so those cases fall
     * through to the parent.
     */
    private boolean isNewUrl(String url) {
        if (currentUrl == null) {
            return false;
        } else if (currentUrl.equals(url)) {
            return false;
        } else {
            return true;
        }
    }

    public HTMLWebViewClient(AppConfig appConfig, PageListener pageListener) {
        super(appConfig, pageListener);
    }

    /**
     * True means the URL was consumed, either because the illegal-domain page was loaded in its
     * place or because the checker's openUrl handled it. Null arguments or a missing checker leave
     * the URL unhandled.
     */
    private boolean handleDomainUrl(WebView view, String url) {
        if (view == null || url == null) {
            return false;
        }
        DomainChecker domainChecker = FinAppDataSource.INSTANCE.getDomainChecker();
        if (domainChecker == null) {
            FinAppTrace.e("FinHTMLWebViewClient", "domainChecker not set");
            return false;
        }
        DomainCheckResult checkResult = domainChecker.checkBusiness(url);
        if (!checkResult.isLegal()) {
            view.loadUrl(DomainChecker.Companion.getIllegalPageUrl(checkResult));
            return true;
        }
        return domainChecker.openUrl(view.getContext(), url);
    }

    private void injectBridgeScript(WebView view) {
        if (view == null) {
            return;
        }
        // Marks the environment and defines a stub FinchatJSBridge with a no-op subscribeHandle
        // only when the page has none, so an existing bridge is kept.
        String script = "window.__fcjs_environment='miniprogram'; if(!window.FinchatJSBridge) { window.FinchatJSBridge = {subscribeHandle: function() {}}}";
        view.evaluateJavascript(script, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String s) {
                FinAppTrace.d("FinHTMLWebViewClient", "onReceiveValue : " + s);
            }
        });
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        FinAppTrace.d("FinHTMLWebViewClient", "shouldOverrideUrlLoading url : " + url);
        if (handleDomainUrl(view, url)) {
            return true;
        } else {
            if (isNewUrl(url)) {
                return false;
            }
            return super.shouldOverrideUrlLoading(view, url);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        Uri requestUrl = null;
        // WebResourceRequest.getUrl exists from API 21; below that the URL stays null and the
        // parent decides.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            requestUrl = request.getUrl();
        }
        if (requestUrl == null) {
            return super.shouldOverrideUrlLoading(view, request);
        }
        String url = requestUrl.toString();
        FinAppTrace.d("FinHTMLWebViewClient", "shouldOverrideUrlLoading request url : " + url);
        if (handleDomainUrl(view, url)) {
            return true;
        } else {
            if (isNewUrl(url)) {
                return false;
            }
            return super.shouldOverrideUrlLoading(view, request);
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        currentUrl = url;
        injectBridgeScript(view);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        injectBridgeScript(view);
        super.onPageFinished(view, url);
    }
}
