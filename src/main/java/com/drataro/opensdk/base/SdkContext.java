package com.drataro.opensdk.base;

import android.content.Context;

/**
 * Keeps the application context for the SDK.
 */
public class SdkContext {
    private static Context appContext;

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }
}
