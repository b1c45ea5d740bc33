/*
 * Handles setEnableDebug. It switches WebView remote debugging on the UI thread, then stores a
 * per-applet debug flag keyed by the current app id. If the flag changed, it shows a Toast and
 * restarts the applet so the new mode applies. The host config's global applet-debug switch
 * overrides the per-applet flag.
 */
package com.syvonix.lib.applet.api.debug;

import android.content.Context;
import android.os.RemoteException;
import android.webkit.WebView;
import android.widget.Toast;

import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.debug.AppletDebugStore;
import com.syvonix.lib.applet.d.screen.AsyncTasks;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.main.FinAppDataSource;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.utils.MainHandler;
import com.syvonix.uniplugins_mopsdk.R;

import org.json.JSONObject;

public class EnableDebugApi extends BaseApi {
    public EnableDebugApi(Context context) {
        super(context);
    }

    @Override
    public String[] apis() {
        return new String[]{"setEnableDebug"};
    }

    @Override
    public void invoke(String api, JSONObject param, ICallback callback) {
        // A missing or non-boolean enableDebug key reads as false, so an empty param disables
        // debugging.
        boolean enabled = param.optBoolean("enableDebug");
        // WebView debugging is switched here even when setDebugMode below then fails.
        AsyncTasks.runOnUiThread(getContext(), context -> {
            WebView.setWebContentsDebuggingEnabled(enabled);
            return null;
        });
        setDebugMode(api, enabled, callback);
    }

    private void setDebugMode(String api, boolean enable, ICallback callback) {
        String appId = FinAppDataSource.INSTANCE.getAppId();
        if (appId == null) {
            callback.onFail();
            return;
        }
        // When the host enables applet debug globally, nothing is stored and the call fails with
        // an explanatory message.
        if (FinAppDataSource.INSTANCE.getFinAppConfig().isEnableAppletDebug()) {
            callback.onFail(CallbackHandlerKt.apiFail(api, "App has enabled global debug, setEnableDebug is invalid"));
            return;
        }
        AppletDebugStore store = new AppletDebugStore(getContext(), appId);
        // Setting the value it already has succeeds with no Toast and no restart.
        if (enable == store.isDebugEnabled()) {
            callback.onSuccess(CallbackHandlerKt.apiOk(api));
            return;
        }
        store.setDebugEnabled(enable);
        if (enable) {
            // The same format string gets a different word for the enabled and disabled cases.
            Toast.makeText(getContext(), getContext().getString(R.string.fin_applet_debug_mode, "启用"), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.fin_applet_debug_mode, "关闭"), Toast.LENGTH_SHORT).show();
        }
        // Restart the applet so that the new debug mode takes effect
        MainHandler.getHandler().postDelayed(() -> {
            // Runs 1500 ms later on the main handler. The context must be a FinAppHomeActivity, or
            // this cast throws.
            final FinAppHomeActivity activity = (FinAppHomeActivity) getContext();
            // The task moves to the back before the remote service is asked to finish the applet.
            // A RemoteException is only printed.
            activity.invokeAidlServerApi("finishRunningApplet", server -> {
                activity.moveTaskToBack(true);
                try {
                    server.finishRunningApplet(FinAppDataSource.INSTANCE.getAppId());
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return null;
            });
        }, 1500);
    }
}
