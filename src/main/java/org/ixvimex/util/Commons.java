package org.ixvimex.util;

import android.content.pm.PackageManager;

import org.ixvimex.nft.MainApplication;

public class Commons {
    /**
     * Whether the package manager knows the package; on Android 11+ only packages the app may see.
     */
    public static boolean isAppInstalled(String packageName) {
        try {
            MainApplication.getAppContext().getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
