// Stand-in for React Native's ViewManager (see README, "Stand-ins"); the app supplies none.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
