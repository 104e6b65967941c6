/*
 * Exercises the IDCardOCR React module as JavaScript would, using the instance that the
 * application's own package list creates for a fresh ReactApplicationContext. setUp starts a local
 * PayServer and points the payment SDK at it. It records each emitted event as "name data" and
 * resumes a Host activity that forwards its activity results to the context, as the app does. pump
 * runs most tests: it advances the main looper, builds each screen started for a result, destroys
 * finished ones and hands their results to the screen below. await, tap, back and text all act on
 * the top of that stack. tearDown destroys the SDK singleton and clears the fake Bluetooth, NFC
 * and location state.
 */
package com.tordarel.ocr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.rennemex.jfpalpay_v2_ex_ui.NfcActivity;
import com.rennemex.jfpalpay_v2_ex_ui.details.DetailsActivity;
import com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardActivity;
import com.rennemex.jfpalpay_v2_ex_ui.nocard.NoCardSwiperActivity;
import com.rennemex.jfpalpay_v2_ex_ui.swipe.SwipeCardActivity;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.RennemexEnvironment;
import com.rennemex.jfpalpay_v2_ui.act.HandSignActivity;
import com.rennemex.jfpalpay_v2_ui.act.PasswordActivity;
import com.rennemex.jfpalpay_v2_ui.act.SuccessActivity;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.ApiConfig;
import com.rennemex.jfpalpay_v2_ui.support.PaySdkCore;
import com.rennemex.jfpalpay_v2_ui.util.AuthCodeParser;
import com.rennemex.payserver.PayServer;
import com.tordarel.MainApplication;

import fake.bluetooth.BluetoothRange;
import fake.location.Gazetteer;
import fake.nfc.NfcField;
import fake.reader.Card;
import fake.reader.PluginReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * IDCardOCR's jobs as JavaScript calls them: the module from the app's packages, on a host activity
 * that hands the results of the screens it starts back to the modules, as React's activity does;
 * the payment screens against the payment server, reader, NFC and location stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class IDCardOCRTest {
    static final String MAC = "00:0D:18:60:01:01";
    /**
     * Presented by tap for NFC, with PIN 123456; the swipe test builds its own swiped card with
     * the same numbers.
     */
    static final Card CARD = new Card("tap", "6222021234567890123", "2812", "201", "123456");

    /** React's activity: the results of the screens it starts go to the modules. */
    public static class Host extends Activity {
        /**
         * Set in setUp before the activity is set up; a result arriving while it is null would
         * fail in onActivityResult.
         */
        ReactApplicationContext context;

        @Override
        protected void onActivityResult(int requestCode, int resultCode, Intent data) {
            context.onActivityResult(this, requestCode, resultCode, data);
        }
    }

    private final MainApplication app = (MainApplication) RuntimeEnvironment.getApplication();
    /**
     * Each entry is the event name, a space and the map's toString, e.g. "IDCardInfo {name=支付成功}".
     * A copy-on-write list is used because the app's own threads can emit while the test thread
     * reads and removes entries.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();
    private final List<String> callbacks = new CopyOnWriteArrayList<>();
    /**
     * Kept in step with requests: requests.get(i) is the request code that screens.get(i) was
     * started with, and the host's -1 means it has no screen to report to.
     */
    private final List<ActivityController<? extends Activity>> screens = new ArrayList<>();
    private final List<Integer> requests = new ArrayList<>();
    private ReactApplicationContext context;
    private IDCardOCR ocr;
    private PayServer server;

    @Before
    public void setUp() throws Exception {
        server = PayServer.start(0);
        // The server's one url serves as both addresses of the SDK environment, so every request
        // the SDK makes reaches this server.
        ApiConfig.setEnvironment(new RennemexEnvironment(server.url(), server.url()));
        context = new ReactApplicationContext(app);
        context.setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class,
                (name, data) -> events.add(name + " " + data));
        // Keeps the module named IDCardOCR from any package; if none has it, ocr stays null and
        // the tests fail on first use.
        for (ReactPackage reactPackage : app.getPackages()) {
            for (NativeModule module : reactPackage.createNativeModules(context)) {
                if (module.getName().equals("IDCardOCR")) {
                    ocr = (IDCardOCR) module;
                }
            }
        }
        ActivityController<Host> host = Robolectric.buildActivity(Host.class);
        host.get().context = context;
        screens.add(host.setup());
        requests.add(-1);
        // Resuming gives the context a current activity, the host, from which the module's screens
        // are started.
        context.onHostResume(host.get());
        // the app's init loads the SDK's plug-ins on a thread of its own
        pump(() -> field("modeLists") != null && field("nfcSwingCardTask") != null);
    }

    @After
    public void tearDown() throws Exception {
        RenneMexPay.getInstance().destroy();
        // After destroy, the private static _instance is nulled by reflection, so the next test's
        // getInstance builds a new SDK instead of reusing a destroyed one.
        Field instance = RenneMexPay.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
        server.stop();
        BluetoothRange.clear();
        NfcField.clear();
        Gazetteer.clear();
    }

    /**
     * Reads a private field declared in PaySdkCore from the RenneMexPay singleton. A missing field
     * becomes an AssertionError, so the test fails rather than seeing null.
     */
    private static Object field(String name) {
        try {
            Field field = PaySdkCore.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(RenneMexPay.getInstance());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private Activity top() {
        return screens.get(screens.size() - 1).get();
    }

    /**
     * Lets the app run (its threads, the main looper on a clock five times as fast, the screens it
     * starts and ends, their results handed back) until done, for up to 20 s.
     */
    private void pump(BooleanSupplier done) throws Exception {
        // Each round sleeps 10 ms of real time so the app's threads can run, then advances the
        // looper by 50 ms; 2000 rounds bound the wait.
        for (int i = 0; i < 2000; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            ShadowActivity.IntentForResult started;
            // Only screens started from the top screen are picked up; intents with no component
            // are drained but push nothing.
            while ((started = shadowOf(top()).getNextStartedActivityForResult()) != null) {
                if (started.intent.getComponent() != null) {
                    screens.add(Robolectric.buildActivity(Class.forName(started.intent.getComponent().getClassName())
                            .asSubclass(Activity.class), started.intent).setup());
                    requests.add(started.requestCode);
                }
            }
            // Walks down from the top and stops above the host at index 0, so removing a screen
            // leaves the indices of those below it valid. The shadow is taken before the screen is
            // destroyed, so its result code and intent can still be handed to the screen below
            // when its request code is 0 or more.
            for (int j = screens.size() - 1; j > 0; j--) {
                ShadowActivity screen = shadowOf(screens.get(j).get());
                if (screens.get(j).get().isFinishing()) {
                    int request = requests.remove(j);
                    screens.remove(j).pause().stop().destroy();
                    if (request >= 0) {
                        shadowOf(screens.get(j - 1).get()).callOnActivityResult(request, screen.getResultCode(), screen.getResultIntent());
                    }
                }
            }
            // Checked after a round has run, so a condition already true still lets one round of
            // work happen.
            if (done.getAsBoolean()) {
                return;
            }
        }
        throw new AssertionError("waited in vain; events " + events + ", top " + top());
    }

    private void await(String event) throws Exception {
        // events.remove takes out one matching entry and reports whether it found one, so each
        // await consumes exactly one event and a repeated event needs a second await.
        pump(() -> events.remove(event));
    }

    private <T extends Activity> T await(Class<T> screen) throws Exception {
        pump(() -> screen.isInstance(top()));
        return screen.cast(top());
    }

    private void tap(int id) {
        top().findViewById(id).performClick();
    }

    /** A tap on the key, button or list row showing this text. */
    private void tap(String text) {
        // findViewsWithText also matches views whose text merely contains the label, so only an
        // exact match is tapped.
        ArrayList<View> found = new ArrayList<>();
        top().getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        for (View view : found) {
            if (((TextView) view).getText().toString().equals(text)) {
                // A list row is clicked through its ListView, so the list's item-click listener
                // runs; otherwise the first clickable exact match is clicked.
                if (view.getParent() instanceof ListView) {
                    ListView list = (ListView) view.getParent();
                    list.performItemClick(view, list.getPositionForView(view), 0);
                    return;
                } else if (view.isClickable()) {
                    view.performClick();
                    return;
                }
            }
        }
        throw new AssertionError("no " + text + " on " + top());
    }

    private void back() {
        // Only the key-down is dispatched.
        top().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    private String text(int id) {
        return ((TextView) top().findViewById(id)).getText().toString();
    }

    /**
     * `more` is spliced in before the closing brace and must start with a comma. For example,
     * order("A1", "1234", "") gives sysOrderId A1, amount 1234 fen, merchantOrderId "MO-A1" and
     * the fixed merchant and org codes.
     */
    private static String order(String sysOrderId, String amount, String more) {
        return "{\"sysOrderId\":\"" + sysOrderId + "\",\"amount\":\"" + amount
                + "\",\"merchantCode\":\"M100\",\"orgCode\":\"ORG1\",\"merchantOrderId\":\"MO-" + sysOrderId + "\"" + more + "}";
    }

    /** The payer's wallet opening the order's code. */
    private static String open(String codeUrl) throws Exception {
        // The tests rely on this fetch to make the server count the order as paid; a success event
        // is awaited right after it.
        try (InputStream in = new URL(codeUrl).openStream()) {
            return new String(in.readAllBytes());
        }
    }

    private long queries() {
        // Counts requests carrying WKQ_001, the query sent while the module waits for a code to be
        // paid.
        return server.received().stream().filter(r -> r.contains("WKQ_001")).count();
    }

    /** The card payment under way has its order, opened at the server (CPK_001). */
    private static boolean orderOpen() {
        return field("info2") != null && ((SDKPayInfo2) field("info2")).getTransNo() != null;
    }

    private void nfcOn() throws Exception {
        // The device is given the NFC feature and its adapter is switched on; both are set.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /** The PIN typed on the shuffled keyboard, the signature drawn, the slip closed. */
    private void pinSignatureAndSlip() throws Exception {
        await(PasswordActivity.class);
        // Each digit is tapped by its label, since the keyboard is shuffled; splitting "123456" on
        // "" yields the six one-digit strings.
        for (String digit : "123456".split("")) {
            tap(digit);
        }
        View pad = await(HandSignActivity.class).findViewById(R.id.sdk_ui_hand_sign_gesture);
        // A stroke of 300 ms: down at (10,10), twenty moves 10 ms apart stepping 15 px right while
        // y swings between 70 on odd steps and 10 on even ones, then up at (310,10).
        long t = SystemClock.uptimeMillis();
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 20; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 10 + 15 * i, 10 + 60 * (i % 2), 0));
        }
        pad.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 310, 10, 0));
        tap(R.id.sdk_ui_hand_sign_sure);
        await(SuccessActivity.class);
        // The title bar's left item closes the success slip.
        tap(R.id.sdk_ui_title_left_tv);
    }

    @Test
    public void aQrCodeShownOnThePhoneIsSavedAndPolledForUntilThePayerPays() throws Exception {
        ocr.goPay(order("A1", "1234", ""), "4");
        await(DetailsActivity.class);
        // The order's 1234 fen is shown as ￥12.34.
        assertEquals("￥12.34", text(R.id.pay_sdk_details_money));
        tap("支付宝支付");
        ImageView qr = await(NoCardActivity.class).findViewById(R.id.pay_sdk_qr_show);
        pump(() -> qr.getDrawable() != null);
        assertEquals("支付宝支付", text(R.id.sdk_ui_title_tip_tv));
        Bitmap bitmap = ((BitmapDrawable) qr.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // The image holds only the code, hence the PURE_BARCODE hint; the decoded text is the
        // server's URL for order A1.
        String codeUrl = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Collections.singletonMap(DecodeHintType.PURE_BARCODE, true)).getText();
        assertEquals(server.url() + "qr/A1", codeUrl);

        // The send button saves the code as a PNG; the test waits for the saved-successfully toast
        // and checks the first file in Pictures.
        tap(R.id.pay_sdk_qr_send);
        pump(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast()));
        File[] saved = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).listFiles();
        assertTrue(saved[0].getName().endsWith(".png") && saved[0].length() > 0);

        // not paid yet: asked again 4 s later
        pump(() -> queries() >= 2);
        open(codeUrl);
        await("IDCardInfo {name=支付成功}");
        long asked = queries();
        // Ten more seconds of looper time bring no further queries once the order is paid, so
        // polling has stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(asked, queries());
    }

    @Test
    public void aPayersCodeIsPaidAtOnceAndOneOfNoKnownWalletIsRefused() throws Exception {
        // An auth code starting with 13 maps to WK_002, the bizCode found in a request; "999999"
        // maps to no wallet and fails with a parse error.
        ocr.goPay(order("C1", "100", ",\"authCode\":\"134567890123456789\""), "5");
        await(DetailsActivity.class);
        tap("二维码支付");
        await("IDCardInfo {name=支付成功}");
        assertTrue(server.received().stream().anyMatch(r -> r.contains("\"bizCode\":\"WK_002\"")));

        ocr.goPay(order("C2", "100", ",\"authCode\":\"999999\""), "5");
        await(DetailsActivity.class);
        tap("二维码支付");
        await("IDCardInfo {name=支付失败, msg=解析失败}");
    }

    @Test
    public void anNfcCardIsPaidAfterItsPinAndSignatureAndOneWithoutPinAtOnce() throws Exception {
        nfcOn();
        ocr.goPay(order("N1", "800", ""), "0");
        await(DetailsActivity.class);
        tap("NFC 支付");
        await(NfcActivity.class);
        // The tap is delivered only after the order is open at the server, as a new intent to the
        // NFC screen on top.
        pump(IDCardOCRTest::orderOpen);
        screens.get(screens.size() - 1).newIntent(NfcField.tap(CARD));
        pinSignatureAndSlip();
        await("IDCardInfo {name=支付成功}");

        // without PIN (densityFree "1") the card is paid at once; the server refuses nothing to pay
        ocr.goPay(order("N2", "0", ",\"densityFree\":\"1\""), "0");
        await(DetailsActivity.class);
        tap("NFC 支付");
        await(NfcActivity.class);
        pump(IDCardOCRTest::orderOpen);
        screens.get(screens.size() - 1).newIntent(NfcField.tap(CARD));
        await("IDCardInfo {name=支付失败, msg=金额错误}");
    }

    @Test
    public void aCardSwipedOnAReaderFoundByTheScanIsPaidAfterItsPinSignatureAndSlip() throws Exception {
        PluginReader reader = new PluginReader("PR000D18600101000000", false);
        BluetoothRange.put("M60-600101", MAC, reader);
        ocr.goPay(order("S1", "2500", ""), "1");
        await(DetailsActivity.class);
        tap("刷卡支付");
        await(SwipeCardActivity.class);
        // Waits until the scan lists exactly one reader, the M60 one in range, before tapping its
        // row.
        pump(() -> ((ListView) top().findViewById(R.id.pay_sdk_swipe_listView)).getCount() == 1);
        tap("M60-600101");
        // The card is held only once the screen asks for a swipe, after the reader is connected.
        pump(() -> text(R.id.pay_sdk_swipe_tv_des).equals("请刷卡。"));
        reader.hold(new Card("swipe", "6222021234567890123", "2812", "201", "123456"));
        pinSignatureAndSlip();
        await("IDCardInfo {name=支付成功}");
    }

    @Test
    public void aQrCodeShownOnAReaderIsPolledForUntilThePayerPays() throws Exception {
        PluginReader reader = new PluginReader("PR000D18600101000000", false);
        BluetoothRange.put("M60-600101", MAC, reader);
        // With appType KDB_SDK the QR payment goes to the reader screen, and the code is shown on
        // the reader rather than on the phone.
        ocr.goPay(order("K1", "2500", ",\"appType\":\"" + RenneMexPay.KDB_SDK + "\""), "4");
        await(DetailsActivity.class);
        tap("支付宝支付");
        await(NoCardSwiperActivity.class);
        pump(() -> ((ListView) top().findViewById(R.id.pay_sdk_swipe_listView)).getCount() == 1);
        tap("M60-600101");
        // The reader's screen shows "01 " followed by the order's code URL.
        pump(() -> reader.screen().equals("01 " + server.url() + "qr/K1"));
        open(server.url() + "qr/K1");
        await("IDCardInfo {name=支付成功}");
    }

    @Test
    public void backOnAPaymentScreenCancels() throws Exception {
        // Back is pressed on three screens in turn: the details screen, the no-card code screen
        // and the NFC screen; each gives a cancelled event.
        ocr.goPay(order("B1", "100", ""), "3");
        await(DetailsActivity.class);
        back();
        await("IDCardInfo {name=支付取消}");
        ocr.goPay(order("B2", "100", ""), "3");
        await(DetailsActivity.class);
        tap("银联支付");
        await(NoCardActivity.class);
        back();
        await("IDCardInfo {name=支付取消}");
        nfcOn();
        ocr.goPay(order("B3", "100", ""), "0");
        await(DetailsActivity.class);
        tap("NFC 支付");
        await(NfcActivity.class);
        back();
        await("IDCardInfo {name=支付取消}");
    }

    @Test
    public void isNfcAndImageToBase64Answer() throws Exception {
        // Called once before NFC is on and once after, giving a "not supported" error, then OK
        // with true.
        ocr.isNFC(values -> callbacks.add(values[0] + " " + values[1]));
        nfcOn();
        ocr.isNFC(values -> callbacks.add(values[0] + " " + values[1]));
        File image = File.createTempFile("card", ".png");
        Files.write(image.toPath(), new byte[]{1, 2, 3, 4, 5});
        ocr.imageToBase64(image.getPath(), values -> callbacks.add(values[0] + " " + values[1]));
        ocr.imageToBase64("", values -> callbacks.add(values[0] + " " + values[1]));
        ocr.imageToBase64(image.getPath() + ".gone", values -> callbacks.add(values[0] + " " + values[1]));
        assertEquals("ERROR 该手机不支持NFC", callbacks.get(0));
        assertEquals("OK true", callbacks.get(1));
        // The file's five bytes come back Base64-encoded; trim drops any whitespace around the
        // encoded text.
        assertEquals("OK " + Base64.getEncoder().encodeToString(new byte[]{1, 2, 3, 4, 5}), callbacks.get(2).trim());
        // An empty path gives the path error; a missing file gives an error whose text starts with
        // that path.
        assertEquals("ERROR 路径错", callbacks.get(3));
        assertTrue(callbacks.get(4).startsWith("ERROR " + image.getPath() + ".gone"));
    }

    @Test
    public void getLocateTellsWhereThePhoneIsOnceItHasAFix() throws Exception {
        ocr.getLocate();
        // With no last known location the answer is location-failed.
        await("IDCardInfo {name=定位失败}");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(31.2304);
        fix.setLongitude(121.4737);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        Address place = new Address(java.util.Locale.CHINA);
        place.setLatitude(31.231);
        place.setLongitude(121.474);
        place.setAdminArea("上海市");
        place.setLocality("上海市");
        place.setSubLocality("黄浦区");
        Gazetteer.put(place);
        ocr.getLocate();
        pump(() -> !events.isEmpty());
        assertTrue(events.get(0).startsWith("IDCardInfo {data="));
        // indexOf('{') + 6 skips "{data=", and the end stops before ", name=定位信息", leaving the
        // JSON data alone.
        JSONObject data = new JSONObject(events.get(0).substring(events.get(0).indexOf('{') + 6, events.get(0).lastIndexOf(", name=定位信息")));
        // Latitude and longitude come from the GPS fix (31.2304, 121.4737), not from the Gazetteer
        // address (31.231, 121.474); province, city and district come from the address.
        assertEquals("31.2304 121.4737 上海市 上海市 黄浦区", data.getString("lat") + " " + data.getString("lon") + " "
                + data.getString("pro") + " " + data.getString("city") + " " + data.getString("dis"));
        ocr.destroyLocate();
    }

    @Test
    public void theOcrLicenceIsRefusedYetAResultThatComesBackBecomesAnEvent() throws Exception {
        ocr.initBankCard();
        assertEquals("初始化失败，授权码无效", ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
        ocr.initIdCard();
        assertEquals("初始化失败，授权码无效", ShadowToast.getTextOfLatestToast());
        ocr.bankCard();
        ocr.idCardFront(1);
        ocr.idCardFront(0);
        // After the reset, initIdCard showed one toast, so a count of 4 means each of the three
        // scans showed one more. A stack back to the host alone means any screen they opened has
        // finished.
        pump(() -> screens.size() == 1 && ShadowToast.shownToastCount() == 4);
        assertEquals("授权码无效", ShadowToast.getTextOfLatestToast());
        assertTrue(events.isEmpty());

        Activity host = top();
        // Request codes 300, 100 and 200 give the bank-card, ID-front and ID-back events. race is
        // sent out as "folk" and id as "cardno", and the missing validdate2 as the string "null".
        context.onActivityResult(host, 300, Activity.RESULT_OK, new Intent().putExtra("cardNum", "6222021234567890123").putExtra("bankName", "工商银行"));
        context.onActivityResult(host, 100, Activity.RESULT_OK, new Intent().putExtra("name", "张三").putExtra("race", "汉").putExtra("id", "110101199001011234").putExtra("filepath_key", "/f.jpg"));
        context.onActivityResult(host, 200, Activity.RESULT_OK, new Intent().putExtra("authority", "北京市公安局").putExtra("validdate1", "20200101"));
        assertTrue(events.get(0), events.get(0).startsWith("IDCardInfo {name=银行卡信息, dataInfo=")
                && events.get(0).contains("\"cardNum\":\"6222021234567890123\"") && events.get(0).contains("\"bankName\":\"工商银行\""));
        assertTrue(events.get(1), events.get(1).startsWith("IDCardFrontInfo {name=正面信息, dataInfo=")
                && events.get(1).contains("\"folk\":\"汉\"") && events.get(1).contains("\"cardno\":\"110101199001011234\""));
        assertTrue(events.get(2), events.get(2).startsWith("IDCardBackInfo {name=反面信息, dataInfo=")
                && events.get(2).contains("\"authority\":\"北京市公安局\"") && events.get(2).contains("\"validdate2\":\"null\""));
    }

    @Test
    public void theModulesOfAContextBuiltAgainAreOnlyItsOwn() {
        IDCardOCRPackage reactPackage = new IDCardOCRPackage();
        reactPackage.createNativeModules(new ReactApplicationContext(app));
        // The first call's throwaway context must not leave its module in the list built for this
        // context.
        assertEquals(1, reactPackage.createNativeModules(context).size());
    }

    @Test
    public void payRules() {
        // the payer's code tells its wallet
        assertEquals("WK_014", AuthCodeParser.parseBizCode("6212345678901234567"));
        assertEquals("WK_002", AuthCodeParser.parseBizCode("134567890123456789"));
        assertEquals("WK_003", AuthCodeParser.parseBizCode("284567890123456789"));
        assertEquals("", AuthCodeParser.parseBizCode("164567890123456789"));
        // amounts come in fen and are shown in yuan
        DetailsActivity details = new DetailsActivity();
        // 5 fen is shown as 0.05 yuan, and an empty amount as 0.00.
        assertEquals("0.05", details.formatAmount("5"));
        assertEquals("0.00", details.formatAmount(""));
    }
}
