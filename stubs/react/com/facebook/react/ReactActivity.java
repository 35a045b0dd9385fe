// Stand-in for React Native's ReactActivity (see README, "Stand-ins"): starts the application's
// React context and is its current activity while resumed.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.ReactContext;

public abstract class ReactActivity extends Activity {

    protected String getMainComponentName() {
        return null;
    }

    private ReactInstanceManager getReactInstanceManager() {
        return ((ReactApplication) getApplication()).getReactNativeHost().getReactInstanceManager();
    }

    private ReactContext getReactContext() {
        return getReactInstanceManager().getCurrentReactContext();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This only starts the React context; unlike React Native, it makes no root view, sets no
        // content view and loads no JavaScript app.
        if (getReactContext() == null) {
            getReactInstanceManager().createReactContextInBackground();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getReactContext().onHostResume(this);
    }

    @Override
    protected void onDestroy() {
        getReactContext().onHostDestroy(this);
        super.onDestroy();
    }
}
