package com.syvonix.lib.applet.api;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.util.Pair;

import com.syvonix.lib.applet.api.bridge.BridgeCallback;
import com.syvonix.lib.applet.client.FinAppInfo;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.IBridge;
import com.syvonix.lib.applet.interfaces.OnEventListener;
import com.syvonix.lib.applet.ipc.FinAppAidlServer;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.Event;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kotlin.jvm.functions.Function1;

/**
 * Runs the JS API calls of one bridge side. Subclasses register their APIs and say how a result
 * goes back over the bridge (createEventHandler). A name no registered API serves is sent to the
 * host's extension API service (getServiceClass), bound while this manager lives.
 * <p>
 * Extension service messages: what {@link #MSG_INVOKE} with data {@link #KEY_APP_ID},
 * {@link #KEY_EVENT}, {@link #KEY_PARAMS} and arg1 the call id; the reply carries the same arg1,
 * what {@link #RESULT_SUCCESS}, {@link #RESULT_FAIL} or {@link #RESULT_CANCEL} and the result
 * object's JSON text under {@link #KEY_RESULT}.
 */
public abstract class WebApisManager implements ServiceConnection, ApiListener {

    private static final String TAG = "ApisManager";

    public static final int MSG_INVOKE = 1;
    public static final int RESULT_SUCCESS = 0;
    public static final int RESULT_FAIL = 1;
    public static final int RESULT_CANCEL = 2;
    public static final String KEY_APP_ID = "appId";
    public static final String KEY_EVENT = "event";
    public static final String KEY_PARAMS = "params";
    public static final String KEY_RESULT = "result";

    protected final FinAppHomeActivity activity;
    protected final OnEventListener onEventListener;
    private final AppConfig appConfig;

    /**
     * Event name to the API serving it; a later registration of a name replaces the earlier one.
     */
    private final Map<String, IApi> apis = new HashMap<>();
    private final Set<IApi> apiSet = new LinkedHashSet<>();

    /**
     * Calls not yet answered, so activity results reach the API that started the activity.
     */
    private final Map<Event, Pair<IApi, BaseEventHandler>> pendingCalls = new ConcurrentHashMap<>();

    private final Map<Integer, BaseEventHandler> remoteCalls = new ConcurrentHashMap<>();
    private int nextRemoteCallId = 0;
    private Messenger service;
    private boolean bound = false;
    private final Messenger replyMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            BaseEventHandler handler = remoteCalls.remove(msg.arg1);
            if (handler == null) {
                return;
            }
            JSONObject result = null;
            String text = msg.getData().getString(KEY_RESULT);
            if (text != null) {
                try {
                    result = new JSONObject(text);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            if (msg.what == RESULT_SUCCESS) {
                handler.onSuccess(result);
            } else if (msg.what == RESULT_CANCEL) {
                handler.onCancel(result);
            } else {
                handler.onFail(result);
            }
        }
    });

    public WebApisManager(FinAppHomeActivity activity, OnEventListener onEventListener, AppConfig appConfig) {
        this.activity = activity;
        this.onEventListener = onEventListener;
        this.appConfig = appConfig;
        registerApis(activity, onEventListener);
    }

    public abstract void registerApis(FinAppHomeActivity activity, OnEventListener onEventListener);

    public abstract Class getServiceClass();

    @NonNull
    abstract BaseEventHandler createEventHandler(Event evt, IBridge bridge);

    public void addApi(IApi api) {
        if (api == null || api.apis() == null) {
            return;
        }
        apiSet.add(api);
        for (String name : api.apis()) {
            apis.put(name, api);
        }
    }

    public void addApis(List<IApi> apiList) {
        if (apiList == null) {
            return;
        }
        for (IApi api : apiList) {
            addApi(api);
        }
    }

    public void addExtensionApis(List<IApi> apiList) {
        addApis(apiList);
    }

    /**
     * Runs an asynchronous call; the answer goes back over the bridge under the event's
     * callback id.
     */
    public void invokeAsync(Event event, IBridge bridge) {
        BaseEventHandler handler = createEventHandler(event, bridge);
        IApi api = apis.get(event.getName());
        if (api != null) {
            pendingCalls.put(event, Pair.create(api, handler));
            api.invoke(event.getName(), event.getParam(), handler);
        } else {
            invokeRemote(event, handler);
        }
    }

    /**
     * Runs a synchronous call and returns its result text; null when no SyncApi serves the name.
     */
    public String invokeSync(Event event) {
        IApi api = apis.get(event.getName());
        if (api instanceof SyncApi) {
            return ((SyncApi) api).invokeSync(event.getName(), event.getParam());
        }
        return null;
    }

    private void invokeRemote(Event event, BaseEventHandler handler) {
        if (service == null) {
            FinAppTrace.d(TAG, "no api for " + event.getName());
            handler.onFail();
            return;
        }
        int id;
        synchronized (remoteCalls) {
            id = nextRemoteCallId++;
        }
        Message message = Message.obtain(null, MSG_INVOKE, id, 0);
        Bundle data = new Bundle();
        data.putString(KEY_APP_ID, appConfig.getAppId());
        data.putString(KEY_EVENT, event.getName());
        data.putString(KEY_PARAMS, event.getParam().toString());
        message.setData(data);
        message.replyTo = replyMessenger;
        remoteCalls.put(id, handler);
        try {
            service.send(message);
        } catch (RemoteException e) {
            e.printStackTrace();
            remoteCalls.remove(id);
            handler.onFail();
        }
    }

    public void onCreate() {
        bound = activity.bindService(new Intent(activity, getServiceClass()), this, Context.BIND_AUTO_CREATE);
        for (IApi api : apiSet) {
            api.onCreate();
        }
    }

    public void onResume() {
        for (IApi api : apiSet) {
            api.onResume();
        }
    }

    public void onPause() {
        for (IApi api : apiSet) {
            api.onPause();
        }
    }

    public void onDestroy() {
        for (IApi api : apiSet) {
            api.onDestroy();
        }
        if (bound) {
            activity.unbindService(this);
            bound = false;
        }
        service = null;
    }

    public void onNewIntent(Intent intent) {
        for (IApi api : apiSet) {
            api.onNewIntent(intent);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (Pair<IApi, BaseEventHandler> pair : new ArrayList<>(pendingCalls.values())) {
            pair.first.onActivityResult(requestCode, resultCode, data, pair.second);
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = binder == null ? null : new Messenger(binder);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        service = null;
    }

    @NonNull
    @Override
    public AppConfig getAppConfig() {
        return appConfig;
    }

    @NonNull
    @Override
    public FinAppInfo getAppInfo() {
        return activity.getMFinAppInfo();
    }

    @Override
    public void invokeAidlServerApi(@NonNull String name, @NonNull Function1<? super FinAppAidlServer, ?> action) {
        activity.invokeAidlServerApi(name, action);
    }

    @Override
    public void requestHostApi(@NonNull String name, @NonNull Function1<? super FinAppAidlServer, ?> action) {
        activity.invokeAidlServerApi(name, action);
    }

    /**
     * The callback of one call: it adds "name:ok|fail|cancel" as errMsg when the API gave none,
     * sends the result over the bridge on the main thread, and ends the pending call.
     */
    abstract class BaseEventHandler implements BridgeCallback {

        private final Event event;
        private final IBridge bridge;

        BaseEventHandler(Event event, IBridge bridge) {
            this.event = event;
            this.bridge = bridge;
        }

        public abstract void invokeCallback(@NonNull IBridge bridge, String subscribeHandlerName, String result);

        @Override
        public IBridge getBridge() {
            return bridge;
        }

        private void finish(JSONObject result, String status) {
            pendingCalls.remove(event);
            final JSONObject obj = result == null ? new JSONObject() : result;
            try {
                if (!obj.has("errMsg")) {
                    obj.put("errMsg", event.getName() + ":" + status);
                }
            } catch (JSONException e) {
                FinAppTrace.e(TAG, "assemble result exception!");
            }
            if (bridge != null) {
                activity.runOnUiThread(() -> invokeCallback(bridge, event.getCallbackId(), obj.toString()));
            }
        }

        @Override
        public void onSuccess(JSONObject result) {
            finish(result, "ok");
        }

        @Override
        public void onFail() {
            onFail(null);
        }

        @Override
        public void onFail(JSONObject result) {
            finish(result, "fail");
        }

        @Override
        public void onCancel() {
            onCancel(null);
        }

        @Override
        public void onCancel(JSONObject result) {
            finish(result, "cancel");
        }

        @Override
        public void startActivity(Intent intent) {
            activity.startActivity(intent);
        }

        @Override
        public void startActivityForResult(Intent intent, int requestCode) {
            activity.startActivityForResult(intent, requestCode);
        }
    }
}
