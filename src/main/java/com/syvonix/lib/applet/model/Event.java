package com.syvonix.lib.applet.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One call of an applet API from JS: the API name, its JSON params and the callback id to answer.
 */
public class Event {
    private final String name;
    private final String params;
    private final String callbackId;

    public Event(String name, String params, String callbackId) {
        this.name = name;
        this.params = params;
        this.callbackId = callbackId;
    }

    public String getName() {
        return name;
    }

    public String getParams() {
        return params;
    }

    public String getCallbackId() {
        return callbackId;
    }

    /**
     * The params as a JSON object; empty when there are none or they are not an object.
     */
    public JSONObject getParam() {
        if (params == null || params.isEmpty()) {
            return new JSONObject();
        }
        try {
            return new JSONObject(params);
        } catch (JSONException e) {
            return new JSONObject();
        }
    }

    @Override
    public String toString() {
        return "Event{name='" + name + "', params=" + params + ", callbackId='" + callbackId + "'}";
    }
}
