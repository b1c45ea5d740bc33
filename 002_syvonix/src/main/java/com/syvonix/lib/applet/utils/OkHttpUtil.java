package com.syvonix.lib.applet.utils;

import android.text.TextUtils;

import com.syvonix.lib.applet.b.b.a0;
import com.syvonix.lib.applet.b.b.e;
import com.syvonix.lib.applet.b.b.f;
import com.syvonix.lib.applet.b.b.x;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.d.screen.NetworkUtilsKt;
import com.syvonix.lib.applet.main.FinAppDataSource;
import com.syvonix.lib.applet.network.CertHostnameVerifier;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public class OkHttpUtil {
    private static volatile x httpClient;
    private static x defaultClient;

    static {
        buildClient();
    }

    public static void buildClient(){
        FinAppTrace.d("OkHttpUtil", "buildClient");
        // 超时时间均为100秒
        x.b builder = new x.b()
                .a(100L, TimeUnit.SECONDS)
                .c(100L, TimeUnit.SECONDS)
                .d(100L, TimeUnit.SECONDS);

        //setLogLevel
        NetworkUtilsKt.addHttpLoggingInterceptor(builder, FinAppDataSource.INSTANCE.isDebugMode2());
        NetworkUtilsKt.sslSocketCompat(builder);
        //set cookies
        NetworkUtilsKt.setCookieJar(builder);
        builder.a(new CertHostnameVerifier());

        defaultClient = builder.a();
    }

    public static void enqueue(a0 request, f responseCallback) {
        defaultClient.a(request).a(responseCallback);
    }

    public static synchronized x getHttpClient() {
        if(httpClient != null){
            return httpClient;
        }
        // 超时时间均为100秒
        final x.b builder = new x.b()
                .a(100L, TimeUnit.SECONDS)
                .c(100L, TimeUnit.SECONDS)
                .d(100L, TimeUnit.SECONDS);

        //setLogLevel
        NetworkUtilsKt.addHttpLoggingInterceptor(builder, FinAppDataSource.INSTANCE.getFinAppConfig().isDebugMode(), com.syvonix.lib.applet.b.b.j0.a.a_2.HEADERS);
        NetworkUtilsKt.sslSocketCompat(builder);
        //set cookies
        NetworkUtilsKt.setCookieJar(builder);
        builder.a(new CertHostnameVerifier());

        httpClient = builder.a();
        return httpClient;
    }

    public static e newCall(a0 request) {
        return defaultClient.a(request);
    }

    public static x getDefaultClient() {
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
            value = jsonObject.optString(key);
            if (!TextUtils.isEmpty(value)) {
                params.put(key, value);
            }
        }
        return params;
    }
}
