/*
 * Builds the smaller API registry for web-view content: an HTML parameters API, an inner API
 * backed by whichever location plugins are present, a download API with its abort API, a keyboard
 * API, and then any extension web APIs supplied by the host callback. Handlers created here answer
 * through the bridge's webCallback method.
 */
package com.syvonix.lib.applet.api;

import android.content.Context;
import android.content.ServiceConnection;
import android.support.annotation.NonNull;

import com.syvonix.lib.applet.api.request.DownloadFileApi;
import com.syvonix.lib.applet.api.request.TaskAbortApi;
import com.syvonix.lib.applet.api.dialog.KeyboardApi;
import com.syvonix.lib.applet.api.appinfo.HtmlParamsApi;
import com.syvonix.lib.applet.api.appinfo.InnerApi;
import com.syvonix.lib.applet.client.FinAppProcessClient;
import com.syvonix.lib.applet.config.AppConfig;
import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.IBridge;
import com.syvonix.lib.applet.interfaces.OnEventListener;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.model.Event;
import com.syvonix.lib.applet.remote.ExtensionWebApiService;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

public class WebApiManager extends WebApisManager implements ServiceConnection, ApiListener {

    private class WebApiEventHandler extends BaseEventHandler {

        private WebApiEventHandler(Event evt, IBridge bridge) {
            super(evt, bridge);
        }

        /**
         * Results are returned with bridge.webCallback rather than the callback used by the
         * handler in ApiManager.
         */
        @Override
        public void invokeCallback(@NonNull IBridge bridge, String subscribeHandlerName, String result) {
            bridge.webCallback(subscribeHandlerName, result);
        }
    }

    @NonNull
    @Override
    BaseEventHandler createEventHandler(Event evt, IBridge bridge) {
        return new WebApiEventHandler(evt, bridge);
    }

    public WebApiManager(FinAppHomeActivity activity,
                         OnEventListener onEventListener, AppConfig appConfig) {
        super(activity, onEventListener, appConfig);
    }

    @Override
    public void registerApis(FinAppHomeActivity activity, OnEventListener onEventListener) {
        addApi(new HtmlParamsApi(activity));

        // 地图和定位类
        addLocationPlugins(activity);

        // Only a download API is registered here, so the abort API gets null for its request and
        // upload slots.
        DownloadFileApi downloadFileApi = new DownloadFileApi(activity, this);
        addApi(downloadFileApi);
        addApi(new TaskAbortApi(activity, null, downloadFileApi, null));
        addApi(new KeyboardApi(activity));

        // Extension web APIs come from getRegisterExtensionWebApis, a separate list from the one
        // ApiManager registers; nothing is added when no callback is set.
        final FinAppProcessClient.Callback callback = FinAppProcessClient.INSTANCE.getCallback();
        if (callback != null) {
            addExtensionApis(callback.getRegisterExtensionWebApis(activity));
        }
    }

    // 通过反射加载可选的定位插件，未集成时跳过
    private void addLocationPlugins(FinAppHomeActivity activity) {
        // Collects up to two location plugins, one per package; each lookup is independent, so
        // either, both or neither may end up in the list.
        List<IApi> locationPlugins = new ArrayList<>();
        try {
            Class clazz = Class.forName("com.syvonix.mop.plugins.apis.location.LocationPlugin");
            // getDeclaredConstructor also finds non-public constructors; calling one that is not
            // accessible throws IllegalAccessException, which is printed, and that plugin is left
            // out.
            locationPlugins.add((IApi) clazz.getDeclaredConstructor(Context.class).newInstance(activity));
        } catch (ClassNotFoundException ignored) {
        } catch (IllegalAccessException | InvocationTargetException | InstantiationException | NoSuchMethodException e) {
            e.printStackTrace();
        }

        try {
            Class clazz = Class.forName("com.syvonix.mop.plugins.maps.apis.location.LocationPlugin");
            // The second candidate is the maps-package class, the same one ApiManager loads
            // through loadApi.
            locationPlugins.add((IApi) clazz.getDeclaredConstructor(Context.class).newInstance(activity));
        } catch (ClassNotFoundException ignored) {
        } catch (IllegalAccessException | InvocationTargetException | InstantiationException | NoSuchMethodException e) {
            e.printStackTrace();
        }
        // InnerApi is registered in every case and receives an empty list when neither plugin
        // class is present.
        addApi(new InnerApi(activity, locationPlugins, this));
    }

    /**
     * ExtensionWebApiService is the service class this manager reports, in place of the
     * ExtensionApiService reported by ApiManager.
     */
    @Override
    public Class getServiceClass() {
        return ExtensionWebApiService.class;
    }

}
