/*
 * Readers go through object() and array(), which return a fresh empty container when the value is
 * null or the other kind. Writers (set and both put methods) cast the value directly, so they need
 * this Json to hold the matching kind. Nested getters reparse the child's text, so the Json they
 * return is a separate copy: changing it does not change the parent.
 */
package com.drataro.opensdk.net.custom;

import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * A JSON object or array. Built from JSON text, or from any other object through Gson, so models
 * keep their field names. Null, or the text "null", gives an empty value that reads as defaults.
 * Getters never throw: a missing or mistyped entry gives the default.
 */
public class Json {
    private final Object value;

    /**
     * @throws IllegalArgumentException when the text is not JSON
     */
    public Json(String text) {
        Object parsed = null;
        if (text != null) {
            try {
                parsed = new JSONTokener(text).nextValue();
            } catch (JSONException e) {
                throw new IllegalArgumentException("not json: " + text, e);
            }
        }
        // A JSON scalar such as "5" parses but is dropped here, so new Json("5").toString() gives
        // "null".
        value = parsed instanceof JSONObject || parsed instanceof JSONArray ? parsed : null;
    }

    public Json(Object object) {
        // A String passed as an Object is treated as JSON text, not run through Gson. Without this
        // check it would be serialised as a quoted JSON string, and that scalar would then be
        // dropped.
        this(object == null || object instanceof String ? (String) object : new Gson().toJson(object));
    }

    private JSONObject object() {
        // The empty fallback is new on every call, so anything written to it is lost. Only the
        // readers use it.
        return value instanceof JSONObject ? (JSONObject) value : new JSONObject();
    }

    private JSONArray array() {
        return value instanceof JSONArray ? (JSONArray) value : new JSONArray();
    }

    /**
     * This Json must hold an object. On an array the cast throws ClassCastException, and on an
     * empty value put throws NullPointerException.
     */
    private void set(String key, Object v) {
        try {
            ((JSONObject) value).put(key, v);
        } catch (JSONException e) {
            // The checked JSONException from put is rethrown unchecked, so callers need no try
            // block.
            throw new IllegalArgumentException(e);
        }
    }

    public void put(String key, Json json) {
        set(key, json == null || json.value == null ? JSONObject.NULL : json.value);
    }

    public void put(int index, Json json) {
        try {
            ((JSONArray) value).put(index, json == null || json.value == null ? JSONObject.NULL : json.value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public void putString(String key, String v) {
        set(key, v == null ? JSONObject.NULL : v);
    }

    public void putInt(String key, int v) {
        set(key, v);
    }

    public void putLong(String key, long v) {
        set(key, v);
    }

    public void putBoolean(String key, boolean v) {
        set(key, v);
    }

    public String getString(String key) {
        return getString(key, "");
    }

    public String getString(String key, String defaultValue) {
        JSONObject object = object();
        // isNull is true both for a missing key and for a JSON null, so both give the default.
        // Without this check, optString would return the text "null" for a JSON null.
        return object.isNull(key) ? defaultValue : object.optString(key, defaultValue);
    }

    public int getInt(String key, int defaultValue) {
        // optInt converts numbers and numeric strings, so "7" and 7.9 both read as 7.
        return object().optInt(key, defaultValue);
    }

    public long getLong(String key, long defaultValue) {
        return object().optLong(key, defaultValue);
    }

    public Json getObject(String key, String defaultJson) {
        return wrap(object().optJSONObject(key), defaultJson);
    }

    public Json getObject(int index, String defaultJson) {
        return wrap(array().optJSONObject(index), defaultJson);
    }

    public Json getArray(String key, String defaultJson) {
        return wrap(object().optJSONArray(key), defaultJson);
    }

    private static Json wrap(Object found, String defaultJson) {
        // A found child is written out and reparsed into a separate Json. When there is no child,
        // defaultJson is parsed instead: text that is not JSON throws IllegalArgumentException,
        // and null gives an empty value.
        return new Json(found == null ? defaultJson : found.toString());
    }

    /**
     * The number of entries of an array or an object; 0 for an empty value.
     */
    public int getLength() {
        if (value instanceof JSONArray) {
            return ((JSONArray) value).length();
        }
        return value instanceof JSONObject ? ((JSONObject) value).length() : 0;
    }

    @Override
    public String toString() {
        // An empty value prints "null", and the constructor reads that back as empty, so a round
        // trip through toString keeps a Json empty.
        return value == null ? "null" : value.toString();
    }
}
