// The program's start: React Native's part, played under Robolectric (the Android host here).
// It starts the payment server stand-in at the address of the app's setting (sdk_pay_server_url),
// creates MainApplication's React packages and their modules on a ReactApplicationContext, with a
// host activity as React's MainActivity would be, then runs the steps of the script file named by
// -Dscript=<file>:
//   Module.method(arg, ...)   call a @ReactMethod; args are JSON values (an object or array is
//                             passed as its JSON text), a Callback arg is any word
//   tap <id name | text>      click a view of the top screen, by its id name or its text
//   type <id name> <text>     set the text of a view of the top screen
//   back                      press the back key on the top screen
//   wait <ms>                 let the app's threads and the main looper run
//   reader <kind> <name> <mac> [<how> <pan> <yymm> <service code> <pin> | cancel]
//                             put a fake reader (kind DC, Anfu, MF, PLUGIN or
//                             PLUGIN-KEYPAD) in range, or give the one there a card
//                             (how: swipe, insert or tap), press its cancel key, or take its card
//   nfc [<pan> <yymm> <service code> <pin>]
//                             turn the phone's NFC on, and hold a contactless card to the top screen
//   sign <id name>            draw a signature on a view of the top screen
//   pay <sysOrderId>          a payer opens the QR order's code (its codeUrl at the server)
//   location <lat> <lon> <province> <city> <district>
//                             the phone's last GPS fix, and the geocoder's address there
//   # ...                     a comment
// It prints every event and callback sent to JavaScript, every screen started or finished with its
// result, every toast, and the top screen's visible texts when they change.
package com.tordarel.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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
import fake.location.Gazetteer;
import fake.nfc.NfcField;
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

import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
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
    private PayServer payServer;
    private String lastTexts = "";

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            throw new IllegalArgumentException("name the script with -Dscript=<file>");
        }
        MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
        // the payment server stand-in, where the app's setting points the payment SDK
        payServer = PayServer.start(URI.create(app.getString(R.string.sdk_pay_server_url)).getPort());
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
                click(view(line.split("\\s+", 2)[1]));
                break;
            case "type":
                ((TextView) view(words[1])).setText(words.length > 2 ? words[2] : "");
                break;
            case "back":
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            case "reader":
                reader(line.split("\\s+"));
                break;
            case "nfc":
                nfc(line.split("\\s+"));
                break;
            case "sign":
                sign(view(words[1]));
                break;
            case "pay":
                try (InputStream reply = new URL(payServer.url() + "qr/" + words[1]).openStream()) {
                    System.out.println("server " + new String(reply.readAllBytes(), StandardCharsets.UTF_8));
                }
                break;
            case "location":
                location(line.split("\\s+"));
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

    /** The nfc step: NFC on, and a card held to the top screen. */
    private void nfc(String[] words) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        if (words.length > 4) {
            screens.get(screens.size() - 1).controller.newIntent(
                    NfcField.tap(new Card("tap", words[1], words[2], words[3], words[4])));
        }
    }

    /** A stroke across the view, as a finger would draw it. */
    private static void sign(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 10 + 15 * i, 10 + 60 * (i % 2), 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 310, 10, 0));
    }

    /** The location step: a GPS fix at lat, lon, and the address the geocoder gives for it. */
    private static void location(String[] words) {
        Application app = RuntimeEnvironment.getApplication();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(Double.parseDouble(words[1]));
        fix.setLongitude(Double.parseDouble(words[2]));
        fix.setTime(System.currentTimeMillis());
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address address = new Address(Locale.CHINA);
        address.setLatitude(fix.getLatitude());
        address.setLongitude(fix.getLongitude());
        address.setAdminArea(words[3]);
        address.setLocality(words[4]);
        address.setSubLocality(words[5]);
        Gazetteer.put(address);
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
        return arg.isJsonNull() ? null : arg.isJsonPrimitive() ? arg.getAsString() : arg.toString();
    }

    private Activity top() {
        return screens.get(screens.size() - 1).controller.get();
    }

    private View view(String idName) {
        Activity top = top();
        int id = top.getResources().getIdentifier(idName, "id", top.getPackageName());
        View view = id != 0 ? top.findViewById(id) : withText(top.getWindow().getDecorView(), idName);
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

    /** A click on the view, or on its row of a list. */
    private static void click(View view) {
        if (view.getParent() instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view.getParent();
            int position = list.getPositionForView(view);
            list.performItemClick(view, position, list.getItemIdAtPosition(position));
        } else {
            view.performClick();
        }
    }

    /** The first shown view with this text that takes clicks, or a list's row. */
    private static View withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && (view.isClickable() || view.getParent() instanceof AdapterView)
                && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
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
