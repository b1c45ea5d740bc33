/*
 * Holds one shared OkHttp client, built when the class loads, plus a lazily built second client
 * that logs headers. Both get 100-second connect, read and write timeouts, the shared
 * RequestBuilder settings and CertHostnameVerifier. enqueue and newCall go through the shared
 * client. jsonToMap flattens a JSON object into string pairs.
 */
package com.syvonix.lib.applet.utils;

import android.text.TextUtils;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.main.AppletHolder;
import com.syvonix.lib.applet.ui.RequestBuilder;
import com.syvonix.lib.applet.network.CertHostnameVerifier;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class HttpClientUtils {

    private static OkHttpClient client;
    /**
     * volatile together with the synchronized getter means one debug client is built and other
     * threads see it once published.
     */
    private static volatile OkHttpClient debugClient;

    static {
        // Runs once at class load and reads the runtime debug flag at that moment; later changes
        // to the flag do not affect the shared client.
        buildClient();
    }

    private static void buildClient() {
        FinAppTrace.d("OkHttpUtil", "buildClient");
        long timeout = 100;
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(timeout, TimeUnit.SECONDS)
                .readTimeout(timeout, TimeUnit.SECONDS)
                .writeTimeout(timeout, TimeUnit.SECONDS);
        RequestBuilder.addDefaultLoggingInterceptor(builder, AppletHolder.AppRuntime.isDebugMode());
        RequestBuilder.applyCommonSettings(builder);
        RequestBuilder.applyCustomSettings(builder);
        builder.hostnameVerifier(new CertHostnameVerifier());
        client = builder.build();
    }

    public static void enqueue(Request request, Callback cb) {
        // Runs asynchronously; OkHttp invokes the callback on its dispatcher threads, not the UI
        // thread.
        client.newCall(request).enqueue(cb);
    }

    public static synchronized OkHttpClient getDebugClient() {
        // Built on first call. It reads debug mode from the FinApp config, unlike the runtime flag
        // used for the shared client, and logs at HEADERS level.
        if (debugClient == null) {
            long timeout = 100;
            OkHttpClient.Builder builder = new OkHttpClient.Builder()
                    .connectTimeout(timeout, TimeUnit.SECONDS)
                    .readTimeout(timeout, TimeUnit.SECONDS)
                    .writeTimeout(timeout, TimeUnit.SECONDS);
            RequestBuilder.addLoggingInterceptor(builder, AppletHolder.AppRuntime.getFinAppConfig().isDebugMode(), HttpLoggingInterceptor.Level.HEADERS);
            RequestBuilder.applyCommonSettings(builder);
            RequestBuilder.applyCustomSettings(builder);
            builder.hostnameVerifier(new CertHostnameVerifier());
            debugClient = builder.build();
        }
        return debugClient;
    }

    public static Call newCall(Request request) {
        // Returns an unexecuted Call, and the caller chooses whether to execute or enqueue it.
        return client.newCall(request);
    }

    /**
     * Return a global HttpClient client.
     */
    public static OkHttpClient getClient() {
        return client;
    }

    /**
     * Convert Json Object to Map, skipping empty values.
     *
     * @return a map, empty if jsonObject is null.
     */
    public static Map<String, String> jsonToMap(JSONObject jsonObject) {
        Map<String, String> map = new HashMap<>();
        if (jsonObject == null) {
            return map;
        }
        Iterator<String> keys = jsonObject.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // optString turns non-string values into strings, and empty strings are dropped, so
            // {"a":"","b":1} yields {b="1"}.
            String val = jsonObject.optString(key);
            if (!TextUtils.isEmpty(val)) {
                map.put(key, val);
            }
        }
        return map;
    }
}
