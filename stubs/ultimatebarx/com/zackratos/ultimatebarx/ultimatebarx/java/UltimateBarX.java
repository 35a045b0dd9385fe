// Stand-in for UltimateBarX (see README, "Stand-ins"): the navigation bar height from the system's
// own dimension.
package com.zackratos.ultimatebarx.ultimatebarx.java;

import android.content.res.Resources;

public class UltimateBarX {
    public static int getNavigationBarHeight() {
        Resources resources = Resources.getSystem();
        int id = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        return id > 0 ? resources.getDimensionPixelSize(id) : 0;
    }
}
