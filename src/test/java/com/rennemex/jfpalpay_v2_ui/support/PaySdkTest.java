/*
 * Runs whole payments through the RenneMexPay singleton, its screens and a recording listener.
 * They run against a PayServer on a free port, readers registered in BluetoothRange and cards
 * tapped through NfcField. Listener callbacks become strings in the calls list. await and pump run
 * the main looper until a matching call appears or a condition holds. next takes the Activity the
 * SDK started and brings it up so its views can be tapped. A payment goes through orderAuth or
 * trade, then connect or an NFC intent, then the PIN, signature and slip screens, and ends with
 * the host screen's result, which hostResult reads. tearDown destroys the SDK and clears its
 * singleton field, so each test begins with a fresh instance.
 */
package com.rennemex.jfpalpay_v2_ui.support;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.gesture.GestureOverlayView;
import android.nfc.NfcAdapter;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.rennemex.jfpalpay_v2_ui.PayCallStateListener;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.R;
import com.rennemex.jfpalpay_v2_ui.RenneMexPay;
import com.rennemex.jfpalpay_v2_ui.RennemexEnvironment;
import com.rennemex.jfpalpay_v2_ui.act.HandSignActivity;
import com.rennemex.jfpalpay_v2_ui.act.PasswordActivity;
import com.rennemex.jfpalpay_v2_ui.act.SuccessActivity;
import com.rennemex.jfpalpay_v2_ui.bean.NoCardInfo;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.ApiConfig;
import com.rennemex.jfpalpay_v2_ui.request.ResponseCallback;
import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.voice.VoiceBaseActivity;
import com.rennemex.jfpalpay_v2_ui.wid.loading.LoadingView;
import com.rennemex.payserver.PayServer;

import fake.bluetooth.BluetoothRange;
import fake.nfc.NfcField;
import fake.reader.Card;
import fake.reader.PluginReader;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import okhttp3.OkHttpClient;
import okhttp3.Request;

/** The payment SDK's jobs through RenneMexPay and its screens, against the server, plug-in and reader stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class PaySdkTest {
    static final String MAC = "00:0D:18:60:01:01";
    /**
     * The parts are name&MAC&type&terminal. atReader registers the reader under this name and MAC,
     * and the slip later shows the terminal part, T6000101X.
     */
    static final String BL_INFO = "M60-600101&" + MAC + "&M60&T6000101X";
    static final String PAN = "6222021234567890123";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list, so callbacks arriving on other threads can be added while await
     * iterates and removes entries on the test thread.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private PayServer server;
    private RenneMexPay pay;
    private PaySdkCore core;
    private VoiceBaseActivity host;

    /** Writes down what the SDK tells the payment screen. */
    private final PayCallStateListener listener = new PayCallStateListener() {
        @Override
        public void onStateCall(String stateCode, String stateMessage) {
            // Used for state codes such as 0x1A5. For 0x1A5 the message is the order JSON that the
            // PIN test reads its keyboard from.
            calls.add("state " + stateCode + " " + stateMessage);
        }

        @Override
        public void onStateCall(String stateCode, ResponseBuilder rb) {
            // build() gives the reply's full JSON, with the server's data nested under
            // result.result.
            calls.add("rb " + stateCode + " " + rb.build());
        }

        @Override
        public void onSuccessCall(String stateCode, Object... stateData) {
            calls.add("success " + stateCode);
        }

        @Override
        public void onErrorStateCall(ResultCodes code) {
            calls.add("error " + code.getCode());
        }

        @Override
        public void workCall(ResponseBuilder rb) {
            // Failed wallet tasks arrive here, for example "0001" with the server's message.
            calls.add("work " + rb.getCode() + " " + rb.getMessage());
        }
    };

    /** The app has begun the SDK's init (its plug-ins load on a thread); its server is moved to a free port. */
    @Before
    public void setUp() throws Exception {
        server = PayServer.start(0);
        // The environment is set before getInstance, so the new SDK talks to this test's server.
        ApiConfig.setEnvironment(new RennemexEnvironment(server.url(), server.url()));
        pay = RenneMexPay.getInstance();
        core = pay;
        // pay and core are the same object. The PaySdkCore view is used to read modeLists and
        // nfcSwingCardTask, which stay null until the plug-ins have loaded.
        pump(() -> core.modeLists != null && core.nfcSwingCardTask != null);
        // This host Activity is passed to every SDK call. hostResult reads the result it finishes
        // with.
        host = Robolectric.setupActivity(VoiceBaseActivity.class);
    }

    @After
    public void tearDown() throws Exception {
        // The SDK is destroyed before _instance is cleared. Otherwise the next test's getInstance
        // would return this instance, with its old state.
        pay.destroy();
        reset();
        server.stop();
        BluetoothRange.clear();
        NfcField.clear();
    }

    /** The next test's app makes a new SDK. */
    private static void reset() throws Exception {
        // Sets the static _instance to null through reflection; the field is not set from outside
        // the class any other way.
        Field instance = RenneMexPay.class.getDeclaredField("_instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static void pump(BooleanSupplier done) throws InterruptedException {
        // Runs up to 2000 rounds of idling, checking and sleeping 10 ms, about 20 s in total,
        // before failing.
        for (int i = 0; i < 2000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("waited in vain");
    }

    /** The next call the listener heard that starts so, less that start. */
    private String await(String call) throws InterruptedException {
        // A lambda cannot assign a local variable, so the match is passed out through a
        // one-element array.
        String[] found = new String[1];
        pump(() -> {
            for (String c : calls) {
                if (c.startsWith(call)) {
                    calls.remove(c);
                    found[0] = c.substring(call.length());
                    return true;
                }
            }
            return false;
        });
        return found[0];
    }

    /** The next screen the app started, up and running. */
    private <T extends Activity> T next(Class<T> type) throws InterruptedException {
        Intent[] started = new Intent[1];
        // Takes the next started intent off the shadow application. Its component must be the
        // expected screen. That screen is then built from the same intent and taken through setup,
        // so onCreate sees its extras.
        pump(() -> (started[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(type.getName(), started[0].getComponent().getClassName());
        return Robolectric.buildActivity(type, started[0]).setup().get();
    }

    private static void tap(Activity screen, int id) {
        screen.findViewById(id).performClick();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The result the screen that started the payment ended with: its code and the result JSON's code and message. */
    private String hostResult() throws Exception {
        // Waits until the host is finishing, then returns a string such as "101 0000 true 成功": the
        // result code, the JSON code, the success flag and the message.
        pump(host::isFinishing);
        JSONObject json = new JSONObject(shadowOf(host).getResultIntent().getStringExtra("com.rennemex.jfpalpay.msg"));
        JSONObject result = json.getJSONObject("result");
        return shadowOf(host).getResultCode() + " " + json.getString("code") + " " + result.getBoolean("success")
                + " " + result.getJSONObject("mate").getString("msg");
    }

    private static void sign(HandSignActivity screen) {
        GestureOverlayView view = screen.findViewById(R.id.sdk_ui_hand_sign_gesture);
        long t = SystemClock.uptimeMillis();
        // One stroke: down at (10,10), then 20 moves that each go 15 px right while y alternates
        // between 70 and 10, and up at (310,10) 300 ms later. The signature screen accepts a
        // stroke this long.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
        for (int i = 1; i <= 20; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, MotionEvent.ACTION_MOVE, 10 + 15 * i, 10 + 60 * (i % 2), 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 310, 10, 0));
    }

    private static PayInfo payInfo(String sysOrderId, String amount) {
        PayInfo info = new PayInfo();
        info.setOrgCode("ORG1");
        info.setMerchantCode("M100");
        info.setMobileNo("13800000000");
        info.setSysTerminalCode("T0001");
        // Pay type 1 here, while PayApiTest uses 2.
        info.setPayType("1");
        info.setSysOrderId(sysOrderId);
        info.setAmount(amount);
        return info;
    }

    private PayInfo atReader(PluginReader reader, String sysOrderId, String amount) {
        // Registers the reader under the name and MAC given in BL_INFO, so connect finds it.
        BluetoothRange.put("M60-600101", MAC, reader);
        PayInfo info = payInfo(sysOrderId, amount);
        info.setBlInfo(BL_INFO);
        return info;
    }

    private void nfcOn() throws InterruptedException {
        // NFC hardware is present and switched on. pump then retries openNfc until it returns 0.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // the NFC plug-in loads on a thread of its own
        pump(() -> pay.openNfc(host) == 0);
    }

    @Test
    public void aSwipeGoesToThePinScreenThenTheSignatureAndTheSlipWhoseCompletionEndsThePayment() throws Exception {
        // The reader has no keypad, so the PIN is typed on the phone's PasswordActivity.
        PluginReader reader = new PluginReader("PR000D18600101000000", false);
        reader.hold(new Card("swipe", PAN, "2812", "201", "123456"));
        PayInfo info = atReader(reader, "SW1", "1234");
        pay.orderAuth(host, info, listener);
        // orderAuth reports 0x1A0 with an empty message, then 0x1A5 with the order JSON that holds
        // rndArray and keyOffsets.
        assertEquals("", await("state 0x1A0 "));
        JSONObject order = new JSONObject(await("state 0x1A5 "));
        // After connect reports 0x1A2, the PIN screen is started.
        pay.connect(host, info, listener);
        await("state 0x1A2 ");

        // the keyboard in the server's order; six digits, one of them deleted on the way
        PasswordActivity pin = next(PasswordActivity.class);
        JSONArray keys = order.getJSONArray("rndArray");
        JSONArray offsets = order.getJSONArray("keyOffsets");
        // The key views have ids 1 to 10 and show rndArray in order.
        for (int i = 0; i < 10; i++) {
            assertEquals(keys.getString(i), text(pin, i + 1));
        }
        ViewGroup keyboard = pin.findViewById(R.id.pay_sdk_keyboard_keyboard_layout);
        // split("") gives one-character strings. The "-" presses the key labelled 删除, which
        // deletes the 9, so the digits entered are 1 to 6.
        for (String digit : "1239-456".split("")) {
            ArrayList<View> key = new ArrayList<>();
            keyboard.findViewsWithText(key, digit.equals("-") ? "删除" : digit, View.FIND_VIEWS_WITH_TEXT);
            key.get(0).performClick();
        }
        HandSignActivity signature = next(HandSignActivity.class);
        String[] password = new String[6];
        // Each entered digit is stored as the digit plus its offset. For example, digit 1 with
        // offset 3 becomes 4. The six values are joined with &.
        for (int i = 0; i < 6; i++) {
            password[i] = String.valueOf(i + 1 + Integer.parseInt(offsets.getString(i)));
        }
        SDKPayInfo2 card = (SDKPayInfo2) signature.getIntent().getSerializableExtra("com.rennemex.jfpalpay.payModel");
        assertEquals(String.join("&", password), card.getCardPassword());
        assertEquals("1", card.getPasswordType());

        // A long enough signature followed by confirm leads to the slip.
        sign(signature);
        tap(signature, R.id.sdk_ui_hand_sign_sure);
        SuccessActivity slip = next(SuccessActivity.class);
        // The amount 1234 shows as ￥ 12.34. The row holding the issuing bank is hidden, and both
        // images have drawables.
        assertEquals("￥ 12.34", text(slip, R.id.sdk_ui_success_tv_amount));
        assertEquals("SW1", text(slip, R.id.sdk_ui_success_tv_order_id));
        assertEquals("T6000101X", text(slip, R.id.sdk_ui_success_tv_terminal_id));
        assertEquals(View.GONE, ((View) slip.findViewById(R.id.sdk_ui_success_tv_issuing_bank).getParent()).getVisibility());
        assertNotNull(((ImageView) slip.findViewById(R.id.sdk_ui_success_img_signature)).getDrawable());
        assertNotNull(((ImageView) slip.findViewById(R.id.sdk_ui_success_left_img)).getDrawable());

        // With write permission, the right title button saves the slip as a JPEG and toasts its
        // path. The regex drops the text before the first slash, and the file must be non-empty
        // and in the public Pictures directory.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        tap(slip, R.id.sdk_ui_title_right_tv);
        pump(() -> ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast().endsWith(".jpg"));
        File saved = new File(ShadowToast.getTextOfLatestToast().replaceFirst("^[^/]*", ""));
        assertTrue(saved.length() > 0);
        assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), saved.getParentFile());

        // The left title button ends the payment with result code 101 and code 0000.
        tap(slip, R.id.sdk_ui_title_left_tv);
        assertEquals("101 0000 true 成功", hostResult());
    }

    @Test
    public void aReaderThatTookThePinGoesStraightToTheSignatureWhichMustBeLongEnough() throws Exception {
        // The reader takes the PIN itself, so no PIN screen appears and the signature screen comes
        // next, carrying a 16-character PIN block.
        PluginReader reader = new PluginReader("PR000D18600101000000", true);
        reader.hold(new Card("insert", PAN, "2812", "201", "123456"));
        // the server refuses to pay nothing
        PayInfo info = atReader(reader, "SW2", "0");
        // trade opens the order here instead of orderAuth, and it also reports 0x1A5.
        pay.trade(info, listener);
        await("state 0x1A5 ");
        pay.connect(host, info, listener);
        await("state 0x1A2 ");
        HandSignActivity signature = next(HandSignActivity.class);
        assertEquals(16, ((SDKPayInfo2) signature.getIntent().getSerializableExtra("com.rennemex.jfpalpay.payModel")).getPinBlock().length());

        // Confirming with no strokes shows the re-sign toast instead of going on.
        tap(signature, R.id.sdk_ui_hand_sign_sure);
        assertEquals(app.getString(R.string.sdk_ui_hand_sign_toast_re_sign), ShadowToast.getTextOfLatestToast());
        View panel = signature.findViewById(R.id.sdk_ui_hand_sign_container);
        // The right title button toggles landscape signing. The panel turns by -90 degrees and the
        // label changes, and a second tap switches back.
        tap(signature, R.id.sdk_ui_title_right_tv);
        assertEquals(app.getString(R.string.sdk_ui_hand_sign_ver_screen), text(signature, R.id.sdk_ui_title_right_tv));
        assertEquals(-90f, panel.getRotation(), 0);
        tap(signature, R.id.sdk_ui_title_right_tv);
        assertEquals(app.getString(R.string.sdk_ui_hand_sign_hor_screen), text(signature, R.id.sdk_ui_title_right_tv));
        // Overwriting clears the stroke. Confirming then shows the toast again, and no upload has
        // reached the server yet.
        sign(signature);
        tap(signature, R.id.sdk_ui_hand_sign_overwrite);
        ShadowToast.reset();
        tap(signature, R.id.sdk_ui_hand_sign_sure);
        assertEquals(app.getString(R.string.sdk_ui_hand_sign_toast_re_sign), ShadowToast.getTextOfLatestToast());
        assertFalse(server.received().toString().contains("v2/upload"));

        // A real stroke gets the signature uploaded. The server refuses the amount 0, so the host
        // ends with code 0001 and success false.
        sign(signature);
        tap(signature, R.id.sdk_ui_hand_sign_sure);
        assertEquals("101 0001 false 金额错误", hostResult());
        assertTrue(server.received().toString().contains("v2/upload"));
    }

    @Test
    public void anNfcCardPaysAtOnceWhenNoPinIsNeeded() throws Exception {
        nfcOn();
        PayInfo info = payInfo("N1", "1500");
        pay.trade(info, listener);
        await("state 0x1A5 ");
        Card card = new Card("tap", PAN, "2812", "201", "123456");
        // a card taken away too soon is not read
        Intent gone = NfcField.tap(card);
        NfcField.clear();
        pay.onNewIntent(host, true, gone);
        await("state 0x2A1 ");
        await("error SDK14");

        // A card that stays in place passes 0x2A4 and is paid under 0x2A5. The 1500 is shown as
        // 15.00. true means no PIN is asked for.
        pay.onNewIntent(host, true, NfcField.tap(card));
        await("state 0x2A4 ");
        JSONObject paid = new JSONObject(await("rb 0x2A5 "));
        assertEquals("0000", paid.getString("code"));
        assertEquals("15.00", paid.getJSONObject("result").getJSONObject("result").getString("amount"));
        pay.disableNFC(host);
    }

    @Test
    public void anNfcCardPaysTheOrderThatOrderAuthOpened() throws Exception {
        nfcOn();
        // orderAuth opens order N4, and the tapped card pays its 600, shown as 6.00.
        pay.orderAuth(host, payInfo("N4", "600"), listener);
        await("state 0x1A5 ");
        pay.onNewIntent(host, true, NfcField.tap(new Card("tap", PAN, "2812", "201", "123456")));
        await("state 0x2A1 ");
        await("state 0x2A4 ");
        assertEquals("6.00", new JSONObject(await("rb 0x2A5 ")).getJSONObject("result").getJSONObject("result").getString("amount"));
        pay.disableNFC(host);
    }

    @Test
    public void anNfcCardWithAPinGoesThroughThePinScreenAndATimedOutPaymentIsSentAgain() throws Exception {
        nfcOn();
        PayInfo info = payInfo("N2", "800");
        pay.trade(info, listener);
        await("state 0x1A5 ");
        // false means a PIN is needed. The SDK reports 0x2A2 and starts the PIN screen, whose pay
        // info holds the card data with trkData.
        pay.onNewIntent(host, false, NfcField.tap(new Card("tap", PAN, "2812", "201", "123456")));
        await("state 0x2A2 ");
        PasswordActivity pin = next(PasswordActivity.class);
        assertTrue(((SDKPayInfo2) pin.getIntent().getSerializableExtra("com.rennemex.jfpalpay.payModel")).getCardInfo().contains("trkData"));

        // no PIN: the right title with nothing typed, then no signature either
        tap(pin, R.id.sdk_ui_title_right_tv);
        HandSignActivity signature = next(HandSignActivity.class);
        // Short timeouts make the first payment reply, held for 4000 ms, time out. The toast shows
        // SDK15's text, the payment is sent again and the slip follows. The timeouts are restored
        // in finally.
        pay.setConnectTimeout(5, 2, 5);
        try {
            server.holdReplies(1, 4000);
            tap(signature, R.id.sdk_ui_hand_sign_sure);
            pump(() -> ResultCodes.SDK15.getValue().equals(ShadowToast.getTextOfLatestToast()));
            SuccessActivity slip = next(SuccessActivity.class);
            assertEquals("￥ 8.00", text(slip, R.id.sdk_ui_success_tv_amount));
            // Without strokes, the signature text on the slip is hidden.
            assertEquals(View.GONE, slip.findViewById(R.id.sdk_ui_success_text_signature).getVisibility());
            tap(slip, R.id.sdk_ui_title_left_tv);
            assertEquals("101 0000 true 成功", hostResult());
        } finally {
            pay.setConnectTimeout(10, 10, 10);
        }
    }

    @Test
    public void leavingThePinScreenCancelsThePayment() throws Exception {
        nfcOn();
        pay.trade(payInfo("N3", "100"), listener);
        await("state 0x1A5 ");
        pay.onNewIntent(host, false, NfcField.tap(new Card("tap", PAN, "2812", "201", "123456")));
        // The PIN screen's left title leaves the payment. The host ends with code 0002 and success
        // false.
        tap(next(PasswordActivity.class), R.id.sdk_ui_title_left_tv);
        assertEquals("101 0002 false 用户取消", hostResult());
    }

    @Test
    public void theReaderReportsItsStatesAndShowsTheQrCodeAndStaysForTheNextPayment() throws Exception {
        // The first loaded device type is M60.
        assertEquals("M60", core.modeLists.get(0).getDeviceTypeName());
        PluginReader reader = new PluginReader("PR000D18600101000000", false);
        PayInfo qr = atReader(reader, "Q9", null);
        qr.setBizCode("WK_002");
        pay.connect(host, qr, listener);
        // with a bizCode the KSN is told and no card is asked for
        assertEquals("PR000D186001010" + "00000", await("state 0x1A6 "));
        // showQRcode reports 0x2A3. The reader's screen then shows the type and the URL separated
        // by a space.
        pay.showQRcode("02", "http://127.0.0.1/qr/Q9", listener);
        await("state 0x2A3 ");
        pump(() -> reader.screen().equals("02 http://127.0.0.1/qr/Q9"));
        // destroy ends this connection. The reader stays registered for the swipe that follows.
        pay.destroy();

        // without one the KSN starts the swipe; the cancel key and an absent reader end it
        pay.connect(host, atReader(reader, "S9", "100"), listener);
        // Without a bizCode the swipe starts with 0x1A4. The cancel key gives SDK08.
        await("state 0x1A4 ");
        reader.pressCancel();
        await("error SDK08");
        PayInfo absent = payInfo("S9", "100");
        // A MAC with no registered reader gives SDK09.
        absent.setBlInfo("M60-600202&00:0D:18:60:02:02&M60");
        pay.connect(host, absent, listener);
        await("error SDK09");
    }

    @Test
    public void hostTasksAnswerTheirListener() throws Exception {
        PayInfo qr = payInfo("Q1", null);
        qr.setBizCode("WK_002");
        // A QR order with biz code WK_002. Its success reply carries the code URL that is opened
        // below.
        pay.noCardPay(host, qr, listener);
        NoCardInfo order = new NoCardInfo(await("success "));
        assertTrue(order.isSuccess());
        List<String> polled = new CopyOnWriteArrayList<>();
        // Records each qrPayResult status: OPQ84 before the code URL is opened and 0000 after.
        ResponseCallback poll = new ResponseCallback() {
            @Override
            protected void onSuccess(ResponseBuilder rb) {
                polled.add(new NoCardInfo(rb).getCode());
            }

            @Override
            protected void onFailure(ResponseBuilder rb) {
                polled.add(rb.getCode());
            }
        };
        pay.qrPayResult(qr, poll);
        pump(() -> polled.contains("OPQ84"));
        new OkHttpClient().newCall(new Request.Builder().url(order.getCodeUrl()).build()).execute().close();
        pay.qrPayResult(qr, poll);
        pump(() -> polled.contains("0000"));

        PayInfo code = payInfo("A1", null);
        code.setBizCode("WK_014");
        code.setAuthCode("6212345678901234567");
        pay.unionQRPay(host, code, listener);
        assertTrue(new NoCardInfo(await("success ")).isSuccess());
        // XX_001 is not one of the mapped biz codes, and the reply reports no success.
        code.setBizCode("XX_001");
        pay.noCardPay(host, code, listener);
        assertFalse(new NoCardInfo(await("success ")).isSuccess());

        PayInfo wallet = payInfo(null, "100");
        // Nothing was paid by card in this test, so the balance is 0, while the detail lists two
        // orders.
        pay.queryAccountMoney(host, wallet, listener);
        assertEquals("0", new JSONObject(await("success ")).getJSONObject("result").getJSONObject("result").getString("balance"));
        pay.queryWithdrawalsAccountTask(host, wallet, listener);
        assertEquals(2, new JSONObject(await("success ")).getJSONObject("result").getJSONObject("result").getJSONArray("orders").length());
        // Withdrawing 100 from a balance of 0 is refused with 0001. A batch naming Q1 with amount
        // 100 is refused with 0001 and a different message.
        pay.withdrawalsTask(host, wallet, listener);
        assertEquals("0001 余额不足", await("work "));
        wallet.setSysOrderIds(Arrays.asList("Q1"));
        pay.withdrawalsT1Task(host, wallet, listener);
        assertEquals("0001 金额与订单不符", await("work "));

        HashMap<String, Object> page = new HashMap<>();
        page.put("mobileNo", "13800000000");
        page.put("pageSize", 10);
        page.put("pageIndex", 1);
        pay.getTransFlowString(host, page, listener);
        assertEquals(2, new JSONObject(await("success ")).getJSONObject("result").getJSONObject("result").getInt("total"));
        // With id 1, the flow detail is order Q1.
        page.put("id", "1");
        pay.getTransFlowDetailString(host, page, listener);
        assertEquals("Q1", new JSONObject(await("success ")).getJSONObject("result").getJSONObject("result").getString("sysOrderId"));

        HashMap<String, Object> args = new HashMap<>();
        args.put("orgCode", "ORG1");
        args.put("bizCode", "QB_001");
        args.put("merchantCode", "M100");
        args.put("mobileNo", "13800000000");
        // With null own parameters, args are posted as they are.
        pay.executeTask(host, "rc-server/openpay/query", args, null, listener);
        assertTrue(await("success ").contains("\"balance\":\"0\""));
        HashMap<String, Object> own = new HashMap<>();
        own.put("orgCode", "ORG1");
        own.put("bizCode", "WKQ_001");
        args.remove("bizCode");
        args.put("sysOrderId", "Q1");
        pay.executeTask(host, "rc-server/openpay/query", args, own, listener);
        assertEquals("Q1", new JSONObject(await("success ")).getJSONObject("result").getJSONObject("result").getString("sysOrderId"));
    }

    @Test
    public void theLoadingOverlayCoversTheScreenUntilHidden() throws Exception {
        // Once the looper has run, showLoading has placed a LoadingView as the decor view's last
        // child. After hideLoading, that same view is GONE.
        host.showLoading();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup decor = (ViewGroup) host.getWindow().getDecorView();
        View overlay = decor.getChildAt(decor.getChildCount() - 1);
        assertTrue(overlay instanceof LoadingView);
        assertEquals(View.VISIBLE, overlay.getVisibility());
        host.hideLoading();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, overlay.getVisibility());
    }
}
