/*
 * Static helpers that parse JSON strings with org.json and return defaults instead of throwing,
 * logging failures through FinAppTrace. They also convert between a flat JSONObject and a Bundle,
 * storing every value as a string.
 */
package com.syvonix.lib.applet.utils;

import android.os.Bundle;
import android.text.TextUtils;

import com.syvonix.lib.applet.client.FinAppTrace;

import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtil {

    private static final String TAG = "JsonUtil";

    private JsonUtil() {
    }

    public static String getStringValue(String json, String keyName, String defaultValue) {
        try {
            JSONObject jsobOb = new JSONObject(json);
            // The has() check separates a missing key, which gets the default, from a present one.
            // Present non-string values are converted by optString; for example, 5 becomes "5".
            if(!jsobOb.has(keyName)){
                return defaultValue;
            }
            return jsobOb.optString(keyName);
        } catch (JSONException e) {
            FinAppTrace.e(TAG, "getStringValue exception!");
            return defaultValue;
        }
    }

    public static int getIntValue(String json, String keyName, int defaultValue) {
        try {
            JSONObject jsobOb = new JSONObject(json);
            if(!jsobOb.has(keyName)){
                return defaultValue;
            }
            // A key that is present but not numeric makes optInt return 0, not defaultValue. A
            // numeric string such as "12" is converted to 12.
            return jsobOb.optInt(keyName);
        } catch (JSONException e) {
            FinAppTrace.e(TAG, "getIntValue exception!");
            return defaultValue;
        }
    }

    public static int[] parseToIntArray(String json) {
        try {
            JSONArray jsonArray = new JSONArray(json);
            int length = jsonArray.length();
            // An empty array "[]", invalid JSON, or any element that getInt cannot convert all
            // fall through to {0}. Callers cannot tell these cases apart from a genuine [0].
            if (length > 0) {
                int[] result = new int[length];
                for (int i = 0; i < length; i++) {
                    result[i] = jsonArray.getInt(i);
                }
                return result;
            }
        } catch (JSONException e) {
            FinAppTrace.e(TAG, String.format("parseViewIds(%s) exception, %s", json, e.getMessage()));
        }
        return new int[]{0};
    }

    public static Bundle parseToBundle(String json) {
        Bundle params = new Bundle();
        try {
            JSONObject jsonObject = new JSONObject(json);
            Iterator<String> iterator = jsonObject.keys();
            String key;
            String value;
            while (iterator.hasNext()) {
                key = iterator.next();
                // Nested objects and arrays are stored as their JSON text. Empty strings are
                // skipped, so a key whose value is "" is absent from the Bundle.
                value = jsonObject.optString(key);
                if (!TextUtils.isEmpty(value)) {
                    params.putString(key, value);
                }
            }
        } catch (Exception e) {
            FinAppTrace.e(TAG, String.format("parseToBundle(%s) exception, %s", json, e.getMessage()));
        }
        return params;
    }

    public static JSONObject parseToJson(Bundle bundle) {
        JSONObject jsonObject = new JSONObject();
        if (bundle == null) {
            return jsonObject;
        }

        try {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                Object object = bundle.get(key);
                if (object != null) {
                    // Every value is stored through toString(); for example, an int 5 becomes "5".
                    // Null values are skipped.
                    jsonObject.put(key, object.toString());
                }
            }
        } catch (Exception e) {
            FinAppTrace.e(TAG, String.format("parseToJson(Bundle) exception, %s", e.getMessage()));
        }
        return jsonObject;
    }

}
