/*
 * Drives CAFSwiperController against a fake Anfu reader in the fake Bluetooth range: scanning,
 * link changes, card reads, PIN blocks, key loading, MAC, amount entry, the online result, and how
 * it turns card codes and status maps into callbacks. The listener is a dynamic proxy that records
 * each call as its method name followed by its arguments, and await takes the first record of a
 * name. trade is the common path: hold a card, connect, set the trade parameters, start, then wait
 * for detection and card info. Some tests feed the controller's handlers and fields hand-built
 * maps instead of going through the reader.
 */
package com.zenrebex.anf01.lib.inter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.zenrebex.anf01.lib.bluetooth.BlueSocket;
import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;

import fake.bluetooth.BluetoothRange;
import fake.reader.AnfuReader;
import fake.reader.Card;
import fake.reader.FakeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The Anfu SDK's library calls (CAFSwiperController) not reached through AnfuSearch, and its rules. */
@RunWith(RobolectricTestRunner.class)
public class CAFSwiperControllerTest {
    /**
     * Address under which setUp puts the reader; the connect test changes the last byte to get a
     * failed connect.
     */
    static final String MAC = "00:0D:18:AF:01:01";
    static final String PAN = "6222021234567890123";
    static final String DEFAULT_KEY = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";

    /** Each call to the listener: its name, then its arguments. */
    private final List<Object[]> calls = new CopyOnWriteArrayList<>();
    private final AnfuReader reader = new AnfuReader("AF000D18AF0101");
    private CAFSwiperController controller;

    @Before
    public void setUp() {
        BluetoothRange.put("MPOS-AF01", MAC, reader);
        // The proxy handler records each listener call, so the tests need no listener class with a
        // method per callback.
        controller = new CAFSwiperController(RuntimeEnvironment.getApplication(), (AFSwiperControllerListener) Proxy
                .newProxyInstance(getClass().getClassLoader(), new Class<?>[]{AFSwiperControllerListener.class},
                        (proxy, method, args) -> calls.add(call(method.getName(), args))));
    }

    @After
    public void tearDown() {
        // Clears the controller after each test, before the range is emptied.
        controller.clearController();
        BluetoothRange.clear();
    }

    private static Object[] call(String name, Object[] args) {
        // Methods without parameters pass args as null, giving a one-element record holding only
        // the name.
        Object[] call = new Object[args == null ? 1 : args.length + 1];
        call[0] = name;
        if (args != null) {
            System.arraycopy(args, 0, call, 1, args.length);
        }
        return call;
    }

    /** The arguments of the first call of that name (after those already taken), waited for up to 10 s. */
    private Object[] await(String name) throws InterruptedException {
        // Each round idles the main looper so callbacks posted there run; the match is removed so
        // repeated waits for one name return successive calls.
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (Object[] call : calls) {
                if (call[0].equals(name)) {
                    calls.remove(call);
                    // Strips the name, leaving the arguments in call order.
                    return Arrays.copyOfRange(call, 1, call.length);
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + name);
    }

    private void connect() throws InterruptedException {
        controller.connectDevice(MAC, 10);
        await("onDeviceConnected");
    }

    @SuppressWarnings("unchecked")
    private Map<String, String> trade(String how, AFCardType type) throws InterruptedException {
        // Card fields: how it is read, PAN, expiry 2812, service code 220, PIN 123456.
        reader.hold(new Card(how, PAN, "2812", "220", "123456"));
        connect();
        // Trade parameters are set before startPos; startPosChecksTheLinkTheTimeAndABusyReader
        // shows a seven-digit value for parameter 3 is refused with 2004.
        controller.setTradeParam(2, "261218");
        controller.setTradeParam(3, "120000");
        controller.setTradeParam(1, 2);
        controller.startPos("12.50", 30);
        // onDetectedCard carries the card type first; onReturnCardInfo carries the field map, then
        // the same type.
        assertEquals(type, await("onDetectedCard")[0]);
        Object[] info = await("onReturnCardInfo");
        assertEquals(type, info[1]);
        return (Map<String, String>) info[0];
    }

    /**
     * Hex-in, hex-out wrapper over the fake reader's 3DES, used for keys and PIN blocks.
     */
    private static String des3(boolean encrypt, String key, String hex) {
        return FakeReader.hex(FakeReader.des3(encrypt, FakeReader.bytes(key), FakeReader.bytes(hex)));
    }

    @Test
    public void scanFindsTheReadersAndStops() throws Exception {
        controller.startScanDevice(new String[]{"MPOS"});
        await("onDeviceScanning");
        List<?> devices = (List<?>) await("onDeviceListRefresh")[0];
        // The first listed device is the reader setUp put in range.
        assertEquals("MPOS-AF01", ((AFBleDevice) devices.get(0)).getDeviceName());
        controller.stopScanDevice();
        await("onDeviceScanStopped");
    }

    @Test
    public void connectAndDisconnectReportTheLink() throws Exception {
        connect();
        assertTrue(controller.isConnected());
        controller.disconnectDevice();
        await("onDeviceDisconnected");
        assertFalse(controller.isConnected());
        // No reader is registered at this address, so the connect fails.
        controller.connectDevice("00:0D:18:AF:01:09", 1);
        await("onDeviceConnectedFailed");
    }

    @Test
    public void aBlueSocketConnectsAgainAfterItIsClosed() {
        // A closed socket must be able to connect again to the same address.
        BlueSocket socket = new BlueSocket(MAC);
        assertTrue(socket.connect(5000));
        socket.close();
        assertTrue(socket.connect(5000));
        socket.close();
    }

    @Test
    public void aContactlessCardGivesItsChipData() throws Exception {
        Map<String, String> card = trade("tap", AFCardType.RF_CARD);
        assertEquals(PAN, card.get("CARDNUMBER"));
        assertEquals("01", card.get("ICCARDFLAG"));
        // ICDATA begins with EMV tag 9F02, length 06, then the amount 12.50 as 000000001250.
        assertTrue(card.get("ICDATA"), card.get("ICDATA").startsWith("9F0206000000001250"));
    }

    @Test
    public void cancleSwipeEndsTheWaitForACard() throws Exception {
        connect();
        // Parameters set in another order than in trade; startPos still waits for a card.
        controller.setTradeParam(1, 2);
        controller.setTradeParam(2, "261218");
        controller.setTradeParam(3, "120000");
        controller.startPos("1.00", 30);
        await("onWaitingForCardSwipe");
        // Lets the reader start its wait before the cancel.
        Thread.sleep(300);
        controller.cancleSwipe();
        await("onCancleSwiper");
    }

    @Test
    public void getPinBlockTurnsTheAppsPinIntoTheCardsPinBlock() throws Exception {
        trade("insert", AFCardType.IC_CARD);
        // getPinBlock returns the block directly; decrypted under DEFAULT_KEY and XORed with the
        // account field, it gives 04, the length, then 1234 padded with F.
        String block = des3(false, DEFAULT_KEY, controller.getPinBlock("1234"));
        assertEquals("041234FFFFFFFFFF", FakeReader.hex(xorPan(FakeReader.bytes(block))));
    }

    private static byte[] xorPan(byte[] block) {
        // Account field: 0000 followed by the PAN digits at index 6 to 17; the XOR changes the
        // given array in place.
        byte[] account = FakeReader.bytes("0000" + PAN.substring(6, 18));
        for (int i = 0; i < 8; i++) {
            block[i] ^= account[i];
        }
        return block;
    }

    @Test
    public void loadedKeysReplaceTheDefaultKeys() throws Exception {
        trade("swipe", AFCardType.MAGNETIC_CARD);
        // INIT reads 1 while the default keys are in use and 0 once a main key is loaded.
        assertEquals("1", controller.getDeviceInfo().get("INIT"));
        String mainKey = "00112233445566778899AABBCCDDEEFF";
        String pinKey = "0123456789ABCDEFFEDCBA9876543210";
        String macKey = "11111111111111112222222222222222";
        // A short main key returns false; here the return value stands in for a listener callback.
        assertFalse(controller.importMainKey("00112233"));
        assertTrue(controller.importMainKey(mainKey));
        assertEquals("0", controller.getDeviceInfo().get("INIT"));
        // Session keys are passed encrypted under the main key, with null as the third argument.
        assertTrue(controller.importSessionKey(des3(true, mainKey, pinKey), des3(true, mainKey, macKey), null));

        String block = des3(false, pinKey, controller.getPinBlock("123456"));
        // Length 06, then 123456 padded with F, under the loaded PIN key.
        assertEquals("06123456FFFFFFFF", FakeReader.hex(xorPan(FakeReader.bytes(block))));
        // The MAC is the XOR of the 8-byte blocks, the second zero-padded (0102030405060708 ^
        // 090A000000000000 = 0808030405060708), encrypted under the MAC key.
        assertEquals(des3(true, macKey, "0808030405060708"), controller.getMac("0102030405060708090A"));
    }

    @Test
    public void getMoneyGivesTheAmountTypedOnTheReader() throws Exception {
        connect();
        // The amount is typed on the fake reader before getMoney asks for it.
        reader.typeAmount("12.50");
        controller.getMoney(30);
        assertEquals("12.50", await("onReturnMoney")[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void theOnlineResultReachesTheCardWithTheIssuersScript() throws Exception {
        trade("insert", AFCardType.IC_CARD);
        // Tag 8A, length 02, value 3030, then template 71 of 0D bytes holding 9F18 with 11223344
        // and 86 with 01020304.
        controller.sendOnlineTransResult(1, "8A023030" + "710D9F180411223344860401020304");
        // onPBOCTwo gives the result code, then the card's tag map.
        Object[] result = await("onPBOCTwo");
        assertEquals(1, result[0]);
        Map<String, String> card = (Map<String, String>) result[1];
        assertEquals("40", card.get("9F27"));
        // DF31 ends with the script identifier 11223344 sent in 9F18.
        assertEquals("2011223344", card.get("DF31"));
        // 9F26 must be 8 bytes in upper-case hex.
        assertTrue(card.get("9F26"), card.get("9F26").matches("[0-9A-F]{16}"));
    }

    @Test
    public void theCardCodePicksTheCardType() {
        // Index 0 is unused: the loop starts at code 1, so types[code] lines up with the code.
        AFCardType[] types = {null, AFCardType.MAGNETIC_CARD, AFCardType.IC_CARD, AFCardType.RF_CARD};
        // Set by hand, since no startPos runs in this test.
        controller.isTransfering = true;
        for (int code = 1; code <= 4; code++) {
            calls.clear();
            // Key 01 holds the card code as one character of value 1 to 4.
            controller.resMap = map("01", String.valueOf((char) code));
            controller.dealOpenDevice(controller.resMap);
            if (code < 4) {
                assertCall("onDetectedCard", types[code].name());
                // For codes 1 to 3 the enum's ordinal equals the code.
                assertEquals(code, controller.m_cardType.ordinal());
            } else {
                // Code 4 has no card type and gives onError 1001 as the first call.
                assertEquals(1001, calls.get(0)[1]);
            }
        }
    }

    @Test
    public void statusCodesReachTheirCallbacks() {
        // An empty resMap is put in place before the handlers are given status maps.
        controller.resMap = new HashMap<>();
        // Each row: the status under key 0000, the expected callback, and its first argument, or
        // null when it has none.
        String[][] open = {{"0001", "onError", "1001"}, {"0002", "onTimeout", null}, {"0006", "onPressCancleKey", null},
                {"0007", "onCancleSwiper", null}};
        for (String[] c : open) {
            controller.dealOpenDevice(map("0000", c[0]));
            assertCall(c[1], c[2]);
        }
        // getTrackInfoTLV returns null for statuses 0003 and 0005, which report error 2005 and
        // onNeedInsertICCard.
        assertNull(controller.getTrackInfoTLV(map("0000", "0003")));
        assertCall("onError", "2005");
        assertNull(controller.getTrackInfoTLV(map("0000", "0005")));
        assertCall("onNeedInsertICCard", null);
        assertNull(controller.dealPBOCTransTLV(map("0000", "0003")));
        assertCall("onError", "2006");
        // A map holding only tag 5A, with no track data, gives 2002.
        assertNull(controller.dealPBOCTransTLV(map("5A", PAN)));
        assertCall("onError", "2002");
        // DF75 values and their expected errors, with tag 57 holding the PAN, D and 2812220.
        String[][] chip = {{"02", "1004"}, {"05", "1005"}, {"07", "1006"}};
        for (String[] c : chip) {
            Map<String, String> map = map("57", PAN + "D2812220");
            map.put("DF75", c[0]);
            assertNull(controller.dealPBOCTransTLV(map));
            assertCall("onError", c[1]);
        }
    }

    private void assertCall(String name, String arg) {
        // Takes the last recorded call, the one sent by the step just run; the argument is
        // compared as text, so int error codes match strings.
        Object[] call = calls.remove(calls.size() - 1);
        assertEquals(name, call[0]);
        assertEquals(arg, call.length > 1 ? String.valueOf(call[1]) : null);
    }

    private static Map<String, String> map(String key, String value) {
        Map<String, String> map = new HashMap<>();
        map.put(key, value);
        return map;
    }

    @Test
    public void startPosChecksTheLinkTheTimeAndABusyReader() throws Exception {
        // Parameter 3 has seven digits here.
        controller.setTradeParam(1, 2);
        controller.setTradeParam(2, "261218");
        controller.setTradeParam(3, "1200001");
        controller.startPos("1.00", 30);
        // Before any link, startPos reports that it is waiting for the device.
        await("onWaitingForDevice");
        connect();
        // Once linked, the seven-digit parameter gives 2004.
        controller.startPos("1.00", 30);
        assertEquals(2004, await("onError")[0]);
        controller.setTradeParam(3, "120000");
        controller.startPos("1.00", 30);
        // A second startPos while the first runs gets 1008.
        controller.startPos("1.00", 30);
        assertEquals(1008, await("onError")[0]);
    }

    @Test
    public void anAppPinNeedsACard() throws Exception {
        connect();
        // With no card read, getPinBlock returns null and reports 2007.
        assertNull(controller.getPinBlock("1234"));
        assertEquals(2007, await("onError")[0]);
    }
}
