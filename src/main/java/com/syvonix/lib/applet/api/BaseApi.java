package com.syvonix.lib.applet.api;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.syvonix.lib.applet.interfaces.IApi;
import com.syvonix.lib.applet.interfaces.ICallback;

/**
 * Base of the built-in JS APIs: holds the context they work in and gives every lifecycle call an
 * empty body, so an API overrides only apis(), invoke() and the calls it needs.
 */
public abstract class BaseApi implements IApi {

    /** Main-thread handler the APIs post their results and UI work through. */
    protected static final Handler HANDLER = new Handler(Looper.getMainLooper());

    private final Context context;

    public BaseApi(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onNewIntent(Intent intent) {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data, ICallback callback) {
    }
}
