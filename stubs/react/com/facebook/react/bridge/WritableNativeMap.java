// Stand-in for React Native's WritableNativeMap (see README, "Stand-ins"): a plain Java map in
// place of the native one.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.Map;

public class WritableNativeMap implements ReadableMap {
    private final Map<String, Object> values = new HashMap<>();

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public void putString(String key, String value) {
        values.put(key, value);
    }

    @Override
    public String getString(String name) {
        return (String) values.get(name);
    }
}
