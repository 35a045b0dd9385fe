package com.drataro.opensdk.utils;

import android.content.Context;

public class WebPathUtils {
    /**
     * The folder of the SDK's pages, which ship in the app's assets.
     */
    public static String getWebRootPath(Context context) {
        return "/android_asset/";
    }
}
