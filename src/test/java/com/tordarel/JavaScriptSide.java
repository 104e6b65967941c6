/*
 * Stands in for the JavaScript side of a React Native app in Robolectric tests. The constructor
 * builds a ReactApplicationContext over the test application and swaps the device event emitter
 * for a lambda that stores every emitted map. It then creates each native module of every package
 * the app registers, keyed by module name. Tests fetch a module with module(), call it, and take
 * its events in order with await(). await() matches on each map's own "name" entry.
 */
package com.tordarel;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.Gson;

import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** JavaScript's side of a test: the modules as the app registers them, and the events they send. */
public class JavaScriptSide {
    /**
     * Copy-on-write, so await can iterate and remove while modules add events from other threads,
     * without a ConcurrentModificationException.
     */
    public final List<WritableMap> events = new CopyOnWriteArrayList<>();
    private final Map<String, NativeModule> modules = new HashMap<>();

    public JavaScriptSide() {
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        ReactApplicationContext context = new ReactApplicationContext(app);
        // The emitter's own event-name argument is dropped, and await matches on the map's "name"
        // key instead. Any payload that is not a WritableMap throws ClassCastException here.
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> events.add((WritableMap) data));
        for (ReactPackage reactPackage : app.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                // If two modules share a name, the one created later replaces the earlier one.
                modules.put(module.getName(), module);
            }
        }
    }

    @SuppressWarnings("unchecked")
    public <T extends NativeModule> T module(String name) {
        // An unknown name returns null; a module of another type fails with ClassCastException
        // where the caller assigns it.
        return (T) modules.get(name);
    }

    /** The first event of that name (after those already taken), waited for up to 30 s. */
    public WritableMap await(String name) throws InterruptedException {
        // 3000 rounds with a 10 ms sleep each give the 30 s limit, not counting time spent idling.
        for (int i = 0; i < 3000; i++) {
            // Runs the tasks posted to the main looper, so main-thread work that emits events
            // happens before the list is scanned.
            shadowOf(Looper.getMainLooper()).idle();
            for (WritableMap event : events) {
                if (name.equals(event.getString("name"))) {
                    // Removing the match lets a later await for the same name get the next such
                    // event, not this one again.
                    events.remove(event);
                    return event;
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name + " in " + events);
    }

    @SuppressWarnings("unchecked")
    public static Map<String, String> json(String json) {
        // Gson fills a raw Map with Double for JSON numbers, so despite the declared type, a
        // non-string value fails only when a caller reads it as a String.
        return new Gson().fromJson(json, Map.class);
    }
}
