/*
 * Registers this app's native bridge modules with React Native. createNativeModules returns a new
 * RNConstantsModule and a new RNNativeUtilsModule, both built on the given context, and
 * createViewManagers adds no views.
 */
package org.ixvimex.react;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.List;

import javax.annotation.Nonnull;

public class CustomReactPackage implements ReactPackage {

    @Override
    @Nonnull
    public List<NativeModule> createNativeModules(
            @Nonnull ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(
                new RNConstantsModule(reactContext),
                new RNNativeUtilsModule(reactContext)
        );
    }

    @Override
    @Nonnull
    public List<ViewManager> createViewManagers(
            @Nonnull ReactApplicationContext reactContext) {
        // An empty list means the package adds no native UI components.
        return Arrays.asList();
    }
}
