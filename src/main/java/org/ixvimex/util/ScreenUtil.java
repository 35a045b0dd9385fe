/*
 * Converts between pixel, dp and sp units and reads screen and system bar sizes. The conversions
 * and screen sizes use Resources.getSystem() display metrics, so they need no Context. The bar
 * heights look up the platform's named dimension resources through the Context passed in.
 */
package org.ixvimex.util;

import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

public final class ScreenUtil {

    private ScreenUtil(){

    }

    public static int getScreenWidth() {
        final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.widthPixels;
    }

    public static int getScreenHeight() {
        final DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        return metrics.heightPixels;
    }

    public static float dp2px(float dpValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return dpValue * scale;
    }

    public static float sp2px(float spValue) {
        final float fontScale = Resources.getSystem().getDisplayMetrics().scaledDensity;
        return spValue * fontScale;
    }

    /**
     * Unlike the other conversions this rounds up: 130 px at density 3.0 is 43.33 dp and returns
     * 44.0.
     */
    public static float px2dp(float pxValue) {
        final float scale = Resources.getSystem().getDisplayMetrics().density;
        return (float) Math.ceil((pxValue / scale) );
    }

    public static float px2sp(float pxValue) {
        final float fontScale = Resources.getSystem().getDisplayMetrics().scaledDensity;
        return pxValue / fontScale;
    }

    /**
     * getIdentifier returns 0 when the platform has no dimension with that name, so the height
     * stays 0 instead of failing.
     */
    private static int getBarHeight(Context context, String dimenName) {
        int barHeight = 0;
        final int resourceId = context.getResources().getIdentifier(dimenName, "dimen", "android");
        if (resourceId > 0) {
            barHeight = context.getResources().getDimensionPixelSize(resourceId);
        }
        return barHeight;
    }

    public static int getStatusBarHeight(Context context) {
        return getBarHeight(context, "status_bar_height");
    }
    public static int getNavigationBarHeight(Context context) {
        return getBarHeight(context, "navigation_bar_height");
    }
}
