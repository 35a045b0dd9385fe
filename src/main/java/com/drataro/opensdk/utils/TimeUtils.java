package com.drataro.opensdk.utils;

public class TimeUtils {
    /**
     * Seconds since the epoch.
     */
    public static long getTimestamp() {
        return System.currentTimeMillis() / 1000;
    }
}
