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

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactApplicationContext) {
        // A new list on each call: when the host builds its context again, the list holds only the
        // module bound to the new context.
        List<NativeModule> modules = new ArrayList<>();
        modules.add(new DonglianSearch(reactApplicationContext));
      return modules;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactApplicationContext) {
        return Collections.emptyList();
    }
}
