/*
 * Drives the DongLianSearch module the way JavaScript does, with a fake DcReader in BluetoothRange
 * under NAME and MAC. Each test calls module methods and waits for the named events on
 * JavaScriptSide. tearDown resets the DCSwiper singleton's controller, clears the range and sets
 * the static Config.terminalSnRead back to false, so nothing carries into the next test. Here the
 * card event carries both the card data and field 59. The timeout is reported as an error event,
 * and startSwiper takes no date or time.
 */
package com.tordarel.donglian;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.tordarel.JavaScriptSide.json;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableMap;
import com.tordarel.JavaScriptSide;
import com.zaldalia.lib.inter.DCSwiper;

import app.emv.core.Config;
import fake.bluetooth.BluetoothRange;
import fake.reader.Card;
import fake.reader.DcReader;
import fake.reader.FakeReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;

/** The DongLianSearch module's jobs, as JavaScript calls them, with a fake DC reader in range. */
@RunWith(RobolectricTestRunner.class)
public class DonglianSearchTest {
    static final String NAME = "MPOS-3A01";
    static final String MAC = "00:0D:18:3A:01:01";
    static final String SERIAL = "DC000D183A0101";
    static final String PAN = "6222021234567890123";

    private final JavaScriptSide js = new JavaScriptSide();
    private final DcReader reader = new DcReader(SERIAL);
    private DonglianSearch search;

    @Before
    public void setUp() {
        search = js.module("DongLianSearch");
        BluetoothRange.put(NAME, MAC, reader);
    }

    @After
    public void tearDown() {
        DCSwiper.getInstance(RuntimeEnvironment.getApplication()).resetSwiperController();
        BluetoothRange.clear();
        // A static flag outlives the test, so it is set back here.
        Config.terminalSnRead = false;
    }

    private void connect() throws InterruptedException {
        search.connectDevice(MAC, 10);
        js.await("连接成功");
    }

    private WritableMap swipe(String how) throws InterruptedException {
        reader.hold(new Card(how, PAN, "2812", "201", "123456"));
        connect();
        // The arguments are a mode of 0, the amount 1.00, and a timeout of 30 seconds.
        search.startSwiper(0, "1.00", 30);
        return js.await("卡片信息");
    }

    @Test
    public void searchDataListsTheReadersInRangeWhoseNameStartsWithMpos() throws Exception {
        BluetoothRange.put("HX-01", "00:0D:18:3A:01:02", new DcReader("X"));
        search.searchData("");
        String devices = js.await("设备信息").getString("device");
        assertTrue(devices, devices.startsWith("[{\"deviceName\":\"" + NAME + "\",\"address\":\"" + MAC + "\""));
        assertFalse(devices, devices.contains("HX-01"));
    }

    @Test
    public void stopScanEndsTheScan() throws Exception {
        search.searchData("");
        js.await("设备信息");
        search.stopScan();
        // Stopping the scan is reported as the scan-timeout event.
        js.await("扫描超时");
    }

    @Test
    public void searchDataWithANameConnectsToThatReader() throws Exception {
        search.searchData(NAME);
        js.await("连接成功");
    }

    @Test
    public void connectDeviceConnectsOnlyToAReaderInRange() throws Exception {
        search.connectDevice("00:0D:18:3A:01:09", 10);
        js.await("连接失败");
        connect();
    }

    @Test
    public void theModulesOfAContextBuiltAgainAreOnlyItsOwn() {
        DonglianPackage reactPackage = new DonglianPackage();
        // The first call's modules belong to a throwaway context. The second call must not hand
        // them back or mix them in.
        reactPackage.createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        List<NativeModule> modules = reactPackage.createNativeModules(context);
        assertEquals(1, modules.size());
        // The single module must hold the context of the second call.
        assertSame(context, ((DonglianSearch) modules.get(0)).mContext);
    }

    @Test
    public void stopDeviceDisconnects() throws Exception {
        connect();
        search.stopDevice();
        // Disconnecting emits its own event, where the Anfu module gives 59NULL only when field 59
        // is read.
        js.await("已断开连接");
    }

    @Test
    public void startSwiperReadsAMagneticCardAndField59() throws Exception {
        WritableMap event = swipe("swipe");
        Map<String, String> card = json(event.getString("cardInfo"));
        assertEquals(PAN, card.get("pan"));
        assertEquals("2812", card.get("dateExpiration"));
        assertTrue(card.get("track2"), card.get("track2").matches(PAN + "D2812201\\d{3}"));
        assertEquals("1", card.get("posEntryModeCode"));
        Map<String, String> field59 = json(event.getString("dataInfo"));
        // This module reports field 59 under keys 04 to 07, not 01 to 04 as in the Anfu test.
        assertEquals("03", field59.get("04"));
        assertEquals(SERIAL, field59.get("05"));
        assertTrue(field59.get("06"), field59.get("06").matches("\\d{6}"));
        assertTrue(field59.get("07"), field59.get("07").matches("[0-9A-F]{8}"));
    }

    @Test
    public void startSwiperReadsAChipCard() throws Exception {
        Map<String, String> card = json(swipe("insert").getString("cardInfo"));
        assertEquals(PAN, card.get("pan"));
        assertEquals("2", card.get("posEntryModeCode"));
        assertEquals("01", card.get("cardSequenceNumber"));
        String ic = card.get("ICSystemRelated");
        // contains instead of startsWith: here the amount tag need not come first.
        assertTrue(ic, ic.contains("9F0206000000000100") && ic.matches(".*9F2608[0-9A-F]{16}9F10.*"));
    }

    @Test
    public void startSwiperReadsAContactlessCard() throws Exception {
        Map<String, String> card = json(swipe("tap").getString("cardInfo"));
        assertEquals("3", card.get("posEntryModeCode"));
        // 9F33 with length 03 and value E0E1C8 leads the tap's IC data, and the entry mode is 3.
        assertTrue(card.get("ICSystemRelated").startsWith("9F3303E0E1C8"));
    }

    @Test
    public void getPinBlockFromKBGivesTheHoldersPinUnderTheDefaultKey() throws Exception {
        swipe("swipe");
        search.getPinBlockFromKB();
        String pinInfo = js.await("加密Pin").getString("PinInfo");
        byte[] block = FakeReader.des3(false, FakeReader.bytes("AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA"),
                FakeReader.bytes(pinInfo.substring(1, 17)));
        // The account field is 0000 plus the PAN's 12 rightmost digits without the check digit.
        byte[] account = FakeReader.bytes("0000" + PAN.substring(6, 18));
        for (int i = 0; i < 8; i++) {
            block[i] ^= account[i];
        }
        // 0 is the format, 6 the PIN length, then 123456 and F padding to 16 digits.
        assertEquals("06123456FFFFFFFF", FakeReader.hex(block));
    }

    @Test
    public void getKsnGivesTheDeviceInfo() throws Exception {
        connect();
        search.getKsn();
        Map<String, String> info = json(js.await("ksn信息").getString("ksnInfo"));
        assertEquals(SERIAL, info.get("TERMINALSN"));
        // As with the Anfu reader, the KSN is the serial, an F and 5 hex digits.
        assertTrue(info.get("KSN"), info.get("KSN").matches(SERIAL + "F[0-9A-F]{5}"));
    }

    @Test
    public void writeSessionKeyLoadsTheWorkingKey() throws Exception {
        connect();
        // A 32-hex-digit key, 16 bytes, passed as the third argument.
        search.writeSessionKey("01", "", "0123456789ABCDEF0123456789ABCDEF");
        assertEquals("签到成功", js.await("工作密钥").getString("isSuccess"));
    }

    @Test
    public void startSwiperWithNoCardTimesOut() throws Exception {
        connect();
        search.startSwiper(0, "1.00", 1);
        // A 1 s timeout with no card held; the timeout arrives as the message of an error event.
        assertEquals("操作超时", js.await("错误信息").getString("message"));
    }

    @Test
    public void theCancelKeyCancelsTheSwipe() throws Exception {
        connect();
        // The cancel press is set before the swipe starts, so the reader cancels it.
        reader.pressCancel();
        search.startSwiper(0, "1.00", 30);
        js.await("设备取消交易");
    }
}
