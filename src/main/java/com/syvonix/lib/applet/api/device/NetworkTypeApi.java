/*
 * Reports the device network type to applets, read from a NetworkReceiver. The constructor primes
 * the receiver with checkNetwork, and onCreate registers it for connectivity-change broadcasts
 * under a broadcast permission. onCreate must run before invoke stores listeners, because onCreate
 * creates the callback set. onDestroy unregisters the receiver and empties the set.
 */
package com.syvonix.lib.applet.api.device;

import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.modules.common.CommonKt;
import com.syvonix.lib.applet.utils.NetworkReceiver;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkTypeApi extends BaseApi {

    /**
     * Created in onCreate, so it is null until then.
     */
    private Set<ICallback> callbacks;
    /**
     * One receiver instance answers getNetworkType and is also the one registered and unregistered
     * with the context.
     */
    NetworkReceiver receiver = new NetworkReceiver();


    public NetworkTypeApi(Context context) {
        super(context);

        ConnectivityManager connMgr =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        receiver.checkNetwork(context);
    }

    @Override
    public String[] apis() {
        return new String[]{
                "getNetworkType",
        };
    }

    @Override
    public void invoke(String api, JSONObject param, ICallback callback) {
        if ("getNetworkType".equals(api)) {
            String mType = receiver.getNetworkType();

            JSONObject tmpResult = new JSONObject();
            try {
                tmpResult.put("networkType", mType);
                // If put throws JSONException, the callback is never invoked.
                callback.onSuccess(tmpResult);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else if ("onNetworkStatusChange".equals(api)) {
            addCallback(callback);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        callbacks = new HashSet<>();
        registerNetworkReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterNetworkReceiver();
        callbacks.clear();
    }

    private void addCallback(ICallback callback) {
        // Null callbacks are ignored, and adding the same callback twice keeps one entry because
        // the set is a HashSet.
        if (null != callback) {
            callbacks.add(callback);
        }
    }

    private void registerNetworkReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        // The permission argument limits which senders can deliver broadcasts to this receiver.
        getContext().registerReceiver(receiver, intentFilter, CommonKt.broadcastPermission(getContext()), null);
    }

    private void unregisterNetworkReceiver() {
        // Must pair with the registration in onCreate. Android throws IllegalArgumentException
        // when unregistering a receiver that is not registered.
        getContext().unregisterReceiver(receiver);
    }
}
