// Stand-in for React Native's WritableNativeArray (see README, "Stand-ins"): a plain Java list in
// place of the native one.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class WritableNativeArray implements WritableArray {
    private final List<Object> values = new ArrayList<>();

    @Override
    public void pushString(String value) {
        values.add(value);
    }

    @Override
    public int size() {
        return values.size();
    }

    @Override
    public String getString(int index) {
        return (String) values.get(index);
    }

    @Override
    public String toString() {
        return values.toString();
    }
}
