package com.tordarel.mofang;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the MoFangSearch native module with React Native; it contributes no view managers.
 */
public class MoFangPackage implements ReactPackage {
    List<NativeModule> modules = new ArrayList<NativeModule>();

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each call appends another MoFangSearch to the same field list, so the list grows if this
        // is called more than once.
        modules.add(new MoFangSearch(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
