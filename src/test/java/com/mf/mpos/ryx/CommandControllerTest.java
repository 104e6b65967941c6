/*
 * Drives CommandController, the listener-based API, against a fake reader linked through Controler
 * over a fake Bluetooth range. Each test calls present to connect a reader of a chosen version,
 * holding a card or none. It then runs a job, such as a sale through statEmvSwiper, and checks
 * both the returned CommandReturn and the ordered callbacks recorded in heard. tearDown
 * disconnects and empties the range, so every test starts unlinked.
 */
package com.mf.mpos.ryx;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.mf.mpos.pub.CommEnum;
import com.mf.mpos.pub.Controler;

import fake.bluetooth.BluetoothRange;
import fake.reader.Card;
import fake.reader.FakeReader;
import fake.reader.MfReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** CommandController's jobs with a fake MoreFun reader, as a caller of the library runs them. */
@RunWith(RobolectricTestRunner.class)
public class CommandControllerTest {
    static final String MAC = "00:0D:18:3B:02:02";
    static final String SERIAL = "MF000D183B0202";
    static final String PAN = "6222021234567890123";

    /**
     * A copy-on-write list, because callbacks can arrive on a sale thread while the test thread
     * reads the list in its asserts.
     */
    private final List<String> heard = new CopyOnWriteArrayList<>();
    private CommandReturn read;
    private MfReader reader;

    private final CommunicationListener listener = new CommunicationListener() {
        public void OnDevicePresent() { heard.add("present"); }
        public void onDeviceUnPresent() { heard.add("not present"); }
        public void OnGetKsn(String ksn) { heard.add("ksn " + ksn); }
        public void OnWaitingcard() { heard.add("waiting"); }
        public void OnIcinsert() { heard.add("chip"); }
        public void onCancleStatEmvSwiper() { heard.add("cancelled"); }
        public void OnTimeout() { heard.add("timeout"); }
        public void onError(int code, String message) { heard.add("error " + code + " " + message); }
        public void OnReadCard(CommandReturn cr) { heard.add("read"); read = cr; }
        public void OnGetCardNoExpiryDate(String pan, String expiry) { heard.add(pan + " " + expiry); }
    };
    private final CommandController controller = new CommandController(RuntimeEnvironment.getApplication(), listener);

    @After
    public void tearDown() {
        Controler.disconnectPos();
        BluetoothRange.clear();
    }

    /** A reader of that version in range, linked and present, holding a card presented so. */
    private void present(String version, String how) {
        reader = new MfReader(SERIAL, version);
        BluetoothRange.put("MP46-3B02", MAC, reader);
        reader.hold(how == null ? null : new Card(how, PAN, "2812", "220", "123456"));
        Controler.connectPos(MAC);
        // isDevicePresent fires OnDevicePresent here, which is why "present" opens most of the
        // expected callback lists.
        assertTrue(controller.isDevicePresent());
    }

    private CommandReturn sale(int timeoutMs) {
        // Every sale uses the amount "100" and the same fixed arguments; only the timeout in ms
        // varies.
        return controller.statEmvSwiper(0, 0, 0, 0, 0, new byte[] {1, 2, 3, 4}, "100", new byte[0], timeoutMs,
                new Transactioninfo());
    }

    @Test
    public void presenceAndRelease() {
        // Asked before any link, isDevicePresent reports false and fires onDeviceUnPresent, which
        // gives the first entry of the list below.
        assertFalse(controller.isDevicePresent());
        present("MP46-V2.1", null);
        assertEquals(Arrays.asList("not present", "present"), heard);
        controller.ReleaseDevice();
        assertFalse(Controler.posConnected());
    }

    @Test
    public void getKsnIsTheSerialAndPsamNumbers() {
        present("MP46-V2.1", null);
        // The KSN is the serial followed by the reader's PSAM number; entry 1 is checked because
        // entry 0 is the "present" from present().
        assertEquals(SERIAL + reader.psam, controller.Get_Ksn());
        assertEquals("ksn " + SERIAL + reader.psam, heard.get(1));
    }

    @Test
    public void getMacGivesTheMacAndRandomAsHexText() {
        present("MP46-V2.1", null);
        byte[] data = "0200 6222021234567890123".getBytes();
        CommandReturn cr = controller.Get_MAC(0, 0, new byte[8], data);
        // Return_PSAMMAC holds text: the hex of the reader's MAC over data, followed by the hex of
        // the PSAM random that was returned.
        assertEquals(FakeReader.hex(reader.mac(data)) + FakeReader.hex(cr.Return_PSAMRandom),
                new String(cr.Return_PSAMMAC));
    }

    @Test
    public void aSaleReadsTheChipThenThePin() {
        present("MP46-V2.1", "insert");
        CommandReturn cr = sale(30000);
        // An inserted card gives waiting, then chip insertion, then the read; CardType 1 marks the
        // chip card.
        assertEquals(Arrays.asList("present", "waiting", "chip", "read"), heard);
        assertEquals(1, cr.CardType);
        assertEquals(PAN, new String(cr.Return_CardNo));
        assertEquals("2812", new String(cr.cardexpiryDate));
        assertEquals(SERIAL + reader.psam, cr.Return_Ksn);
        assertEquals(reader.psam, new String(cr.Return_PSAMNo));
        String emv = FakeReader.hex(cr.EmvDataInfo);
        // The EMV data begins with tag 9F26 of length 8 and holds 9F02 with the amount "100" as
        // six BCD bytes. It ends with 9F41 of length 4, set to 1.
        assertTrue(emv, emv.startsWith("9F2608") && emv.contains("9F0206000000000100")
                && emv.endsWith("9F410400000001"));
        // The 12-byte PIN field is the reader's 8-byte PIN block for this PAN, followed by the
        // first 4 bytes of the PSAM random.
        assertEquals(12, cr.Return_PSAMPIN.length);
        assertEquals(FakeReader.hex(reader.pinBlock(PAN)), FakeReader.hex(Arrays.copyOf(cr.Return_PSAMPIN, 8)));
        assertEquals(FakeReader.hex(Arrays.copyOf(cr.Return_PSAMRandom, 4)),
                FakeReader.hex(Arrays.copyOfRange(cr.Return_PSAMPIN, 8, 12)));
    }

    @Test
    public void theIssuersResponseApprovesOnlyOnZeroZero() {
        present("MP46-V2.1", "insert");
        // A new sale comes before each secondIssuance call. Response code "05", with its 8A tag,
        // gives REJECT, and "00" gives ACCEPT.
        sale(30000);
        assertEquals(CommEnum.STARTEMVRESULT.REJECT.toByte(), controller.secondIssuance("05", "8A023035").bReturn);
        sale(30000);
        assertEquals(CommEnum.STARTEMVRESULT.ACCEPT.toByte(), controller.secondIssuance("00", "8A023030").bReturn);
    }

    @Test
    public void getCardNoGivesTheNumberAndExpiry() {
        present("MP46-V2.1", "swipe");
        assertEquals(0, controller.GetCardNo().CardType);
        assertEquals(PAN + " 2812", heard.get(1));
    }

    @Test
    public void getCardNoEndsOnTheCancelKeyOrTheTimeoutWithNoCardNumber() {
        present("MP46-V2.1", null);
        reader.pressCancel();
        // A pressed cancel key ends GetCardNo with CardType -1 and onCancleStatEmvSwiper; the
        // second call, with no card and no key, ends in OnTimeout.
        assertEquals(-1, controller.GetCardNo().CardType);
        controller.GetCardNo();
        assertEquals(Arrays.asList("present", "cancelled", "timeout"), heard);
    }

    @Test
    public void identifyInfoUsesTheLastCardNumber() {
        present("MP46-V2.1", "swipe");
        sale(30000);
        Map<String, String> info = controller.getDeviceIdentifyInfo();
        assertEquals(SERIAL + reader.psam, info.get("ksn"));
        // The factor is the last six digits of the PAN from the sale, and the cipher is eight
        // upper-case hex digits.
        assertEquals("890123", info.get("factor"));
        assertTrue(info.get("cipher"), info.get("cipher").matches("[0-9A-F]{8}"));
    }

    @Test
    public void ksnInfoDescribesTheReader() {
        assertTrue(controller.getDeviceKSNInfo().isEmpty());
        present("MP46-V2.1", null);
        Map<String, String> info = controller.getDeviceKSNInfo();
        // Here deviceType "MP46" matches the version's prefix, and softversion is the full version
        // text.
        assertEquals("MP46", info.get("deviceType"));
        assertEquals("Morefun", info.get("company"));
        assertEquals("MP46-V2.1", info.get("softversion"));
    }

    @Test
    public void anM60fReaderReadsAContactlessCardThroughEmv() {
        present("M60F-V1.0", "tap");
        CommandReturn cr = sale(30000);
        // An M60F reader reports no chip insertion for a tapped card. It gives CardType 3 and a
        // six-digit expiry: the held 2812 with 31 after it.
        assertEquals(Arrays.asList("present", "waiting", "read"), heard);
        assertEquals(3, cr.CardType);
        assertEquals(PAN, new String(cr.Return_CardNo));
        assertEquals("281231", new String(cr.cardexpiryDate));
        assertTrue(FakeReader.hex(cr.EmvDataInfo).contains("9F0206000000000100"));
    }

    @Test
    public void anM60fReaderTimesOutAfterTheCallersMilliseconds() throws Exception {
        present("M60F-V1.0", null);
        Thread sale = new Thread(() -> sale(1000));
        sale.start();
        // The sale asked for 1000 ms, so 5 seconds leaves ample margin. If the thread still runs,
        // CancelComm is sent every 50 ms until it ends, and the callback list then differs from
        // the expected one.
        sale.join(5000);
        while (sale.isAlive()) {
            Controler.CancelComm();
            sale.join(50);
        }
        assertEquals(Arrays.asList("present", "waiting", "timeout"), heard);
    }

    @Test
    public void aSaleEndsOnTheCancelKeyTheTimeoutOrTheHostsCancel() throws Exception {
        present("MP46-V2.1", null);
        // Four sales run in turn. The cancel key gives cancelled, a 1000 ms wait with no card
        // gives timeout, the host's CancelComm gives error -3, and a sale after disconnectPos
        // gives error -2 with no waiting.
        reader.pressCancel();
        sale(30000);
        sale(1000);
        Thread sale = new Thread(() -> sale(30000));
        sale.start();
        while (sale.isAlive()) {
            Controler.CancelComm();
            sale.join(50);
        }
        Controler.disconnectPos();
        sale(30000);
        assertEquals(Arrays.asList("present", "waiting", "cancelled", "waiting", "timeout", "waiting",
                "error -3 已取消", "error -2 连接断开"), heard);
        assertNull(read);
    }

    @Test
    public void theCancelKeyAtThePinPadCancelsTheSale() {
        present("MP46-V2.1", "insert");
        controller.setCommunicationListener(new CommunicationListener() {
            public void OnDevicePresent() {}
            public void onDeviceUnPresent() {}
            public void OnGetKsn(String ksn) {}
            public void OnWaitingcard() {}
            // Pressing cancel from the chip-inserted callback puts the key press after the card is
            // read in and before the sale completes, so the sale ends in cancelled with no read.
            public void OnIcinsert() { reader.pressCancel(); }
            public void onCancleStatEmvSwiper() { heard.add("cancelled"); }
            public void OnTimeout() {}
            public void onError(int code, String message) {}
            public void OnReadCard(CommandReturn cr) { heard.add("read"); }
            public void OnGetCardNoExpiryDate(String pan, String expiry) {}
        });
        sale(30000);
        // The swapped listener records only cancel and read, so the list holds the "present" from
        // present() and then "cancelled".
        assertEquals(Arrays.asList("present", "cancelled"), heard);
    }
}
