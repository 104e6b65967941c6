// Stand-in for React Native's ReadableMap: what the host reads back from an event's map.
package com.facebook.react.bridge;

public interface ReadableMap {
    String getString(String name);
}
