/*
 * Drives DCSwiper against a fake DC reader placed in the fake Bluetooth range, and checks
 * cancelling, PIN blocks, key loading, MAC, busy and empty-input errors, reset and the location
 * permission flow. Tests get the singleton, register a listener that records each callback as a
 * prefixed string, and wait on those strings with await. await idles the main looper so callbacks
 * posted there run. tearDown resets the controller and empties the range, so the next test gets a
 * new instance and must put its reader back.
 */
package com.zaldalia.lib.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.provider.Settings;

import com.zaldalia.lib.inter.listener.IDCSwiper;
import com.zaldalia.lib.inter.listener.IDCSwiperCtrlListener;

import app.emv.core.Config;
import fake.bluetooth.BluetoothRange;
import fake.reader.Card;
import fake.reader.DcReader;
import fake.reader.FakeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The DC SDK's library calls (DCSwiper) not reached through DongLianSearch. */
@RunWith(RobolectricTestRunner.class)
public class DCSwiperTest {
    /**
     * Address under which setUp puts the fake reader; connectDevice must be given this exact value
     * to reach it.
     */
    static final String MAC = "00:0D:18:3A:01:01";
    /**
     * 19-digit card number; pinOf takes its digits at index 6 to 17, the twelve before the last
     * digit, for the PIN block's account field.
     */
    static final String PAN = "6222021234567890123";
    /**
     * PIN key in use until a working key is loaded; the first PIN test decrypts the block under
     * it.
     */
    static final String DEFAULT_KEY = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";

    /**
     * Written from the reader's threads and read by the test thread; the copy-on-write list lets
     * await remove an entry while another thread appends.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final DcReader reader = new DcReader("DC000D183A0101");
    private IDCSwiper swiper;

    /**
     * Records each callback as a prefixed string, such as "error 2005" or "main key true", which
     * await matches by prefix and strips.
     */
    private final IDCSwiperCtrlListener listener = new IDCSwiperCtrlListener() {
        @Override
        public void onDeviceConnected() {
            calls.add("connected");
        }

        @Override
        public void onError(int code) {
            calls.add("error " + code);
        }

        @Override
        public void onReturnCardInfo(Map<String, String> card) {
            // Only the card number is kept, so swipe can compare it with PAN.
            calls.add("card " + card.get("CARDNUMBER"));
        }

        @Override
        public void onReturnPinBlock(String pinBlock) {
            calls.add("pin " + pinBlock);
        }

        @Override
        public void onImportMainKey(boolean loaded) {
            calls.add("main key " + loaded);
        }

        @Override
        public void onImportWorkingKey(boolean loaded) {
            calls.add("working key " + loaded);
        }

        @Override
        public void onReturnCalcMac(String mac) {
            calls.add("mac " + mac);
        }
    };

    @Before
    public void setUp() {
        // Puts the fake reader in range under a device name and MAC before any test connects.
        BluetoothRange.put("MPOS-3A01", MAC, reader);
    }

    @After
    public void tearDown() {
        // Resetting drops the singleton; without it the next test would get this test's connected
        // instance and listener.
        DCSwiper.getInstance(RuntimeEnvironment.getApplication()).resetSwiperController();
        BluetoothRange.clear();
        // Static flag shared across tests, put back to false so one test's value does not leak
        // into the next.
        Config.terminalSnRead = false;
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about 10 s, idling the main looper each round; the
     * first entry starting with call is removed and its remainder returned, so await("error ") on
     * "error 1009" gives "1009".
     */
    private String await(String call) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String c : calls) {
                if (c.startsWith(call)) {
                    // Removing the match lets a later await for the same prefix find the next
                    // callback instead of this one.
                    calls.remove(c);
                    return c.substring(call.length());
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + call + " in " + calls);
    }

    /**
     * The listener is set before connecting so onDeviceConnected is recorded, then awaited.
     */
    private void connect() throws InterruptedException {
        swiper = DCSwiper.getInstance(RuntimeEnvironment.getApplication());
        swiper.setM_swiperControllerListener(listener);
        swiper.connectDevice(MAC, 10);
        await("connected");
    }

    private void swipe() throws InterruptedException {
        // Card fields are how it is read, PAN, expiry 2812, service code 201 and PIN 123456; it is
        // held before connecting so startSwiper reads it.
        reader.hold(new Card("swipe", PAN, "2812", "201", "123456"));
        connect();
        swiper.startSwiper(0, "1.00", 30);
        assertEquals(PAN, await("card "));
    }

    /** The PIN in an ISO format 0 block, decrypted under the key. */
    private static String pinOf(String pinBlock, String key) {
        // Decrypts the block and XORs it with the account block, 0000 and twelve PAN digits,
        // leaving the clear ISO format 0 block.
        byte[] block = FakeReader.des3(false, FakeReader.bytes(key), FakeReader.bytes(pinBlock));
        byte[] account = FakeReader.bytes("0000" + PAN.substring(6, 18));
        for (int i = 0; i < 8; i++) {
            block[i] ^= account[i];
        }
        String hex = FakeReader.hex(block);
        // The second hex digit is the PIN length and the digits follow it: for 041234FFFFFFFFFF it
        // reads 4 and returns 1234.
        return hex.substring(2, 2 + Integer.parseInt(hex.substring(1, 2)));
    }

    @Test
    public void cancelTransEndsTheWaitForACard() throws Exception {
        connect();
        swiper.startSwiper(0, "1.00", 30);
        // Gives the reader time to start waiting for a card before the cancel.
        Thread.sleep(500);
        swiper.cancelTrans();
        assertEquals("2005", await("error "));
    }

    @Test
    public void encryptPinTurnsTheAppsPinIntoAPinBlockForTheCard() throws Exception {
        swipe();
        swiper.encryptPin("1234");
        // With no key loaded, the block decrypts under DEFAULT_KEY.
        assertEquals("1234", pinOf(await("pin "), DEFAULT_KEY));
    }

    @Test
    public void loadedKeysReplaceTheDefaultKeyAndAShortKeyIsRefused() throws Exception {
        swipe();
        String mainKey = "00112233445566778899AABBCCDDEEFF";
        String pinKey = "0123456789ABCDEFFEDCBA9876543210";
        String macKey = "11111111111111112222222222222222";
        // An 8-digit main key is refused with false; the 32-digit one is accepted.
        swiper.importMainKey("00112233");
        assertEquals("false", await("main key "));
        swiper.importMainKey(mainKey);
        assertEquals("true", await("main key "));
        byte[] main = FakeReader.bytes(mainKey);
        // Working keys are passed 3DES-encrypted under the loaded main key; the later PIN and MAC
        // checks show the reader recovered the clear keys.
        String pinKeyUnderMain = FakeReader.hex(FakeReader.des3(true, main, FakeReader.bytes(pinKey)));
        swiper.importWorkingKey("", pinKeyUnderMain, FakeReader.hex(FakeReader.des3(true, main, FakeReader.bytes(macKey))));
        assertEquals("true", await("working key "));
        // No log message may contain the main key or the encrypted PIN key.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(mainKey) || item.msg.contains(pinKeyUnderMain));
        }

        swiper.encryptPin("123456");
        // The block now decrypts under the loaded PIN key instead of the default.
        assertEquals("123456", pinOf(await("pin "), pinKey));
        swiper.calcMac(FakeReader.bytes("0102030405060708090A"));
        // The 10 data bytes split into 0102030405060708 and 090A zero-padded to 8 bytes; their XOR
        // is 0808030405060708, and the expected MAC is that block 3DES-encrypted under the MAC
        // key.
        byte[] xored = FakeReader.bytes("0808030405060708");
        assertEquals(FakeReader.hex(FakeReader.des3(true, FakeReader.bytes(macKey), xored)), await("mac "));
    }

    @Test
    public void aCommandIsRefusedWhileAnotherRunsAndEmptyInputGetsOnlyItsError() throws Exception {
        swipe();
        byte[] data = FakeReader.bytes("0102030405060708090A");
        // The second calcMac arrives while the first runs, so it gets 1007 and the first still
        // returns its MAC.
        swiper.calcMac(data);
        swiper.calcMac(data);
        assertEquals("1007", await("error "));
        await("mac ");
        // Each empty input gets error 1009 and no other callback.
        swiper.encryptPin("");
        assertEquals("1009", await("error "));
        swiper.importMainKey("");
        assertEquals("1009", await("error "));
        swiper.importWorkingKey("", "", "");
        assertEquals("1009", await("error "));
        swiper.calcMac(new byte[0]);
        assertEquals("1009", await("error "));
        swiper.calcMac(data);
        await("mac ");
        // With the last MAC taken, nothing may be left, proving each refused command sent only its
        // error.
        assertEquals("[]", calls.toString());
    }

    @Test
    public void startSwiperWithoutAListenerStillReadsTheCard() throws Exception {
        reader.hold(new Card("swipe", PAN, "2812", "201", "123456"));
        connect();
        // startSwiper runs with no listener; the listener is set back before the read is awaited,
        // and the card still reaches it.
        swiper.setM_swiperControllerListener(null);
        swiper.startSwiper(0, "1.00", 30);
        swiper.setM_swiperControllerListener(listener);
        assertEquals(PAN, await("card "));
    }

    @Test
    public void resetDropsTheLinkAndTheInstance() throws Exception {
        connect();
        swiper.resetSwiperController();
        // After reset the link is down and getInstance builds a new object.
        assertFalse(swiper.isConnected());
        assertNotSame(swiper, DCSwiper.getInstance(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void aRefusedLocationPermissionOffersTheAppsSettings() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        IDCSwiper s = DCSwiper.getInstance(activity);
        s.requestPermission(activity);
        // requestPermission asks for fine location with request code 99.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(99, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_FINE_LOCATION, request.requestedPermissions[0]);
        // Drains any activity started so far, so the last check sees only the one the dialog
        // starts.
        shadowOf(activity).getNextStartedActivity();

        // -1 is PackageManager.PERMISSION_DENIED, so the result is a refusal and a dialog is
        // shown.
        s.onRequestPermissionsResult(99, request.requestedPermissions, new int[]{-1});
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The negative button leads to the app's details screen in Settings; idling runs the
        // click's posted work.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
