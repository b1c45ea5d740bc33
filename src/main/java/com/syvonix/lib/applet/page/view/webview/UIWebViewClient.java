package com.syvonix.lib.applet.page.view.webview;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.config.AppConfig;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

public class UIWebViewClient extends WebViewClient {
    /**
     * Package-visible and possibly null; every callback checks it before use.
     */
    final PageListener listener;
    private final AppConfig appConfig;

    public UIWebViewClient(AppConfig appConfig, PageListener pageListener) {
        this.appConfig = appConfig;
        this.listener = pageListener;
    }

    /**
     * shouldInterceptRequest 返回非 null 的 WebResponse 将视为拦截处理，否则由之后的流程继续处理
     */
    private WebResourceResponse resolveFinFileResponse(Context context, String url) {
        // Other schemes and empty or null URLs return null, so the default loading path handles
        // them.
        if (TextUtils.isEmpty(url) || !url.startsWith("finfile://")) {
            return null;
        }

        FinAppTrace.d("FinUIWebViewClient", "interceptResource mAppConfig=" + appConfig + " url=" + url);
        // Checked before the path is resolved, so a URL with a '..' segment never reaches
        // getLocalFileAbsolutePath.
        if (containsParentReference(url)) {
            FinAppTrace.e("FinUIWebViewClient", "invalid finfile url:" + url);
            return null;
        }
        return buildFileResponse(new File(appConfig.getLocalFileAbsolutePath(context, url)));
    }

    private static boolean containsParentReference(String url) {
        String decoded = Uri.decode(url);
        for (String segment : decoded.split("[/\\\\]")) {
            if ("..".equals(segment.trim())) {
                return true;
            }
        }
        return false;
    }

    private WebResourceResponse buildFileResponse(@NonNull File file) {
        if (!file.exists() && !file.isFile()) {
            FinAppTrace.e("file is not exists:" + file.getAbsolutePath());
            return null;
        }

        try {
            WebResourceResponse response = new WebResourceResponse("image/*", "UTF-8", new FileInputStream(file));
            Map<String, String> responseHeaders = new HashMap<>();
            // Wildcard CORS headers let pages from any origin read the file. setResponseHeaders
            // exists only from API 21, so older devices get the body without these headers.
            responseHeaders.put("Access-Control-Allow-Origin", "*");
            responseHeaders.put("Access-Control-Allow-Headers", "Content-Type");
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                response.setResponseHeaders(responseHeaders);
            }

            return response;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
        String url = request.getUrl().toString();
        FinAppTrace.d("FinUIWebViewClient", "shouldInterceptRequest request url : " + url);
        WebResourceResponse webResourceResponse = resolveFinFileResponse(view.getContext(), url);
        if (webResourceResponse == null) {
            webResourceResponse = super.shouldInterceptRequest(view, request);
        }
        return webResourceResponse;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        FinAppTrace.d("FinUIWebViewClient", "shouldInterceptRequest url : " + url);
        WebResourceResponse webResourceResponse = resolveFinFileResponse(view.getContext(), url);
        if (webResourceResponse == null) {
            webResourceResponse = super.shouldInterceptRequest(view, url);
        }
        return webResourceResponse;
    }

    /**
     * super runs before the listener in every lifecycle override, so the listener sees each event
     * after platform handling.
     */
    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);

        if (listener != null) {
            listener.onPageStarted(view, url);
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);

        if (listener != null) {
            listener.onPageFinished(view, url);
        }
    }

    @Override
    public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
        super.doUpdateVisitedHistory(view, url, isReload);

        if (listener != null) {
            listener.onHistoryUpdated(view, url, isReload);
        }
    }

    /**
     * Legacy error callback, reported as a main-frame error with its description.
     */
    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        super.onReceivedError(view, errorCode, description, failingUrl);

        if (listener != null) {
            listener.onReceivedError(view, failingUrl, true, description);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);

        // This callback fires for subresources too, so the request's own main-frame flag is passed
        // and no description. On API 23 and up, the platform default invoked by super calls the
        // legacy callback for main-frame errors, so those reach the listener from there only.
        if (listener != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && !request.isForMainFrame()) {
            String failingUrl = request.getUrl().toString();
            listener.onReceivedError(view, failingUrl, request.isForMainFrame(), null);
        }
    }

    /**
     * Receives page events; forMainFrame is false for subresource errors, and description may be
     * null for them.
     */
    public interface PageListener {
        void onPageStarted(WebView webview, String url);

        void onPageFinished(WebView webview, String url);

        void onHistoryUpdated(WebView webview, String url, boolean isReload);

        void onReceivedError(WebView view, String failingUrl, boolean forMainFrame, String description);
    }
}
