/*
 * Drives the MoFangSearch module through the calls JavaScript makes, against a fake MfReader
 * placed in a simulated Bluetooth range, and checks the events it emits. setUp takes the module
 * from the JavaScriptSide harness and puts one reader in range under NAME and MAC. tearDown drops
 * the reader connection and empties the range, so no connection or device carries into the next
 * test. The connect and swipe helpers keep the order the module's jobs need: connectDevice and its
 * success event come first, a card is held before startSwiper, and results arrive as JSON strings
 * inside the event maps.
 */
package com.tordarel.mofang;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.tordarel.JavaScriptSide.json;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.mf.mpos.pub.Controler;
import com.tordarel.JavaScriptSide;

import fake.bluetooth.BluetoothRange;
import fake.reader.Card;
import fake.reader.DcReader;
import fake.reader.FakeReader;
import fake.reader.MfReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** The MoFangSearch module's jobs, as JavaScript calls them, with a fake MoreFun reader in range. */
@RunWith(RobolectricTestRunner.class)
public class MoFangSearchTest {
    /**
     * Starts with "MP", so searchData's list keeps this reader and leaves out the "HX-01" one that
     * the first test puts beside it.
     */
    static final String NAME = "MP46-3B02";
    static final String MAC = "00:0D:18:3B:02:02";
    /**
     * What the fake reader reports as its serial; getKsn returns it and field 21 carries it under
     * key "05".
     */
    static final String SERIAL = "MF000D183B0202";
    /**
     * Its last six digits, 890123, are what field 21 carries under key "06".
     */
    static final String PAN = "6222021234567890123";

    private final JavaScriptSide js = new JavaScriptSide();
    /**
     * Shared with the module through BluetoothRange; tests hold cards on it or press its cancel
     * key before calling the module.
     */
    private final MfReader reader = new MfReader(SERIAL, "MP46-V2.1");
    private MoFangSearch search;

    @Before
    public void setUp() {
        search = js.module("MoFangSearch");
        BluetoothRange.put(NAME, MAC, reader);
    }

    @After
    public void tearDown() {
        // Controler is reached statically, and the tests check Controler.posConnected() directly,
        // so the connection is dropped here or the next test would start already connected.
        Controler.disconnectPos();
        BluetoothRange.clear();
    }

    /**
     * Waits for the connection-succeeded event so that later jobs run against a connected reader.
     */
    private void connect() throws InterruptedException {
        search.connectDevice(MAC);
        js.await("连接成功");
    }

    private Map<String, String> swipe(String how, String money) throws InterruptedException {
        // The card is presented as `how` ("swipe", "insert" or "tap"), with expiry 2812, the "220"
        // that follows the expiry in track 2, and PIN 123456.
        reader.hold(new Card(how, PAN, "2812", "220", "123456"));
        connect();
        search.startSwiper(0, money, 30);
        // Events are consumed in order: first the reading-in-progress event, then the card-info
        // event, whose cardInfo string json turns into a map.
        js.await("正在读取卡片信息，请稍等......");
        return json(js.await("卡片信息").getString("cardInfo"));
    }

    @Test
    public void searchDataListsTheReadersFoundWhoseNameStartsWithMp() throws Exception {
        BluetoothRange.put("HX-01", "00:0D:18:3B:02:03", new DcReader("X"));
        // An empty name asks for the list rather than a connection; the same one-entry list
        // arrives in two events, and both are awaited.
        search.searchData("");
        String list = "[{\"name\":\"" + NAME + "\",\"address\":\"" + MAC + "\"}]";
        assertEquals(list, js.await("设备信息").getString("device"));
        assertEquals(list, js.await("设备信息").getString("device"));
    }

    @Test
    public void searchDataWithANameConnectsToThatReaderOffTheMainThread() throws Exception {
        List<Boolean> onMainThread = new CopyOnWriteArrayList<>();
        ((ReactContext) search.mContext).setJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class, (name, data) -> {
            // Records, for each event, whether it was emitted on the main looper's thread, and
            // still adds it to js.events so that await keeps working.
            onMainThread.add(Looper.getMainLooper().isCurrentThread());
            js.events.add((WritableMap) data);
        });
        search.searchData(NAME);
        js.await("连接成功");
        assertTrue(Controler.posConnected());
        // "[false]" means exactly one event was emitted, and it came from a thread other than the
        // main one.
        assertEquals("[false]", onMainThread.toString());
    }

    @Test
    public void connectDeviceConnectsOnlyToAReaderInRange() throws Exception {
        // An address with no reader in range gives the failure event; connecting to MAC afterwards
        // shows the module can still connect.
        search.connectDevice("00:0D:18:3B:02:09");
        js.await("连接失败");
        connect();
    }

    @Test
    public void stopScanAfterASecondSearchStopsListening() throws Exception {
        search.searchData("");
        js.await("设备信息");
        search.searchData("");
        js.await("设备信息");
        // After two searches, stopScan must drop both listeners: the new reader and the fresh
        // discovery after it produce no event at all.
        search.stopScan();
        BluetoothRange.put("MP46-3B05", "00:0D:18:3B:02:05", new MfReader("MF05", "MP46-V2.1"));
        BluetoothAdapter.getDefaultAdapter().startDiscovery();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(js.events.toString(), js.events.isEmpty());
    }

    @Test
    public void theModulesOfAContextBuiltAgainAreOnlyItsOwn() {
        MoFangPackage reactPackage = new MoFangPackage();
        // The first call uses a throwaway context, so a module built for it must not come back
        // from the second call, which has to hold the second context.
        reactPackage.createNativeModules(new ReactApplicationContext(RuntimeEnvironment.getApplication()));
        ReactApplicationContext context = new ReactApplicationContext(RuntimeEnvironment.getApplication());
        List<NativeModule> modules = reactPackage.createNativeModules(context);
        assertEquals(1, modules.size());
        assertSame(context, ((MoFangSearch) modules.get(0)).mContext);
    }

    @Test
    public void stopDeviceDisconnects() throws Exception {
        connect();
        search.stopDevice();
        // Polls for up to 5 s (500 × 10 ms) until Controler reports the reader gone, then checks
        // that getKsn gives null.
        for (int i = 0; i < 500 && Controler.posConnected(); i++) {
            Thread.sleep(10);
        }
        search.getKsn();
        assertEquals(null, js.await("ksn信息").getString("ksnInfo"));
    }

    @Test
    public void getKsnGivesTheSerialNumber() throws Exception {
        connect();
        search.getKsn();
        assertEquals(SERIAL, js.await("ksn信息").getString("ksnInfo"));
    }

    @Test
    public void getField21GivesTheTusnItsFactorAndCipher() throws Exception {
        connect();
        search.getField21(PAN);
        Map<String, String> field21 = json(js.await("21域数据").getString("dataInfo"));
        // Keys "04" to "07": "03", the serial, the PAN's last six digits and eight hex digits.
        assertEquals("03", field21.get("04"));
        assertEquals(SERIAL, field21.get("05"));
        assertEquals("890123", field21.get("06"));
        assertTrue(field21.get("07"), field21.get("07").matches("[0-9A-F]{8}"));
    }

    @Test
    public void writeSessionKeyLoadsThePinKeyThatGetPinBlockFromKBUses() throws Exception {
        reader.hold(new Card("swipe", PAN, "2812", "201", "123456"));
        connect();
        // Keys too short are refused with the sign-in-failed answer; the 32-hex-digit keys that
        // follow are accepted.
        search.writeSessionKey("0123", "4567", "89AB");
        assertEquals("签到失败", js.await("工作密钥").getString("isSuccess"));
        String pinKey = "89ABCDEF0123456776543210FEDCBA98";
        search.writeSessionKey("0123456789ABCDEFFEDCBA9876543210", "00112233445566778899AABBCCDDEEFF", pinKey);
        assertEquals("签到成功", js.await("工作密钥").getString("isSuccess"));
        search.getPinBlockFromKB(PAN);
        // The expected block is FakeReader's own PIN block for the third key, the card's PIN
        // 123456 and the PAN, so the third argument of writeSessionKey is the key
        // getPinBlockFromKB uses.
        assertEquals(FakeReader.hex(FakeReader.pinBlock(FakeReader.bytes(pinKey), "123456", PAN)),
                js.await("加密Pin").getString("PinInfo"));
    }

    @Test
    public void theCancelKeyCancelsThePin() throws Exception {
        reader.hold(new Card("swipe", PAN, "2812", "201", "123456"));
        connect();
        // The cancel key is pressed before the PIN is asked for, so the PIN request ends in the
        // device-cancelled event.
        reader.pressCancel();
        search.getPinBlockFromKB(PAN);
        js.await("设备取消交易");
    }

    @Test
    public void startSwiperReadsAChipCard() throws Exception {
        Map<String, String> card = swipe("insert", "1250");
        // Entry mode "2" for an inserted chip; the swipe test below gives "1" and the tap "3".
        assertEquals("2", card.get("posEntryModeCode"));
        assertEquals(PAN, card.get("pan"));
        assertEquals("2812", card.get("dateExpiration"));
        assertEquals("01", card.get("cardSequenceNumber"));
        assertTrue(card.get("track2"), card.get("track2").matches(PAN + "=2812220\\d{3}"));
        // 1250 fen appears as EMV tag 9F02, length 06, value 000000001250: the amount padded to
        // twelve digits.
        assertTrue(card.get("ICSystemRelated"), card.get("ICSystemRelated").contains("9F0206000000001250"));
        // With no PIN asked, pinBlock comes back as the string "null", not as a missing key.
        assertEquals("null", card.get("pinBlock"));
    }

    @Test
    public void startSwiperGivesTheCardTypeAndOnlyAChipsData() throws Exception {
        Map<String, String> card = swipe("swipe", "100");
        assertEquals("1", card.get("posEntryModeCode"));
        // A swiped card has no chip data, so both chip fields are the string "null".
        assertEquals("null", card.get("ICSystemRelated"));
        assertEquals("null", card.get("cardSequenceNumber"));
        card = swipe("tap", "100");
        assertEquals("3", card.get("posEntryModeCode"));
        assertTrue(card.get("ICSystemRelated"), card.get("ICSystemRelated").startsWith("9F0206000000000100"));
    }

    @Test
    public void startSwiperRefusesAnAmountThatIsNotInFen() throws Exception {
        connect();
        // "12.50" is yuan with a decimal point; only whole fen are accepted, and this gets the
        // amount-format error.
        search.startSwiper(0, "12.50", 30);
        assertEquals("金额格式错误", js.await("错误信息").getString("message"));
    }

    @Test
    public void startSwiperWithNoCardTimesOut() throws Exception {
        connect();
        // With a timeout of 1 and no card held, the read ends in the timeout error.
        search.startSwiper(0, "100", 1);
        assertEquals("读取卡信息超时", js.await("错误信息").getString("message"));
    }

    @Test
    public void theCancelKeyCancelsTheSwipe() throws Exception {
        connect();
        reader.pressCancel();
        search.startSwiper(0, "100", 30);
        js.await("设备取消交易");
    }
}
