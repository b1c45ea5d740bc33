package com.syvonix.lib.applet.interfaces;

import android.content.Intent;

import org.json.JSONObject;

/**
 * Result sink of one API call. An API answers exactly once, with success, failure or cancel, and
 * may start an activity on the caller's behalf while it works.
 */
public interface ICallback {

    void onSuccess(JSONObject result);

    void onFail();

    void onFail(JSONObject result);

    void onCancel();

    void onCancel(JSONObject result);

    void startActivity(Intent intent);

    void startActivityForResult(Intent intent, int requestCode);
}
