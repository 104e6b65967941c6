// The program's start: React Native's part, played under Robolectric (the Android host here).
// It starts the payment server stand-in at the address of the app's setting (sdk_pay_server_url),
// creates MainApplication's React packages and their modules on a ReactApplicationContext, with a
// host activity as React's MainActivity would be, then runs the steps of the script file named by
// -Dscript=<file>:
//   Module.method(arg, ...)   call a @ReactMethod; args are JSON values, a Callback arg is any word
//   tap <id name>             click a view of the top screen
//   type <id name> <text>     set the text of a view of the top screen
//   back                      press back on the top screen
//   wait <ms>                 let the app's threads and the main looper run
//   reader <kind> <name> <mac> [<how> <pan> <yymm> <service code> <pin> | cancel]
//                             put a fake reader (kind DC, Anfu, MF, PLUGIN or
//                             PLUGIN-KEYPAD) in range, or give the one there a card
//                             (how: swipe, insert or tap), press its cancel key, or take its card
//   # ...                     a comment
// It prints every event and callback sent to JavaScript, every screen started or finished with its
// result, every toast, and the top screen's visible texts when they change.
package com.tordarel.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.Callback;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.payserver.PayServer;
import com.tordarel.MainApplication;

import fake.bluetooth.BluetoothRange;
import fake.reader.AnfuReader;
import fake.reader.Card;
import fake.reader.DcReader;
import fake.reader.FakeReader;
import fake.reader.PluginReader;
import fake.reader.MfReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class Start {

    /** React's MainActivity: it hands the results of the screens it starts to the modules. */
    public static class HostActivity extends Activity {
        ReactApplicationContext reactContext;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            reactContext.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    private static class Screen {
        final ActivityController<? extends Activity> controller;
        final int requestCode;

        Screen(ActivityController<? extends Activity> controller, int requestCode) {
            this.controller = controller;
            this.requestCode = requestCode;
        }
    }

    private final Map<String, NativeModule> modules = new LinkedHashMap<>();
    private final List<Screen> screens = new ArrayList<>();
    private int toasts;
    private String lastTexts = "";

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            throw new IllegalArgumentException("name the script with -Dscript=<file>");
        }
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // the payment server stand-in, where the app's setting points the payment SDK
        PayServer payServer = PayServer.start(URI.create(app.getString(R.string.sdk_pay_server_url)).getPort());
        System.out.println("payment server " + payServer.url());
        ReactApplicationContext reactContext = new ReactApplicationContext(app);
        reactContext.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> System.out.println("event " + name + " " + data));
        for (ReactPackage reactPackage : app.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(reactContext)) {
                modules.put(module.getName(), module);
            }
        }
        System.out.println(modules.isEmpty() ? "no module registered" : "modules " + modules.keySet());
        ActivityController<HostActivity> host = Robolectric.buildActivity(HostActivity.class);
        host.get().reactContext = reactContext;
        host.setup();
        reactContext.onHostResume(host.get());
        screens.add(new Screen(host, -1));

        for (String line : Files.readAllLines(Paths.get(script))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            step(line);
            pump(0);
        }
        payServer.stop();
    }

    private void step(String line) throws Exception {
        String[] words = line.split("\\s+", 3);
        switch (words[0]) {
            case "wait":
                pump(Long.parseLong(words[1]));
                break;
            case "tap":
                view(words[1]).performClick();
                break;
            case "type":
                ((TextView) view(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "back":
                top().onBackPressed();
                break;
            case "reader":
                reader(line.split("\\s+"));
                break;
            default:
                call(line);
        }
    }

    /** The reader step: a fake reader of the kind, given a card, its cancel key pressed, or no card. */
    private static void reader(String[] words) {
        FakeReader reader = BluetoothRange.reader(words[3]);
        if (reader == null) {
            switch (words[1]) {
                case "DC":
                    reader = new DcReader("DC" + words[3].replace(":", ""));
                    break;
                case "PLUGIN":
                case "PLUGIN-KEYPAD":
                    reader = new PluginReader("PR" + words[3].replace(":", "") + "000000", words[1].endsWith("KEYPAD"));
                    break;
                case "MF":
                    reader = new MfReader("MF" + words[3].replace(":", ""), "MP46-V2.1");
                    break;
                case "Anfu":
                    reader = new AnfuReader("AF" + words[3].replace(":", ""));
                    break;
                default:
                    throw new IllegalArgumentException("no reader kind " + words[1]);
            }
            BluetoothRange.put(words[2], words[3], reader);
        }
        if (words.length == 5 && words[4].equals("cancel")) {
            reader.pressCancel();
        } else {
            reader.hold(words.length > 8 ? new Card(words[4], words[5], words[6], words[7], words[8]) : null);
        }
    }

    private void call(String line) throws Exception {
        int dot = line.indexOf('.');
        int open = line.indexOf('(');
        NativeModule module = modules.get(line.substring(0, dot));
        if (module == null) {
            System.out.println("no module " + line.substring(0, dot));
            return;
        }
        String name = line.substring(dot + 1, open);
        JsonArray args = JsonParser.parseString("[" + line.substring(open + 1, line.lastIndexOf(')')) + "]")
                .getAsJsonArray();
        for (Method method : module.getClass().getMethods()) {
            if (method.getName().equals(name) && method.isAnnotationPresent(ReactMethod.class)
                    && method.getParameterCount() == args.size()) {
                Class<?>[] types = method.getParameterTypes();
                Object[] values = new Object[types.length];
                for (int i = 0; i < types.length; i++) {
                    values[i] = value(types[i], args.get(i), module.getName() + "." + name);
                }
                method.invoke(module, values);
                return;
            }
        }
        System.out.println("no method " + name + " with " + args.size() + " arguments");
    }

    private static Object value(Class<?> type, JsonElement arg, String caller) {
        if (type == Callback.class) {
            return (Callback) values -> System.out.println("callback " + caller + " " + Arrays.toString(values));
        }
        if (type == int.class) {
            return arg.getAsInt();
        }
        return arg.isJsonNull() ? null : arg.getAsString();
    }

    private Activity top() {
        return screens.get(screens.size() - 1).controller.get();
    }

    private View view(String idName) {
        Activity top = top();
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        View view = top.findViewById(id);
        if (view == null) {
            throw new IllegalArgumentException("no view " + idName + " on " + top.getClass().getSimpleName());
        }
        return view;
    }

    /** Lets the app run for ms milliseconds, keeping the main looper's clock with real time. */
    private void pump(long ms) throws InterruptedException, ClassNotFoundException {
        long end = System.currentTimeMillis() + ms;
        do {
            Thread.sleep(Math.min(50, ms));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(50, ms)));
            screens();
            if (ShadowToast.shownToastCount() > toasts) {
                toasts = ShadowToast.shownToastCount();
                System.out.println("toast " + ShadowToast.getTextOfLatestToast());
            }
        } while (System.currentTimeMillis() < end);
        String texts = texts(top().getWindow().getDecorView(), new ArrayList<>()).toString();
        if (!texts.equals(lastTexts)) {
            lastTexts = texts;
            System.out.println("screen " + top().getClass().getSimpleName() + " " + texts);
        }
    }

    /** Starts the screens the app asked for and finishes those that ended, handing on results. */
    private void screens() throws ClassNotFoundException {
        ShadowActivity.IntentForResult started;
        while ((started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
            Intent intent = started.intent;
            if (intent.getComponent() == null) {
                System.out.println("started " + intent);
                continue;
            }
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            System.out.println("screen started " + type.getSimpleName()
                    + (started.requestCode >= 0 ? " for request " + started.requestCode : ""));
            screens.add(new Screen(Robolectric.buildActivity(type, intent).setup(), started.requestCode));
        }
        for (int i = screens.size() - 1; i > 0; i--) {
            Screen screen = screens.get(i);
            Activity activity = screen.controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            ShadowActivity shadow = shadowOf(activity);
            Intent data = shadow.getResultIntent();
            Bundle extras = data == null ? null : data.getExtras();
            System.out.println("screen finished " + activity.getClass().getSimpleName() + " result "
                    + shadow.getResultCode() + (extras == null ? "" : " " + extras));
            screens.remove(i);
            if (screen.requestCode >= 0) {
                shadowOf(screens.get(i - 1).controller.get())
                        .callOnActivityResult(screen.requestCode, shadow.getResultCode(), data);
            }
            screen.controller.pause().stop().destroy();
        }
    }

    private static List<String> texts(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                texts(group.getChildAt(i), texts);
            }
        }
        return texts;
    }
}
