// Stand-in for React Native's WritableMap: the map a native module sends to JavaScript.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
    void putString(String key, String value);
}
