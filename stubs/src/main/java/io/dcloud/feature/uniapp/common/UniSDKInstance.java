/*
 * Stand-in for the uni-app host's page instance (the host program cannot be had here): what the host
 * hands a module, the context of the page that calls it.
 */
package io.dcloud.feature.uniapp.common;

import android.content.Context;

public class UniSDKInstance {

    private final Context context;

    public UniSDKInstance(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
