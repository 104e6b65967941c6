/*
 * Drives the AnfuSearch module the way JavaScript does: by calling its methods and waiting for the
 * events it emits. Each test puts a fresh fake AnfuReader into BluetoothRange under NAME and MAC
 * before any call. tearDown releases the AFBluetoothManager singleton and clears the range, so no
 * connection or reader outlives a test. Most tests have to connect before they swipe, and swipe
 * before they ask for a PIN block. The last test checks TLV parsing on its own.
 */
package com.tordarel.anfu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.tordarel.JavaScriptSide.json;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.tordarel.JavaScriptSide;
import com.tordarel.util.TLV;
import com.tordarel.util.TLVUtils;
import com.zenrebex.anf01.lib.core.AFBluetoothManager;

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

import java.util.List;
import java.util.Map;

/** The AnfuSearch module's jobs, as JavaScript calls them, with a fake Anfu reader in range. */
@RunWith(RobolectricTestRunner.class)
public class AnfuSearchTest {
    static final String NAME = "MPOS-AF01";
    static final String MAC = "00:0D:18:AF:01:01";
    static final String SERIAL = "AF000D18AF0101";
    static final String PAN = "6222021234567890123";
    /**
     * 32 hex digits, that is a 16-byte double-length key for des3.
     */
    static final String DEFAULT_KEY = "AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA";

    private final JavaScriptSide js = new JavaScriptSide();
    private final AnfuReader reader = new AnfuReader(SERIAL);
    private AnfuSearch search;

    @Before
    public void setUp() {
        search = js.module("AnfuSearch");
        // The reader must be in range before the module scans or connects.
        BluetoothRange.put(NAME, MAC, reader);
    }

    @After
    public void tearDown() {
        AFBluetoothManager.getInstance(RuntimeEnvironment.getApplication(), null).release();
        BluetoothRange.clear();
    }

    private void connect() throws InterruptedException {
        search.connectDevice(MAC, 10);
        js.await("连接成功");
    }

    private Map<String, String> swipe(String how) throws InterruptedException {
        // The card's expiry 2812 and the 201 that follows it in track 2 are checked below, and its
        // PIN 123456 is recovered from the PIN block.
        reader.hold(new Card(how, PAN, "2812", "201", "123456"));
        connect();
        // The date must be six digits (see aDateThatIsNotYymmddIsRefused), the amount 1.00 shows
        // up as 000000000100 in tag 9F02, and the last argument is the timeout in seconds.
        search.startSwiper(2, "261218", "120000", "1.00", 30);
        return json(js.await("卡片信息").getString("cardInfo"));
    }

    /** The PIN in an ISO format 0 block, decrypted under the key. */
    static String pinOf(String pinBlock, String key) {
        // des3 with false decrypts. Format 0 XORs the PIN field with 0000 plus the PAN's 12
        // rightmost digits without the check digit. For this 19-digit PAN that is substring(6, 18)
        // = 123456789012.
        byte[] block = FakeReader.des3(false, FakeReader.bytes(key), FakeReader.bytes(pinBlock));
        byte[] account = FakeReader.bytes("0000" + PAN.substring(6, 18));
        for (int i = 0; i < 8; i++) {
            block[i] ^= account[i];
        }
        String hex = FakeReader.hex(block);
        // For PIN 123456 the clear block is 06123456FFFFFFFF. Its second hex digit 6 gives the
        // length, so the PIN is hex.substring(2, 8) = 123456.
        return hex.substring(2, 2 + Integer.parseInt(hex.substring(1, 2), 16));
    }

    @Test
    public void searchDataListsTheReadersInRangeThatTheFilterTakes() throws Exception {
        // A second reader whose name the filter must drop.
        BluetoothRange.put("HX-01", "00:0D:18:AF:01:02", new AnfuReader("X"));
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
        // Once the scan is stopped, no LE scan callback is left registered on the shadow adapter.
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    @Test
    public void searchDataWithANameConnectsToThatReader() throws Exception {
        search.searchData(NAME);
        js.await("连接成功");
    }

    @Test
    public void connectDeviceConnectsOnlyToAReaderInRange() throws Exception {
        // No reader is at this MAC, so the failure event comes. The connect() after it shows a
        // failed attempt doesn't block the next one.
        search.connectDevice("00:0D:18:AF:01:09", 10);
        js.await("连接失败");
        connect();
    }

    @Test
    public void stopDeviceDisconnects() throws Exception {
        connect();
        search.stopDevice();
        search.getField59();
        // After the disconnect, getField59 reports 59NULL instead of reading the reader.
        assertEquals("59NULL", js.await("59域数据").getString("dataInfo"));
    }

    @Test
    public void startSwiperReadsAMagneticCard() throws Exception {
        Map<String, String> card = swipe("swipe");
        assertEquals(PAN, card.get("pan"));
        assertEquals("2812", card.get("dateExpiration"));
        // Track 2 is the PAN, separator D, expiry 2812, 201, then three more digits.
        assertTrue(card.get("track2"), card.get("track2").matches(PAN + "D2812201\\d{3}"));
        // The entry mode is 1 for a swipe and 2 for an insert.
        assertEquals("1", card.get("posEntryModeCode"));
    }

    @Test
    public void startSwiperReadsAChipCard() throws Exception {
        Map<String, String> card = swipe("insert");
        assertEquals(PAN, card.get("pan"));
        assertEquals("2812", card.get("dateExpiration"));
        assertEquals("2", card.get("posEntryModeCode"));
        assertEquals("01", card.get("cardSequenceNumber"));
        String ic = card.get("ICSystemRelated");
        // 9F02 with length 06 holds the amount, 1.00 as 12 BCD digits. 9C with length 01 holds 02.
        // 9F26 has length 08, so 16 hex digits follow.
        assertTrue(ic, ic.startsWith("9F0206000000000100") && ic.matches(".*9C0102.*9F2608[0-9A-F]{16}9F27.*"));
    }

    @Test
    public void getField59GivesTheReadersSerialAndACipheredFactor() throws Exception {
        connect();
        search.getField59();
        Map<String, String> field59 = json(js.await("59域数据").getString("dataInfo"));
        assertEquals("03", field59.get("01"));
        assertEquals(SERIAL, field59.get("02"));
        assertTrue(field59.get("03"), field59.get("03").matches("\\d{6}"));
        assertTrue(field59.get("04"), field59.get("04").matches("[0-9A-F]{8}"));
    }

    @Test
    public void getKsnGivesTheReadersKsn() throws Exception {
        connect();
        search.getKsn();
        // The KSN is the 14-digit serial, an F and 5 hex digits: 20 hex digits, 10 bytes.
        assertTrue(js.await("ksn信息").getString("ksnInfo").matches(SERIAL + "F[0-9A-F]{5}"));
    }

    @Test
    public void getPinBlockFromKBGivesTheHoldersPinUnderTheDefaultKey() throws Exception {
        swipe("swipe");
        search.getPinBlockFromKB();
        assertEquals("123456", pinOf(js.await("加密Pin").getString("PinInfo"), DEFAULT_KEY));
    }

    @Test
    public void writeSessionKeyLoadsThePinKey() throws Exception {
        swipe("swipe");
        String pinKey = "0123456789ABCDEFFEDCBA9876543210";
        // The PIN key is sent enciphered under the default key, so once it is loaded, PIN blocks
        // must decrypt under pinKey, not DEFAULT_KEY.
        byte[] cipher = FakeReader.des3(true, FakeReader.bytes(DEFAULT_KEY), FakeReader.bytes(pinKey));
        search.writeSessionKey(FakeReader.hex(cipher), "", "");
        assertEquals("签到成功", js.await("工作密钥").getString("isSuccess"));
        search.getPinBlockFromKB();
        assertEquals("123456", pinOf(js.await("加密Pin").getString("PinInfo"), pinKey));
    }

    @Test
    public void startSwiperWithNoCardTimesOut() throws Exception {
        connect();
        // A 1 s timeout with no card held makes the reader time out.
        search.startSwiper(2, "261218", "120000", "1.00", 1);
        js.await("操作超时");
    }

    @Test
    public void theCancelKeyCancelsTheSwipe() throws Exception {
        connect();
        // The cancel press is set before the swipe starts, so the reader cancels it.
        reader.pressCancel();
        search.startSwiper(2, "261218", "120000", "1.00", 30);
        js.await("设备取消交易");
    }

    @Test
    public void aDateThatIsNotYymmddIsRefused() throws Exception {
        connect();
        // Four digits instead of yymmdd is refused with error code 2004.
        search.startSwiper(2, "2612", "120000", "1.00", 30);
        assertEquals("错误信息2004", js.await("错误信息").getString("message"));
    }

    @Test
    public void field59TakesTagsOfOneAndTwoBytesAndLongLengths() {
        String text = "41".repeat(130);
        // 9F and DF have all five low bits set (0x1F), so each is the first byte of a two-byte
        // tag. In 028182 the length byte 81 says one length byte follows, and 0x82 gives 130.
        List<TLV> tlvs = TLVUtils.parseTlvList("01023033" + "9F1A020156" + "DF750109" + "028182" + text);
        String[][] expected = {{"01", "3033"}, {"9F1A", "0156"}, {"DF75", "09"}, {"02", text}};
        assertEquals(expected.length, tlvs.size());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(expected[i][0], tlvs.get(i).getTag());
            assertEquals(expected[i][1], tlvs.get(i).getValue());
        }
        // The length counts bytes: 130 bytes, while the value holds 260 hex digits.
        assertEquals(130, tlvs.get(3).getLength());
    }
}
