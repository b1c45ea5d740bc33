package com.syvonix.lib.applet.api;

import android.content.Context;

import org.json.JSONObject;

/**
 * An API that also answers the synchronous "...Sync" calls: invokeSync returns the result as JSON
 * text, or null for an event it does not serve.
 */
public abstract class SyncApi extends BaseApi {

    public SyncApi(Context context) {
        super(context);
    }

    public String invokeSync(String event, JSONObject param) {
        return null;
    }

    /**
     * {"errMsg":"event:ok"}; the caller adds its data and turns it into text.
     */
    public JSONObject getSuccessRes(String event) {
        return CallbackHandlerKt.apiOk(event);
    }

    /**
     * The text of {"errMsg":"event:fail msg"}.
     */
    public String getFailureRes(String event, String msg) {
        return CallbackHandlerKt.apiFailString(event, msg);
    }

    protected JSONObject success(String event) {
        return getSuccessRes(event);
    }

    protected String fail(String event, String msg) {
        return getFailureRes(event, msg);
    }
}
