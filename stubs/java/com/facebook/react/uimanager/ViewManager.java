// Stand-in for React Native's ViewManager: the app registers none, so the type is all it needs.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
