/*
 * Routes web-side API calls, each an Event, to natively registered IApi handlers and sends each
 * result back through the IBridge that made the call. invoke looks up a handler by the event name,
 * stores the handler with a new callback in a map keyed by the event, then calls the handler. The
 * callback removes that entry when it reports success, failure or cancel, so the map holds only
 * pending calls. dispatchActivityResult forwards activity results to the pending handlers. The
 * callbacks launch activities on the Activity passed to the constructor.
 */
package com.syvonix.lib.applet.modules.webview;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.syvonix.lib.applet.client.FinAppClient;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.IBridge;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.model.Event;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class WebApiManager {
    private static final String TAG = "a";

    /**
     * Pending calls keyed by Event. ConcurrentHashMap lets callbacks remove entries while
     * dispatchActivityResult is iterating, without a ConcurrentModificationException.
     */
    private final Map<Event, Pair<IApi, ICallback>> callbacks = new ConcurrentHashMap<>();
    private Activity activity;

    public WebApiManager(@NonNull Activity activity) {
        FinAppTrace.d(TAG, "FinAppletApisManager create");
        this.activity = activity;
    }

    /**
     * No requestCode matching happens here: every pending handler whose apis() is non-null sees
     * every result, paired with its own callback.
     */
    public void dispatchActivityResult(int requestCode, int resultCode, Intent data) {
        for (Map.Entry<Event, Pair<IApi, ICallback>> entry : callbacks.entrySet()) {
            Pair<IApi, ICallback> pair = entry.getValue();
            if (pair.first != null && pair.first.apis() != null) {
                pair.first.onActivityResult(requestCode, resultCode, data, pair.second);
            }
        }
    }

    public void invoke(Event event, IBridge bridge) {
        ApiCallback callback = createCallback(event, bridge);
        // Names with no registered handler are dropped. Nothing is stored and the bridge gets no
        // reply.
        IApi api = FinAppClient.INSTANCE.getExtensionWebApiManager().getRegisteredApis().get(event.getName());
        if (api != null) {
            callbacks.put(event, Pair.create(api, callback));
            api.invoke(event.getName(), event.getParam(), callback);
        }
    }

    private @NonNull ApiCallback createCallback(Event event, IBridge bridge) {
        return new WebCallback(event, bridge);
    }

    private abstract class ApiCallback implements ICallback {
        private Event event;
        private IBridge bridge;

        ApiCallback(Event event, IBridge bridge) {
            this.event = event;
            this.bridge = bridge;
        }

        /**
         * Sets errMsg to "name:result". For example, event name getLocation with result ok gives
         * "getLocation:ok". A null obj starts from an empty object, so a JSON string is always
         * returned.
         */
        private String assembleResult(JSONObject obj, String name, String result) {
            if (obj == null) {
                obj = new JSONObject();
            }
            try {
                obj.put("errMsg", String.format("%s:%s", name, result));
            } catch (JSONException e) {
                FinAppTrace.e("Api", "assemble result exception!");
            }
            return obj.toString();
        }

        public abstract void invokeCallback(IBridge bridge, String callbackId, String result);

        @Override
        public void onSuccess(JSONObject obj) {
            // Drops the pending entry before replying, so dispatchActivityResult no longer reaches
            // this handler.
            callbacks.remove(event);
            if (bridge != null) {
                invokeCallback(bridge, event.getCallbackId(), assembleResult(obj, event.getName(), "ok"));
            }
        }

        @Override
        public void onFail() {
            onFail(null);
        }

        @Override
        public void onFail(JSONObject obj) {
            callbacks.remove(event);
            if (bridge != null) {
                invokeCallback(bridge, event.getCallbackId(), assembleResult(obj, event.getName(), "fail"));
            }
        }

        @Override
        public void onCancel() {
            onCancel(null);
        }

        @Override
        public void onCancel(JSONObject obj) {
            callbacks.remove(event);
            if (bridge != null) {
                invokeCallback(bridge, event.getCallbackId(), assembleResult(obj, event.getName(), "cancel"));
            }
        }

        @Override
        public void startActivity(Intent intent) {
            // resolveActivity returns null when no activity can handle the intent. Reporting
            // failure here avoids the ActivityNotFoundException that startActivity would throw.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivity(intent);
            } else {
                onFail();
            }
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                activity.startActivityForResult(intent, requestCode);
            } else {
                onFail();
            }
        }
    }

    /**
     * The concrete callback: it passes the assembled JSON string to the bridge's webCallback under
     * the event's callback id.
     */
    private class WebCallback extends ApiCallback {

        private WebCallback(Event event, IBridge bridge) {
            super(event, bridge);
        }

        @Override
        public void invokeCallback(IBridge bridge, String callbackId, String result) {
            bridge.webCallback(callbackId, result);
        }
    }

}
