/*
 * Converts between org.json objects and Android Bundles in both directions, and provides small
 * builders for JSON replies. Most helpers log a JSONException and return whatever they have built
 * so far instead of throwing. jsonToBundle stores every value as text, while jsonToTypedBundle
 * infers booleans, doubles and arrays.
 */
package nl.dorrolix.ftmpulse.helper;

import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonHelper {
    public static final String TAG = "app/JsonHelper";

    /**
     * Tells an absent key (null) apart from a present one, whose value is returned as text through
     * optString.
     */
    static public String stringOrNull(JSONObject json, String key) {
        if (json.has(key)) {
            return json.optString(key);
        }
        return null;
    }

    /**
     * Returns null when the text cannot be parsed as a JSON object, so callers must check for
     * null.
     */
    static public Bundle jsonStringToBundle(String jsonData) {
        Bundle bundle = null;
        try {
            JSONObject json = JsonHelper.toJsonObject(jsonData);
            bundle = JsonHelper.jsonToBundle(json);
        } catch (JSONException e) {
            Log.e(TAG, "json exception", e);
        }
        return bundle;
    }

    public static JSONObject toJsonObject(String jsonObjectString)
            throws JSONException {
        return new JSONObject(jsonObjectString);
    }

    /**
     * Stores every value as a string, so numbers and booleans come back as text. If getString
     * throws, the loop stops and the keys processed so far are returned.
     */
    static public Bundle jsonToBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();
        try {
            while (keys.hasNext()) {
                String key = keys.next();
                bundle.putString(key, json.getString(key));
            }
        } catch (JSONException e) {
            Log.e(TAG, "json exception", e);
        }
        return bundle;
    }

    /**
     * Checks are made in a fixed order: boolean, empty array, numeric array, other array, number,
     * string. optDouble also parses numeric strings. So {"a":true,"b":[1,"x"],"c":"7","d":"hi"}
     * gives a as a boolean, b as the double array {1.0, NaN}, c as the double 7.0 and d as the
     * string "hi".
     */
    static public Bundle jsonToTypedBundle(JSONObject json) {
        Bundle bundle = new Bundle();
        Iterator<String> keys = json.keys();

        while (keys.hasNext()) {
            String key = keys.next();
            Object obj = json.opt(key);
            JSONArray jsonArr = json.optJSONArray(key);
            Double dbl = json.optDouble(key);
            String str = json.optString(key);

            if (obj instanceof Boolean) {
                bundle.putBoolean(key, (Boolean) obj);
            } else if (jsonArr != null && jsonArr.length() <= 0) {
                bundle.putStringArray(key, new String[]{});
            } else if (jsonArr != null && !Double.isNaN(jsonArr.optDouble(0))) {
                double[] array = new double[jsonArr.length()];
                for (int i = 0; i < jsonArr.length(); i++) {
                    array[i] = jsonArr.optDouble(i);
                }
                bundle.putDoubleArray(key, array);
            } else if (jsonArr != null && jsonArr.optString(0) != null) {
                String[] array = new String[jsonArr.length()];
                for (int i = 0; i < jsonArr.length(); i++) {
                    array[i] = jsonArr.optString(i);
                }
                bundle.putStringArray(key, array);
            } else if (!dbl.isNaN()) {
                bundle.putDouble(key, dbl);
            } else if (str != null) {
                bundle.putString(key, str);
            } else {
                Log.e(TAG, "unable to transform json to bundle " + key);
            }
        }
        return bundle;
    }

    /**
     * A null array gives an empty list. The elements are converted in order with jsonToBundle, so
     * all their values become strings.
     */
    static public ArrayList jsonToBundleList(JSONArray json) {
        ArrayList list = new ArrayList();
        if (json != null) {
            for (int i = 0; i < json.length(); i++) {
                JSONObject obj = json.optJSONObject(i);
                Bundle bundle = jsonToBundle(obj);
                list.add(bundle);
            }
        }
        return list;
    }

    /**
     * A null list gives an empty JSON array.
     */
    static public JSONArray bundleListToJson(List<Bundle> list) {
        JSONArray json = new JSONArray();
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject obj = bundleToJson(list.get(i));
                json.put(obj);
            }
        }
        return json;
    }

    /**
     * JSONObject.wrap turns arrays and collections into JSON arrays and maps into objects. Each
     * key is put separately, so a key that fails is logged and skipped while the others are kept.
     * For example, a double NaN value makes put throw.
     */
    static public JSONObject bundleToJson(Bundle bundle) {
        JSONObject json = new JSONObject();
        if (bundle == null) {
            return json;
        }
        for (String key : bundle.keySet()) {
            try {
                json.put(key, JSONObject.wrap(bundle.get(key)));
            } catch (JSONException e) {
                Log.e(TAG, "Error converting bundle to json", e);
            }
        }
        return json;
    }

    /**
     * putOpt skips null values, so map entries with null values are left out of the result.
     */
    static public JSONObject toJson(Map<String, String> map) {
        JSONObject json = new JSONObject();
        for (String key : map.keySet()) {
            safePut(json, key, map.get(key));
        }
        return json;
    }

    /**
     * Builds a one-entry object. A null name or null value gives an empty object.
     */
    static public JSONObject single(String name, Object value) {
        JSONObject json = new JSONObject();
        try {
            json.putOpt(name, value);
        } catch (JSONException e) {
            Log.e(TAG, "json exception", e);
        }
        return json;
    }

    /** Puts the value if both name and value are non-null; logs instead of throwing on a JSON error. */
    static public void safePut(JSONObject object, String name, Object value) {
        try {
            object.putOpt(name, value);
        } catch (JSONException e) {
            Log.e(TAG, "json exception", e);
        }
    }

    /**
     * The error code goes under "error" and the text under "message"; null arguments are omitted.
     */
    static public JSONObject rejectObject(String errorCode, String message) {
        JSONObject rejectObj = new JSONObject();
        safePut(rejectObj, "error", errorCode);
        safePut(rejectObj, "message", message);
        return rejectObj;
    }

}
