/*
 * Exposes four methods to page JavaScript and forwards each call to an IBridge. The publish and
 * web calls are posted to the main thread and return nothing. invokeHandler first asks the bridge
 * synchronously and falls back to a posted asynchronous call only when that yields nothing.
 */
package com.syvonix.lib.applet.page.view.webview;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.JavascriptInterface;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.IBridge;

public class JsBridgeInterface {

    private IBridge bridge;

    private Handler handler = new Handler(Looper.getMainLooper());

    public JsBridgeInterface(IBridge bridge) {
        this.bridge = bridge;
    }

    @JavascriptInterface
    public void publishHandler(final String event, final String params, final String viewIds) {
        FinAppTrace.d("JSInterface", String.format("publishHandler is called! event=%s, params=%s, viewIds=%s", event, params, viewIds) + " mBridgeHandler:" + bridge);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The bridge is checked when the posted task runs, not when it is posted.
                if (bridge != null) {
                    bridge.publish(event, params, viewIds);
                }
            }
        });
    }

    /**
     * A non-empty synchronous result is returned to JavaScript directly. An empty or null result
     * triggers invoke with callbackId on the main thread; the empty value is still returned, and
     * the answer arrives through the callback instead.
     */
    @JavascriptInterface
    public String invokeHandler(final String event, final String params, final String callbackId) {
        FinAppTrace.d("JSInterface", String.format("invokeHandler is called! event=%s, params=%s, callbackId=%s", event, params, callbackId));
        String reValue = bridge.invoke(event, params);
        if (TextUtils.isEmpty(reValue)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (bridge != null) {
                        bridge.invoke(event, params, callbackId);
                    }
                }
            });
        }

        return reValue;
    }

    @JavascriptInterface
    public void webPublishHandler(final String event, final String params, final String viewIds) {
        FinAppTrace.d("JSInterface", String.format("webPublishHandler is called! event=%s, params=%s, viewIds=%s", event, params, viewIds));

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bridge != null) {
                    bridge.webPublish(event, params, viewIds);
                }
            }
        });
    }

    @JavascriptInterface
    public void webInvokeHandler(final String event, final String params, final String callbackId) {
        FinAppTrace.d("JSInterface", String.format("webInvokeHandler is called! event=%s, params=%s, callbackId=%s", event, params, callbackId));

        handler.post(new Runnable() {
            @Override
            public void run() {
                if (bridge != null) {
                    bridge.webInvoke(event, params, callbackId);
                }
            }
        });
    }
}
