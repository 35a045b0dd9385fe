/*
 * Starts MainActivity through Robolectric's full setup, then takes the application's current React
 * context and, from it, the two native modules the tests call. Field initialisers run in the order
 * written, so the context and the modules are read only after the activity has been created and
 * resumed.
 */
package org.ixvimex.testing;

import android.app.Activity;

import com.facebook.react.ReactApplication;
import com.facebook.react.bridge.ReactContext;

import org.ixvimex.nft.MainActivity;
import org.ixvimex.react.RNConstantsModule;
import org.ixvimex.react.RNNativeUtilsModule;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The app as the launcher starts it: MainActivity under the manifest's application, and the
 * modules its React host registered.
 */
public class App {
    public final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
    public final Activity activity = controller.get();
    public final ReactContext reactContext = ((ReactApplication) RuntimeEnvironment.getApplication())
            .getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
    /**
     * A module name that was never registered gives null here, and the cast lets that null
     * through.
     */
    public final RNNativeUtilsModule nativeUtils = (RNNativeUtilsModule) reactContext.getNativeModule("NativeUtils");
    public final RNConstantsModule constants = (RNConstantsModule) reactContext.getNativeModule("ConstantsModule");
}
