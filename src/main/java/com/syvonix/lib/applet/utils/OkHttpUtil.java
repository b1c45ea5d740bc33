/*
 * Manages two OkHttp clients with the same 100-second timeouts, SSL socket compatibility, cookie
 * jar and CertHostnameVerifier. defaultClient is built in the static initializer, can be rebuilt
 * with buildClient, and serves enqueue, newCall and getDefaultClient. httpClient is built lazily
 * on the first getHttpClient call, logs at HEADERS level and is then reused. jsonToMap flattens a
 * JSONObject into non-empty string values.
 */
package com.syvonix.lib.applet.utils;

import android.text.TextUtils;

import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.ext.screen.NetworkUtilsKt;
import com.syvonix.lib.applet.main.FinAppDataSource;
import com.syvonix.lib.applet.network.CertHostnameVerifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.logging.HttpLoggingInterceptor;
import org.json.JSONObject;

public class OkHttpUtil {
    /**
     * Read and written under the class lock in getHttpClient; volatile makes the built instance
     * visible to other threads.
     */
    private static volatile OkHttpClient httpClient;
    private static OkHttpClient defaultClient;

    static {
        // Runs on first use of the class, so defaultClient is set before any method; an exception
        // here fails class initialisation.
        buildClient();
    }

    /**
     * Each call replaces defaultClient and re-reads the debug flag. Calls already created keep the
     * client they were made on, and httpClient is not affected.
     */
    public static void buildClient(){
        FinAppTrace.d("OkHttpUtil", "buildClient");
        // 超时时间均为100秒
        OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(100L, TimeUnit.SECONDS)
                .readTimeout(100L, TimeUnit.SECONDS)
                .writeTimeout(100L, TimeUnit.SECONDS);

        //setLogLevel
        NetworkUtilsKt.addHttpLoggingInterceptor(builder, FinAppDataSource.INSTANCE.isDebugMode());
        NetworkUtilsKt.sslSocketCompat(builder);
        //set cookies
        NetworkUtilsKt.setCookieJar(builder);
        builder.hostnameVerifier(new CertHostnameVerifier());

        defaultClient = builder.build();
    }

    public static void enqueue(Request request, Callback responseCallback) {
        // Asynchronous: the callback runs on OkHttp's dispatcher threads, not the caller's thread.
        defaultClient.newCall(request).enqueue(responseCallback);
    }

    public static synchronized OkHttpClient getHttpClient() {
        // Once built, the client is returned for the life of the process, so later debug-mode
        // changes do not reach it.
        if(httpClient != null){
            return httpClient;
        }
        // 超时时间均为100秒
        final OkHttpClient.Builder builder = new OkHttpClient.Builder()
                .connectTimeout(100L, TimeUnit.SECONDS)
                .readTimeout(100L, TimeUnit.SECONDS)
                .writeTimeout(100L, TimeUnit.SECONDS);

        //setLogLevel
        NetworkUtilsKt.addHttpLoggingInterceptor(builder, FinAppDataSource.INSTANCE.getFinAppConfig().isDebugMode(), HttpLoggingInterceptor.Level.HEADERS);
        NetworkUtilsKt.sslSocketCompat(builder);
        //set cookies
        NetworkUtilsKt.setCookieJar(builder);
        builder.hostnameVerifier(new CertHostnameVerifier());

        httpClient = builder.build();
        return httpClient;
    }

    public static Call newCall(Request request) {
        // Returns an unexecuted Call; the caller decides whether to execute or enqueue it.
        return defaultClient.newCall(request);
    }

    public static OkHttpClient getDefaultClient() {
        return defaultClient;
    }

    public static Map<String, String> jsonToMap(final JSONObject jsonObject) {
        Map<String, String> params = new HashMap<>();
        if (jsonObject == null) {
            return params;
        }
        Iterator<String> iterator = jsonObject.keys();
        String key;
        String value;
        while (iterator.hasNext()) {
            key = iterator.next();
            // optString turns nested values into text, and empty strings are dropped. This is the
            // same rule JsonUtil.parseToBundle applies.
            value = jsonObject.optString(key);
            if (!TextUtils.isEmpty(value)) {
                params.put(key, value);
            }
        }
        return params;
    }
}
