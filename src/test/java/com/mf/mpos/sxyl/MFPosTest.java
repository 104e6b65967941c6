/*
 * Drives MFPos, the callback-based API, against a fake reader linked over a fake Bluetooth range.
 * Heard takes every callback type and keeps the last result as text in what, so each job is
 * checked by one string: "ok", a result, or an error code with its message. setUp puts the reader
 * in range and gets the shared MFPos. tearDown disconnects, empties the range and nulls
 * MFPos.instance, so the next test's sharedInstance builds a new one.
 */
package com.mf.mpos.sxyl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.mf.mpos.pub.Controler;
import com.morefun.f.CancelCallback;
import com.morefun.f.CardCallback;
import com.morefun.f.ConnectCallback;
import com.morefun.f.DateTimeCallback;
import com.morefun.f.DisconnectCallback;
import com.morefun.f.ElectricityCallback;
import com.morefun.f.InfoCallback;
import com.morefun.f.PinCallback;
import com.morefun.f.WorkKeyCallback;
import com.morefun.h.CardInfo;
import com.morefun.h.PosInfo;

import fake.bluetooth.BluetoothRange;
import fake.reader.Card;
import fake.reader.FakeReader;
import fake.reader.MfReader;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** MFPos's jobs with a fake MoreFun reader, as a caller of the PosApi runs them. */
@RunWith(RobolectricTestRunner.class)
public class MFPosTest {
    static final String MAC = "00:0D:18:3B:02:02";
    static final String PAN = "6222021234567890123";

    private final MfReader reader = new MfReader("MF000D183B0202", "MP46-V2.1");
    private MFPos pos;

    /** Every callback, telling what it heard. */
    static class Heard implements ConnectCallback, DisconnectCallback, InfoCallback, ElectricityCallback,
            DateTimeCallback, WorkKeyCallback, CancelCallback, CardCallback, PinCallback {
        /**
         * volatile, so a result that a callback writes on another thread is seen when the test
         * reads it.
         */
        volatile String what;
        CardInfo card;

        public void onSuccess() { what = "ok"; }
        public void onSuccess(PosInfo info) { what = info.getModel() + " " + info.getSn(); }
        public void onSuccess(int level) { what = "battery " + level; }
        public void onSuccess(String text) { what = text; }
        public void onSuccess(CardInfo info) { what = "card " + info.getCardType(); card = info; }
        public void onError(int code, String message) { what = code + " " + message; }
    }

    @Before
    public void setUp() {
        BluetoothRange.put("MP46-3B02", MAC, reader);
        pos = MFPos.sharedInstance(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        Controler.disconnectPos();
        BluetoothRange.clear();
        MFPos.instance = null;
    }

    private String connect() {
        Heard heard = new Heard();
        pos.connectMPos(MAC, heard);
        return heard.what;
    }

    private Heard cardInfo(int cardMode, String how, int timeout) {
        // Holds a card presented as how, or none when how is null, before asking for card info
        // with the given mode and timeout.
        reader.hold(how == null ? null : new Card(how, PAN, "2812", "220", "123456"));
        Heard heard = new Heard();
        pos.getCardInfo(1, (byte) 0, cardMode, 1, 100, timeout, heard);
        return heard;
    }

    private String pin() {
        Heard heard = new Heard();
        pos.getPinblock(0, 30, 16, 6, 1, PAN, heard);
        return heard.what;
    }

    @Test
    public void statusConnectAndDisconnect() {
        // Status is 1 while no reader is linked and 0 once one is linked.
        assertEquals(1, pos.getMPosStatus());
        Heard heard = new Heard();
        // No reader sits at this address, so connecting fails with error 1001.
        pos.connectMPos("00:0D:18:3B:02:09", heard);
        assertEquals("1001 连接蓝牙错误", heard.what);
        assertEquals("ok", connect());
        assertEquals(0, pos.getMPosStatus());
        pos.disconnectMPos(heard);
        assertEquals(1, pos.getMPosStatus());
    }

    @Test
    public void infoBatteryAndDateTime() {
        Heard heard = new Heard();
        pos.getMPosInfo(heard);
        // Before a connect, the info request fails with error 2001.
        assertEquals("2001 设备信息错误", heard.what);
        connect();
        pos.getMPosInfo(heard);
        assertEquals("M60 MF000D183B0202", heard.what);
        pos.getMPosElectricity(heard);
        assertEquals("battery 100", heard.what);
        pos.getMPosDateTime(heard);
        // The date and time come back as 14 digits starting with 20.
        assertTrue(heard.what, heard.what.matches("20\\d{12}"));
    }

    @Test
    public void loadAWorkKeyLoadsThePinKey() {
        reader.hold(new Card("swipe", PAN, "2812", "201", "123456"));
        connect();
        Heard heard = new Heard();
        pos.loadAWorkKey(0, 16, "0123456789ABCDEF", heard);
        // A length of 16 with a 16-hex-digit key is refused with error 2011.
        assertEquals("2011 工作密钥错误", heard.what);
        String pinKey = "89ABCDEF0123456776543210FEDCBA98";
        // Here 48 matches the 96 hex digits, which make 48 bytes. The PIN block checked below is
        // built from the last 16 bytes, pinKey, and the card's 123456.
        pos.loadAWorkKey(0, 48, "0123456789ABCDEFFEDCBA987654321000112233445566778899AABBCCDDEEFF" + pinKey, heard);
        assertEquals("ok", heard.what);
        assertEquals(FakeReader.hex(FakeReader.pinBlock(FakeReader.bytes(pinKey), "123456", PAN)), pin());
    }

    @Test
    public void cancelOperateEndsTheCardRead() throws Exception {
        connect();
        Heard[] heard = new Heard[1];
        Thread read = new Thread(() -> heard[0] = cardInfo(7, null, 30));
        read.start();
        while (read.isAlive()) {
            // cancelOperate is sent every 50 ms until the read thread ends, so a cancel that lands
            // before the read starts is simply sent again.
            pos.cancelOperate(new Heard());
            read.join(50);
        }
        assertEquals("1 用户取消", heard[0].what);
    }

    @Test
    public void getCardInfoReadsAChipCard() {
        connect();
        Heard heard = cardInfo(7, "insert", 30);
        assertEquals("card 1", heard.what);
        assertEquals(PAN, heard.card.getPan());
        // The chip card also gives PAN sequence number 001.
        assertEquals("001", heard.card.getPanSn());
    }

    @Test
    public void getCardInfoMapsTheCardModesToTheReadersBits() {
        connect();
        // Mode 1 reads a swipe, 2 a chip and 4 a tap, which come back as card types 0, 1 and 2. A
        // card of another kind waits out the timeout of 1 and gives error 2005.
        assertEquals("card 0", cardInfo(1, "swipe", 30).what);
        assertEquals("2005 刷卡错误", cardInfo(1, "insert", 1).what);
        assertEquals("card 1", cardInfo(2, "insert", 30).what);
        assertEquals("2005 刷卡错误", cardInfo(2, "tap", 1).what);
        assertEquals("card 2", cardInfo(4, "tap", 30).what);
        assertEquals("2005 刷卡错误", cardInfo(4, "swipe", 1).what);
    }

    @Test
    public void getCardInfoReportsTheCancelKeyAsTheUsersCancel() {
        connect();
        reader.pressCancel();
        assertEquals("1 用户取消", cardInfo(7, "swipe", 30).what);
    }

    @Test
    public void getPinblockGivesThePinBlockOrTheUsersCancelOrAnError() {
        // Without a link the PIN request fails with 2006. After connecting, and before any work
        // key is loaded, the block is made with a key of 32 hex ones.
        assertEquals("2006 输密错误", pin());
        connect();
        reader.hold(new Card("swipe", PAN, "2812", "201", "123456"));
        assertEquals(FakeReader.hex(FakeReader.pinBlock(FakeReader.bytes("11111111111111111111111111111111"),
                "123456", PAN)), pin());
        reader.pressCancel();
        // The cancel key gives the same user-cancel result as it does on a card read.
        assertEquals("1 用户取消", pin());
    }
}
