// Stand-in for React Native's Arguments (see README, "Stand-ins").
package com.facebook.react.bridge;

public class Arguments {
    public static WritableArray createArray() {
        return new WritableNativeArray();
    }
}
