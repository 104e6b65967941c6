package com.tordarel.ocr;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 插件类
 */

public class IDCardOCRPackage implements ReactPackage {

    /**
     * The list is a field, so each call appends another module instance and returns the whole
     * list, earlier instances included.
     */
    List<NativeModule> modules = new ArrayList<>();

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // Each module registers its own activity listener in its constructor, so duplicate
        // instances would each emit events for the same result.
        modules.add(new IDCardOCR(reactContext));
        return modules;

    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        return Collections.emptyList();
    }
}
