/*
 * Handles setEnableDebug for the running applet by storing a per-app debug flag and turning
 * WebView content debugging on or off. A change is refused when there is no app id or when the app
 * config already turns on debugging for every applet. When the stored flag actually changes, the
 * user sees a toast, and 1.5 seconds later the applet closes and the AIDL server is asked to
 * finish it so the new setting takes effect.
 */
package com.syvonix.lib.applet.api.debug;

import android.content.Context;
import android.os.RemoteException;
import android.webkit.WebView;
import android.widget.Toast;

import com.syvonix.lib.applet.R;
import com.syvonix.lib.applet.api.BaseApi;
import com.syvonix.lib.applet.api.CallbackHandlerKt;
import com.syvonix.lib.applet.debug.AppletDebugStore;
import com.syvonix.lib.applet.ui.AsyncKt;
import com.syvonix.lib.applet.interfaces.ICallback;
import com.syvonix.lib.applet.ipc.FinAppAidlServer;
import com.syvonix.lib.applet.main.AppletHolder;
import com.syvonix.lib.applet.main.FinAppHomeActivity;
import com.syvonix.lib.applet.utils.ThreadUtils;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.json.JSONObject;

/**
 * @Description: 小程序调试相关控制Api
 */
public class EnableDebugApi extends BaseApi {
    public EnableDebugApi(Context context) {
        super(context);
    }

    /**
     * The checks run in this order: app id, then the global debug flag, then the stored value.
     */
    private void setDebugMode(final String api, final boolean enable, final ICallback callback) {
        final String appId = AppletHolder.AppRuntime.getAppId();
        if (appId == null) {
            callback.onFail();
            return;
        }
        // A global debug setting overrides the per-app switch, so the call fails with an
        // explanatory message instead.
        if (AppletHolder.AppRuntime.getAppConfig().getEnableAppletDebug() == Boolean.TRUE) {
            callback.onFail(CallbackHandlerKt.apiFail(api, "App has enabled global debug, setEnableDebug is invalid"));
            return;
        }
        // WebView debugging is updated on the UI thread before the stored value is compared, so
        // this runs even when nothing changes.
        AsyncKt.runOnUiThread(getContext(), new Function1<Context, Unit>() {
            @Override
            public Unit invoke(Context context) {
                WebView.setWebContentsDebuggingEnabled(enable);
                return null;
            }
        });
        AppletDebugStore debugStore = new AppletDebugStore(getContext(), appId);
        // If the requested state is already stored, the call succeeds and the applet keeps
        // running.
        if (enable == debugStore.isEnabled()) {
            callback.onSuccess(CallbackHandlerKt.apiOk(api));
            return;
        }
        // The new state is persisted before the applet is closed.
        debugStore.setEnabled(enable);
        if (enable) {
            Toast.makeText(getContext(), getContext().getString(R.string.fin_applet_debug_mode, "启用"), Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getContext().getString(R.string.fin_applet_debug_mode, "关闭"), Toast.LENGTH_SHORT).show();
        }
        // The delay leaves the toast on screen for a moment before the applet closes.
        ThreadUtils.getMainHandler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // This requires the context to be a FinAppHomeActivity, or the cast throws.
                final FinAppHomeActivity activity = (FinAppHomeActivity) getContext();
                activity.invokeAidlServerApi("finishRunningApplet", new Function1<FinAppAidlServer, Object>() {
                    @Override
                    public Object invoke(FinAppAidlServer aidl) {
                        activity.closeApplet();
                        try {
                            aidl.finishRunningApplet(AppletHolder.AppRuntime.getAppId());
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                        return null;
                    }
                });
            }
        }, 1500);
    }

    @Override
    public String[] apis() {
        return new String[]{
                "setEnableDebug",
        };
    }

    @Override
    public void invoke(String api, JSONObject param, ICallback callback) {
        // optBoolean returns false when the key is missing, so a call without enableDebug disables
        // debugging.
        final boolean debugEnabled = param.optBoolean("enableDebug");
        setDebugMode(api, debugEnabled, callback);
    }
}
