package com.tordarel.donglian;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Registers the Donglian reader bridge with React Native; it contributes one native module and no
 * view managers.
 */
public class DonglianPackage implements ReactPackage {

    List<NativeModule> modules = new ArrayList<>();
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
        // Each call appends to the same field list, so calling this twice returns the module list
        // holding two DonglianSearch instances.
        modules.add(new DonglianSearch(reactApplicationContext));
      return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        return Collections.emptyList();
    }
}
