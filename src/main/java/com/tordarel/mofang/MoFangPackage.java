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

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new list on each call, so a second call returns only the MoFangSearch bound to the
        // context it is given.
        List<NativeModule> modules = new ArrayList<NativeModule>();
        modules.add(new MoFangSearch(reactContext));
        return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
