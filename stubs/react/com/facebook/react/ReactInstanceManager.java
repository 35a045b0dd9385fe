// Stand-in for React Native's ReactInstanceManager (see README, "Stand-ins"): builds the React
// context and creates each package's native modules in it. No JavaScript engine runs.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;

import java.util.List;

public class ReactInstanceManager {
    private final Application application;
    private final List<ReactPackage> packages;
    private ReactApplicationContext currentReactContext;

    ReactInstanceManager(Application application, List<ReactPackage> packages) {
        this.application = application;
        this.packages = packages;
    }

    public void createReactContextInBackground() {
        ReactApplicationContext reactContext = new ReactApplicationContext(application);
        for (ReactPackage reactPackage : packages) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                reactContext.registerNativeModule(module);
            }
        }
        currentReactContext = reactContext;
    }

    public ReactContext getCurrentReactContext() {
        return currentReactContext;
    }
}
