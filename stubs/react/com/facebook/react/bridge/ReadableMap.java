// Stand-in for React Native's ReadableMap (see README, "Stand-ins").
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);
}
