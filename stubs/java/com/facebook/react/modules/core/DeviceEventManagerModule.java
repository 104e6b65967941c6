// Stand-in for React Native's DeviceEventManagerModule: its emitter carries device events to
// JavaScript, here to whatever the host registered with ReactContext.setJSModule.
package com.facebook.react.modules.core;

import com.facebook.react.bridge.JavaScriptModule;

public class DeviceEventManagerModule {
    public interface RCTDeviceEventEmitter extends JavaScriptModule {
        void emit(String eventName, Object data);
    }
}
