/*
 * log writes at info level with no condition. debug reads SdkConfig.debug on every call before
 * writing at debug level.
 */
package com.drataro.opensdk.utils;

import android.util.Log;

import com.drataro.opensdk.SdkConfig;

public class Logger {
    public static void log(String tag, String msg) {
        Log.i(tag, msg);
    }

    /**
     * Only debug builds log these.
     */
    public static void debug(String tag, String msg) {
        if (SdkConfig.debug) {
            Log.d(tag, msg);
        }
    }
}
