// Stand-in for React Native's ReactContext (see README, "Stand-ins"): holds the native modules by
// name and the current activity. No activity results or intents are passed on.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

public class ReactContext extends ContextWrapper {
    private final Map<String, NativeModule> nativeModules = new HashMap<>();
    private WeakReference<Activity> currentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void registerNativeModule(NativeModule module) {
        nativeModules.put(module.getName(), module);
    }

    public NativeModule getNativeModule(String moduleName) {
        return nativeModules.get(moduleName);
    }

    public Activity getCurrentActivity() {
        return currentActivity == null ? null : currentActivity.get();
    }

    public void addActivityEventListener(ActivityEventListener listener) {
    }

    public void onHostResume(Activity activity) {
        currentActivity = new WeakReference<>(activity);
    }

    public void onHostDestroy(Activity activity) {
        if (getCurrentActivity() == activity) {
            currentActivity = null;
        }
    }
}
