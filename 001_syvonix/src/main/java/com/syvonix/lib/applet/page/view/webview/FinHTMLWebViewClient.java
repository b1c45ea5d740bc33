/*
 * Routes every WebView navigation through the applet's domain checker and keeps each page supplied
 * with a placeholder JS bridge. Both shouldOverrideUrlLoading overloads first ask
 * shouldInterceptDomain, which may load an error page or let the checker open the URL. If the
 * navigation is not intercepted, a URL that differs from the page last started is left for the
 * WebView to load, and anything else goes to the superclass. onPageStarted records currentUrl,
 * which isUrlChanged reads, and both page callbacks inject the bridge script.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.main.AppletHolder;
import com.syvonix.lib.applet.domain.DomainCheckResult;
import com.syvonix.lib.applet.domain.DomainChecker;

public class FinHTMLWebViewClient extends FinWebViewClient {
    /**
     * Set in onPageStarted and null until the first page starts, so before then isUrlChanged
     * reports no change and the decision falls to the superclass.
     */
    private String currentUrl;

    public FinHTMLWebViewClient(AppConfig appConfig, WebViewClientListener webViewClientListener) {
        super(appConfig, webViewClientListener);
    }

    /**
     * 当前页面 URL 存在且与目标 URL 不同时返回 true
     */
    private boolean isUrlChanged(String url) {
        String contrastUrl = currentUrl;
        if (contrastUrl == null) {
            return false;
        }
        if (contrastUrl.equals(url)) {
            return false;
        }
        return true;
    }

    /**
     * Returns true only when the navigation was handled here: an illegal URL makes the view load
     * the checker's error page instead, and a legal one returns whatever openUrl reports. A null
     * view or URL, or no registered checker, returns false so normal handling goes on.
     */
    private boolean shouldInterceptDomain(WebView view, String url) {
        if (view == null || url == null) {
            return false;
        }
        DomainChecker domainChecker = AppletHolder.INSTANCE.getDomainChecker();
        if (domainChecker == null) {
            FinAppTrace.e("FinHTMLWebViewClient", "domainChecker not set");
            return false;
        }
        DomainCheckResult result = domainChecker.checkBusiness(url);
        if (!result.isLegal()) {
            view.loadUrl(DomainChecker.Companion.getIllegalPageUrl(result));
            return true;
        }
        return domainChecker.openUrl(view.getContext(), url);
    }

    private void injectBridgeScript(WebView view) {
        if (view == null) {
            return;
        }
        // Marks the environment and defines a no-op FinchatJSBridge only when none exists, so
        // injecting again at page finish leaves an existing bridge untouched.
        view.evaluateJavascript("window.__fcjs_environment='miniprogram'; " +
                        "if(!window.FinchatJSBridge) { window.FinchatJSBridge = {" +
                            "subscribeHandle: function() {}" +
                        "}}",
                new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                        FinAppTrace.d("FinHTMLWebViewClient", "onReceiveValue : " + value);
                    }
                });
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        FinAppTrace.d("FinHTMLWebViewClient", "shouldOverrideUrlLoading url : " + url);
        if (shouldInterceptDomain(view, url)) {
            return true;
        }
        // Returning false lets the WebView itself load a URL that differs from the current page.
        if (isUrlChanged(url)) {
            return false;
        }
        return super.shouldOverrideUrlLoading(view, url);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
        // Below API 21 the domain and change checks are skipped and the request goes straight to
        // the superclass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Uri uri = request.getUrl();
            if (uri == null) {
                return super.shouldOverrideUrlLoading(view, request);
            }
            String url = uri.toString();
            FinAppTrace.d("FinHTMLWebViewClient", "shouldOverrideUrlLoading request url : " + url);
            if (shouldInterceptDomain(view, url)) {
                return true;
            }
            if (isUrlChanged(url)) {
                return false;
            }
        }

        return super.shouldOverrideUrlLoading(view, request);
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // Recorded before injecting so later navigations are compared against this page.
        currentUrl = url;
        injectBridgeScript(view);
        super.onPageStarted(view, url, favicon);
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        injectBridgeScript(view);
        super.onPageFinished(view, url);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        if (AppletHolder.INSTANCE.getFinAppConfig().isIgnoreWebviewCertAuth()) {
            handler.proceed();
        } else {
            super.onReceivedSslError(view, handler, error);
        }
    }
}
