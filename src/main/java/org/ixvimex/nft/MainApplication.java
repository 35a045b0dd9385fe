package org.ixvimex.nft;

import android.app.Application;
import android.content.Context;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;

import java.util.Arrays;
import java.util.List;

import org.ixvimex.react.CustomReactPackage;

/**
 * The application's React host registers the app's own bridge modules through CustomReactPackage.
 */
public class MainApplication extends Application implements ReactApplication {
    private static Context appContext;

    private final ReactNativeHost mReactNativeHost = new ReactNativeHost(this) {
        @Override
        protected List<ReactPackage> getPackages() {
            return Arrays.<ReactPackage>asList(new CustomReactPackage());
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appContext = getApplicationContext();
    }

    /**
     * The application context, for helpers that are called without one.
     */
    public static Context getAppContext() {
        return appContext;
    }
}
