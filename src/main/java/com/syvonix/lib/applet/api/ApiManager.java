/*
 * Builds the native API registry for the main page bridge in four stages, run in order inside
 * registerApis. First come the built-in APIs constructed directly, then the plugins returned by an
 * optional plugin client found by reflection. Next are four optional plugins loaded by class name,
 * and last any extension APIs offered by the process-wide FinAppProcessClient callback. Each
 * optional stage is skipped when its class or callback is absent, so the built-in set still
 * registers without the extension libraries. Event handlers created here send results back through
 * the bridge's callback method, which is what separates this manager from WebApiManager.
 */
package com.syvonix.lib.applet.api;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ServiceConnection;
import android.support.annotation.NonNull;

import com.syvonix.lib.applet.api.apm.ApmMonitorApi;
import com.syvonix.lib.applet.api.apm.AuthorizeApi;
import com.syvonix.lib.applet.api.apm.ManageAppletApi;
import com.syvonix.lib.applet.api.apm.NavigateApi;
import com.syvonix.lib.applet.api.audio.CameraApi;
import com.syvonix.lib.applet.api.audio.ImageApi;
import com.syvonix.lib.applet.api.audio.InnerAudioContextApi;
import com.syvonix.lib.applet.api.audio.InvokeNativeViewTaskApi;
import com.syvonix.lib.applet.api.audio.PlaceholderApi;
import com.syvonix.lib.applet.api.audio.RecorderApi;
import com.syvonix.lib.applet.api.audio.VideoModule;
import com.syvonix.lib.applet.api.audio.VoiceModule;
import com.syvonix.lib.applet.api.debug.EnableDebugApi;
import com.syvonix.lib.applet.api.device.AccessibilityApi;
import com.syvonix.lib.applet.api.device.ClipboardApi;
import com.syvonix.lib.applet.api.device.CompassApi;
import com.syvonix.lib.applet.api.device.NetworkTypeApi;
import com.syvonix.lib.applet.api.device.PhoneCallApi;
import com.syvonix.lib.applet.api.device.ScanCodeApi;
import com.syvonix.lib.applet.api.device.ScreenApi;
import com.syvonix.lib.applet.api.device.SystemInfoApi;
import com.syvonix.lib.applet.api.device.VibrateApi;
import com.syvonix.lib.applet.api.file.FileModule;
import com.syvonix.lib.applet.api.audio.ChooseMediaApi;
import com.syvonix.lib.applet.api.media.backgroundaudio.BackgroundAudioModule;
import com.syvonix.lib.applet.api.menu.MenuButtonRectApi;
import com.syvonix.lib.applet.api.request.DownloadFileApi;
import com.syvonix.lib.applet.api.request.RequestApi;
import com.syvonix.lib.applet.api.request.TaskAbortApi;
import com.syvonix.lib.applet.api.request.UploadFileApi;
import com.syvonix.lib.applet.api.tcp.TcpSocketModule;
import com.syvonix.lib.applet.api.udp.UdpApi;
import com.syvonix.lib.applet.api.websocket.WebSocketModule;
import com.syvonix.lib.applet.api.scope.ScopeApi;
import com.syvonix.lib.applet.api.share.ShareMenuModule;
import com.syvonix.lib.applet.api.storage.StorageApi;
import com.syvonix.lib.applet.api.finstore.Base64ToTempFileApi;
import com.syvonix.lib.applet.api.store.FinstoreApi;
import com.syvonix.lib.applet.api.finstore.FinstoreConfigModule;
import com.syvonix.lib.applet.api.finstore.MenuButtonListApi;
import com.syvonix.lib.applet.api.finstore.WxDataApi;
import com.syvonix.lib.applet.api.supervise.SuperviseApi;
import com.syvonix.lib.applet.api.vconsole.InitVConsoleApi;
import com.syvonix.lib.applet.api.dialog.AlertApi;
import com.syvonix.lib.applet.api.dialog.ButtonApi;
import com.syvonix.lib.applet.api.dialog.DialogApi;
import com.syvonix.lib.applet.api.dialog.KeyboardApi;
import com.syvonix.lib.applet.api.dialog.PageEventApi;
import com.syvonix.lib.applet.api.dialog.PageScrollApi;
import com.syvonix.lib.applet.api.dialog.TabBarApi;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.client.FinAppTrace;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.IBridge;
import com.syvonix.lib.applet.interfaces.OnEventListener;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.remote.ExtensionApiService;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public class ApiManager extends WebApisManager implements ServiceConnection, ApiListener {

    private class ApiEventHandler extends BaseEventHandler {

        private ApiEventHandler(Event evt, IBridge bridge) {
            super(evt, bridge);
        }

        /**
         * Results go out through bridge.callback under the subscriber's handler name; the handler
         * in WebApiManager differs only in using webCallback here.
         */
        @Override
        public void invokeCallback(@NonNull IBridge bridge, String subscribeHandlerName, String result) {
            bridge.callback(subscribeHandlerName, result);
        }
    }

    /**
     * Overrides the base-class hook that builds a handler for an event and bridge; the
     * ApiEventHandler returned ties every response from this manager to the callback route above.
     */
    @NonNull
    @Override
    BaseEventHandler createEventHandler(Event evt, IBridge bridge) {
        return new ApiEventHandler(evt, bridge);
    }

    public ApiManager(FinAppHomeActivity activity,
                      OnEventListener onEventListener, AppConfig appConfig) {
        super(activity, onEventListener, appConfig);
    }

    /**
     * Registration runs in a fixed order: built-ins first, then reflected plugins, then named
     * optional plugins, and finally host extension APIs, so everything optional is added after the
     * built-ins. The listener is passed only to PageEventApi, while several APIs receive this
     * manager itself as a constructor argument.
     */
    @SuppressLint("CheckResult")
    @Override
    public void registerApis(FinAppHomeActivity activity, OnEventListener onEventListener) {
        // 调试类
        addApi(new EnableDebugApi(activity));
        addApi(new InitVConsoleApi(activity));

        // 设备类
        addApi(new PhoneCallApi(activity));
        addApi(new NetworkTypeApi(activity));
        addApi(new SystemInfoApi(activity));
        addApi(new ClipboardApi(activity));
        addApi(new ScreenApi(activity));
        addApi(new VibrateApi(activity));
        addApi(new AccessibilityApi(activity));
        addApi(new CompassApi(activity));
        addApi(new ScanCodeApi(activity));

        // 获取媒体资源
        addApi(new ChooseMediaApi(activity, this));

        // 多媒体操作
        addApi(new ImageApi(activity, this));
        addApi(new RecorderApi(activity, this));
        addApi(new VideoModule(activity, this));
        addApi(new VoiceModule(activity));
        addApi(new InnerAudioContextApi(activity));
        addApi(new CameraApi(activity, this));
        addApi(new BackgroundAudioModule(activity));

        // 原生自定义组件
        addApi(new PlaceholderApi(activity));

        // 网络请求类
        RequestApi requestApi = new RequestApi(activity);
        // The download and upload APIs are kept in locals because these same instances are handed
        // to TaskAbortApi below.
        DownloadFileApi downloadFileApi = new DownloadFileApi(activity, this);
        UploadFileApi uploadFileApi = new UploadFileApi(activity, this);
        addApi(requestApi);
        addApi(downloadFileApi);
        addApi(uploadFileApi);
        // TaskAbortApi receives the request, download and upload instances registered just above
        // rather than new ones; WebApiManager passes null for the request and upload slots.
        addApi(new TaskAbortApi(activity, requestApi, downloadFileApi, uploadFileApi));

        // udp通道
        addApi(new UdpApi(activity));

        // websocket通道
        addApi(new WebSocketModule(activity));

        // tcp通道
        addApi(new TcpSocketModule(activity));

        // 数据缓存类
        addApi(new StorageApi(activity, this));

        // 界面类
        addApi(new DialogApi(activity));
        addApi(new PageEventApi(activity, onEventListener));
        addApi(new TabBarApi(activity));
        addApi(new KeyboardApi(activity));
        addApi(new PageScrollApi(activity));
        addApi(new AlertApi(activity));
        addApi(new ButtonApi(activity, this));

        // 文件
        addApi(new FileModule(activity, this));

        // MenuButton 的位置信息
        addApi(new MenuButtonRectApi(activity));

        addApi(new WxDataApi(activity, this));
        // Finstore 配置 module
        addApi(new FinstoreConfigModule(activity));
        // Finstore module
        addApi(new FinstoreApi(activity, this));
        // Finstore 右上角按钮 module
        addApi(new MenuButtonListApi(activity, this));
        // base64 转 temp
        addApi(new Base64ToTempFileApi(activity, this));
        // 跳转类
        addApi(new NavigateApi(activity, this));
        addApi(new AuthorizeApi(activity));

        addApi(new ApmMonitorApi(activity));

        addApi(new ManageAppletApi(activity));
        // 分享
        addApi(new ShareMenuModule(activity));

        addApi(new SuperviseApi(activity));
        // 通知 native 执行的任务
        addApi(new InvokeNativeViewTaskApi(activity));

        addApi(new ScopeApi(activity));

        // 通过反射获取扩展SDK提供的插件
        try {
            // The plugin client is optional; when its class is not on the classpath,
            // ClassNotFoundException jumps to the trace-only branch and nothing else in this block
            // runs.
            Class clazz = Class.forName("com.syvonix.mop.plugins.client.FinPluginClient");
            // INSTANCE is read with a null receiver, so it has to be a static field; if it cannot
            // be accessed, the IllegalAccessException is caught below and printed.
            Field field = clazz.getDeclaredField("INSTANCE");
            Object instance = field.get(null);
            // A null singleton here, or a null plugin manager below, skips reflected plugin
            // registration without any log.
            if (instance != null) {
                Method method = instance.getClass().getMethod("getPluginManager");
                Object pluginManager = method.invoke(instance);
                if (pluginManager != null) {
                    // getPlugins is looked up on the runtime class of the plugin manager and is
                    // called with the activity as its Activity argument.
                    Method getPlugins = pluginManager.getClass().getMethod("getPlugins", Activity.class);
                    // The returned list is cast unchecked to List<IApi>, and all of its entries
                    // are handed to addApis as one batch.
                    List<IApi> plugins = (List<IApi>) getPlugins.invoke(pluginManager, activity);
                    addApis(plugins);
                }
            }
        } catch (ClassNotFoundException e) {
            // A missing extension SDK is an expected case, so it is only traced at debug level
            // instead of printed as an error.
            FinAppTrace.d("ApisManager", "未集成扩展SDK");
        } catch (NoSuchMethodException | InvocationTargetException | NoSuchFieldException | IllegalAccessException e) {
            // Reflection failures other than a missing class are printed and swallowed, so
            // registration continues with the named plugins below.
            e.printStackTrace();
        }

        // Each optional plugin is loaded independently; a missing or unusable class skips only
        // that one plugin.
        loadApi(activity, "com.syvonix.mop.plugins.apis.webrtc.WebRTCPlugin");
        loadApi(activity, "com.syvonix.mop.plugins.maps.apis.map.MapPlugin");
        loadApi(activity, "com.syvonix.mop.plugins.maps.apis.location.LocationPlugin");
        loadApi(activity, "com.syvonix.mop.bluetooth.BluetoothPlugin");

        // The host callback is process-wide and may be unset; only when it is present are its
        // extension APIs for this activity added, after every other API.
        final FinAppProcessClient.Callback callback = FinAppProcessClient.INSTANCE.getCallback();
        if (callback != null) {
            addExtensionApis(callback.getRegisterExtensionApis(activity));
        }
    }

    // 通过反射按类名加载可选插件，优先使用 Context 构造方法，其次使用 Activity 构造方法
    private void loadApi(Activity activity, String name) {
        try {
            Class clazz = Class.forName(name);
            // A class that does not implement IApi is skipped without any log.
            if (!IApi.class.isAssignableFrom(clazz)) {
                return;
            }

            // The declared constructors are only logged for tracing; the lookup below uses
            // getConstructor, which finds public constructors only.
            Constructor<IApi>[] constructors = clazz.getDeclaredConstructors();
            if (constructors != null && constructors.length > 0) {
                for (Constructor<IApi> constructor : constructors) {
                    FinAppTrace.d("ApisManager", "constructor : " + constructor);
                }
            }

            Constructor<IApi> constructor = null;
            try {
                // A failed lookup here prints its stack trace but is not fatal; constructor stays
                // null and the Activity form is tried next.
                constructor = clazz.getConstructor(Context.class);
            } catch (NoSuchMethodException | SecurityException e) {
                e.printStackTrace();
            }

            if (constructor == null) {
                try {
                    constructor = clazz.getConstructor(Activity.class);
                } catch (NoSuchMethodException | SecurityException e) {
                    e.printStackTrace();
                }
            }

            // With neither a public Context nor a public Activity constructor, the plugin is
            // skipped.
            if (constructor == null) {
                return;
            }

            // The activity is passed in both cases because it fits either parameter type; for
            // example, a plugin exposing only a public constructor taking Context is built with
            // the activity as that Context.
            addApi(constructor.newInstance(activity));
        } catch (ClassNotFoundException e) {
            // A missing plugin class gets the same trace-only handling as a missing plugin client.
            FinAppTrace.d("ApisManager", "未集成扩展SDK");
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException | InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports ExtensionApiService as this manager's service class; WebApiManager reports
     * ExtensionWebApiService instead.
     */
    @Override
    public Class getServiceClass() {
        return ExtensionApiService.class;
    }

}
