package com.syvonix.uniplugins_mopsdk;

import android.app.Activity;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.syvonix.stubs.store.StoreServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;
import io.dcloud.feature.uniapp.common.UniSDKInstance;

/**
 * The README's example: does the uni-app host's part and no more. A host page creates the plugin
 * module, hands it its page instance and calls the plugin's methods as its JS would, against the
 * store-server stand-in on 127.0.0.1; each callback prints what it received. The licence stand-in
 * refuses every SDK key, so initialize ends in onFail and the calls after it run without an
 * initialized SDK.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private static final String APP_ID = "example-applet";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private StoreServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void run() throws Exception {
        File applet = new File(folder.getRoot(), "applets/" + APP_ID);
        applet.mkdirs();
        Files.write(new File(applet, "info.json").toPath(),
                ("{\"appId\":\"" + APP_ID + "\",\"name\":\"Example\",\"version\":\"1.0.0\",\"sequence\":1}")
                        .getBytes(StandardCharsets.UTF_8));
        server = new StoreServer(folder.getRoot());
        String apiServer = server.start();
        print("store server", apiServer);

        Activity page = Robolectric.setupActivity(Activity.class);
        MopSdkModule module = new MopSdkModule();
        module.setUniSDKInstance(new UniSDKInstance(page));

        JSONObject options = new JSONObject();
        options.put("apiServer", apiServer);
        options.put("apmServer", apiServer);
        options.put("sdkKey", "example-key");
        options.put("sdkSecret", "example-secret");
        module.initialize(options, callback("initialize.onSuccess"), callback("initialize.onFail"));

        module.openApplet(apiServer, APP_ID, null, null);
        Intent started = Shadows.shadowOf(page.getApplication()).getNextStartedActivity();
        print("openApplet started", started == null ? null : started.getComponent());

        module.openAppletByQrcode(apiServer + "/mop/qr/" + APP_ID, callback("openAppletByQrcode.onSuccess"),
                callback("openAppletByQrcode.onFail"), callback("openAppletByQrcode.onProgress"));

        JSONObject search = new JSONObject();
        search.put("apiServer", apiServer);
        search.put("text", "Example");
        module.seachApplets(search, callback("seachApplets.onSuccess"), callback("seachApplets.onFail"),
                callback("seachApplets.onProgress"));

        print("currentAppletId", module.currentAppletId());
        try {
            print("currentApplet", module.currentApplet());
        } catch (RuntimeException e) {
            // With no applet running, currentApplet hands the SDK a null appId, which it refuses.
            print("currentApplet threw", e.toString());
        }

        module.registerExtensionApi("exampleApi", callback("exampleApi handler"));
        module.callJS(APP_ID, "exampleFunction", 0, new JSONObject(), callback("callJS.onSuccess"),
                callback("callJS.onFail"), callback("callJS.onProgress"));
        module.closeApplet(APP_ID);
        print("closeApplet", APP_ID);

        // Lets the answers that come back on other threads reach the main looper.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            ShadowLooper.idleMainLooper();
        }
    }

    private static UniJSCallback callback(final String name) {
        return new UniJSCallback() {
            @Override
            public void invoke(Object data) {
                print(name, data);
            }

            @Override
            public void invokeAndKeepAlive(Object data) {
                print(name, data);
            }
        };
    }

    private static void print(String name, Object data) {
        System.out.println("[host] " + name + ": " + (data instanceof String ? data : JSON.toJSONString(data)));
    }
}
