/*
 * Takes calls from the page's JavaScript through IBridge and forwards them, together with the
 * PageWebView it was built for, to a single BridgeListener. Callback results go back by running
 * JavaScript in that view, and publish also marks the view when the DOM-content-loaded or
 * view-ready custom events arrive.
 */
package com.syvonix.lib.applet.pagecore;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.IBridge;
import com.syvonix.lib.applet.page.view.webview.PageWebView;

/**
 * WebView和JS通信桥接类
 *
 */
public class WebViewBridge implements IBridge {

    private static final String TAG = "h";

    /**
     * Only one listener is held: setListener replaces it, and while it is null, events are logged
     * and dropped.
     */
    interface BridgeListener {

        /**
         * 当发布事件
         * @param pageWebView 相关的PageWebView
         * @param event 事件名称
         * @param params 参数
         * @param viewIds 关联的viewId
         */
        void onPublish(@NonNull PageWebView pageWebView, String event, String params, String viewIds);

        /**
         * 当调用事件
         * @param pageWebView 相关的PageWebView
         * @param event 事件名称
         * @param params 参数
         * @param callbackId 回调Id
         */
        void onInvoke(@NonNull PageWebView pageWebView, String event, String params, String callbackId);
    }

    private PageWebView webView;
    private BridgeListener listener;

    public WebViewBridge(@NonNull PageWebView webView) {
        this.webView = webView;
    }

    public void setListener(BridgeListener listener) {
        this.listener = listener;
    }

    @Override
    public void publish(String event, String params, String viewIds) {
        FinAppTrace.d(TAG, "publish event=" + event + " params=" + params + " viewIds=" + viewIds);
        // The view flags are set before the listener runs, so the listener already sees them
        // updated.
        if ("custom_event_DOMContentLoaded".equals(event)) {
            webView.setDomContentLoaded(true);
        } else if ("custom_event_viewReady".equals(event)) {
            webView.setViewReady(true);
        }
        if (listener != null) {
            listener.onPublish(webView, event, params, viewIds);
        }
    }

    @Override
    public void webPublish(String event, String params, String viewIds) {

    }

    @Override
    public void invoke(String event, String params, String callbackId) {
        FinAppTrace.d(TAG, "invoke event=" + event + " params=" + params + " callbackId=" + callbackId);
        if (listener != null) {
            listener.onInvoke(webView, event, params, callbackId);
        }
    }

    @Nullable
    @Override
    public String invoke(String event, String params) {
        FinAppTrace.d(TAG, "invoke event=" + event + " params=" + params);
        return null;
    }

    @Override
    public void webInvoke(String event, String params, String callbackId) {

    }

    @Override
    public void callback(String callbackId, String params) {
        // callbackId and params are placed into the script text unchanged, so each must already be
        // a JavaScript expression; for example, callbackId 3 and params {"ok":true} run
        // FinChatJSBridge.invokeCallbackHandler(3,{"ok":true}).
        webView.loadJavaScript(String.format("javascript:FinChatJSBridge.invokeCallbackHandler(%s,%s)", callbackId, params));
    }

    @Override
    public void webCallback(String callbackId, String params) {

    }
}
