/*
 * Drives the plug-in layer's loader, Bluetooth scanner, swiper task and NFC task under
 * Robolectric, with readers registered in BluetoothRange and cards presented through NfcField.
 * Every listener callback is written as one string into the shared calls list. await runs the main
 * looper and polls that list until a matching entry appears, then removes it, so a later await
 * only sees newer calls. Tests that need device data call load first, because SwiperTask and
 * NfcTask are built from the DLBean entries the loader returns. tearDown disconnects any task and
 * clears both registries.
 */
package com.rennemex.jfpalpay_v2_dl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;

import com.jfpaldl.contract.DLContract;
import com.rennemex.jfpalpay_v2_dl.bean.DLBean;
import com.rennemex.jfpalpay_v2_dl.bltask.BluetoothScanner;
import com.rennemex.jfpalpay_v2_dl.loader.AssetFileUtils;
import com.rennemex.jfpalpay_v2_dl.loadrestask.ResourceLoader;
import com.rennemex.jfpalpay_v2_dl.nfctask.NfcTask;
import com.rennemex.jfpalpay_v2_dl.swipertask.CSwiperListener;
import com.rennemex.jfpalpay_v2_dl.swipertask.SwiperResultCodes;
import com.rennemex.jfpalpay_v2_dl.swipertask.SwiperTask;

import fake.bluetooth.BluetoothRange;
import fake.nfc.NfcField;
import fake.reader.Card;
import fake.reader.DcReader;
import fake.reader.FakeReader;
import fake.reader.PluginReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The plug-in layer's jobs, joined as the payment SDK joins them: load, scan, swipe, NFC. */
@RunWith(RobolectricTestRunner.class)
public class PluginLayerTest {
    /**
     * These are the values the reader built with SN is expected to report. KSN is asserted with a
     * five-digit counter appended: 00000 after connecting and 00001 after one swipe.
     */
    static final String MAC = "00:0D:18:60:01:01";
    static final String SN = "PR000D18600101000000";
    static final String KSN = "PR000D186001010";
    static final String PAN = "6222021234567890123";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * A copy-on-write list is used because callbacks may add entries from other threads while
     * await iterates on the test thread. Iteration works on a snapshot, so removing an entry
     * inside await's loop does not throw.
     */
    private final List<String> calls = new CopyOnWriteArrayList<>();
    private final ResourceLoader loader = new ResourceLoader();
    private SwiperTask task;

    /**
     * Records each swiper callback as one line. onUpdate keeps the result's SDK code when there is
     * one, such as "onSwipeCardTimeout SDK10", and the plain message otherwise, such as the KSN
     * after onGetKsnCompleted.
     */
    private final CSwiperListener listener = new CSwiperListener() {
        @Override
        public void onSwipCardSuccess(String cardInfo, String pin, String ksn) {
            calls.add("success " + cardInfo + " " + pin + " " + ksn);
        }

        @Override
        public void onUpdate(String type, String message, SwiperResultCodes result) {
            calls.add(type + " " + (result == null ? message : result.getSdkType()));
        }
    };

    /** The app's SDK init unpacks the same package on a thread of its own: a test begins once it has. */
    @Before
    public void awaitTheAppsLoad() throws InterruptedException {
        // Polls every 10 ms, for at most 1000 rounds (about 10 s), until the jar exists and the
        // temporary unzip directory is gone. Running out of rounds is not an error; the test then
        // simply starts.
        File unpacked = new File(app.getDir("opp", 0), "m60plugin.jar");
        // getDir adds the app_ prefix, so the jar's parent is app_opp. Its parent in turn is the
        // app's data directory, where app_op_tempzip is created during unpacking.
        File unpacking = new File(unpacked.getParentFile().getParentFile(), "app_op_tempzip");
        for (int i = 0; i < 1000 && !(unpacked.exists() && !unpacking.exists()); i++) {
            Thread.sleep(10);
        }
    }

    @After
    public void tearDown() {
        // task is only set by tests that called connect.
        if (task != null) {
            task.clear();
            task.disconnectSwipe();
        }
        // Readers and cards are registered through static calls and would otherwise still answer
        // scans, connects and taps in the next test.
        BluetoothRange.clear();
        NfcField.clear();
    }

    /**
     * Each round first runs everything queued on the main looper, then looks for the first entry
     * that starts with the prefix, removes it and returns the remainder. For example, "loaded
     * true" with the prefix "loaded " returns "true". After 1000 rounds of 10 ms it fails and
     * lists what was heard.
     */
    private String await(String call) throws InterruptedException {
        for (int i = 0; i < 1000; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            for (String c : calls) {
                if (c.startsWith(call)) {
                    calls.remove(c);
                    return c.substring(call.length());
                }
            }
            Thread.sleep(10);
        }
        throw new AssertionError("no " + call + " in " + calls);
    }

    private List<DLBean> load() throws InterruptedException {
        // success and msg are appended with no separator, so the assertion on "true" also requires
        // msg to be empty; a null msg would give "truenull".
        loader.loadResFile(app, (success, msg) -> calls.add("loaded " + success + msg));
        assertEquals("true", await("loaded "));
        return loader.getDevices();
    }

    /** The scan begins on its own thread; its timeout is posted once it has. */
    private static void awaitScanning() throws InterruptedException {
        // The timeout is posted from the scan's own thread. This loop waits until the latest task
        // scheduled on the main looper lies at least 29 s ahead, taken as the 30 s timeout being
        // in place. It gives up after 20 s of wall time.
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long end = System.currentTimeMillis() + 20000;
        while (main.getLastScheduledTaskTime().toMillis() < SystemClock.uptimeMillis() + 29000) {
            assertTrue("the scan never began", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }

    private void connect(PluginReader reader) throws InterruptedException {
        // The connect string is name&MAC&type&terminal. The reader is registered under the same
        // name and MAC before connect, so the task can find it. An answered KSN with counter 00000
        // marks the connection as done.
        BluetoothRange.put("M60-600101", MAC, reader);
        task = new SwiperTask(app, load());
        task.connect(app, "M60-600101&" + MAC + "&M60&T6000101X", listener);
        assertEquals(KSN + "00000", await("onGetKsnCompleted "));
    }

    @Test
    public void loadUnpacksThePackageOnceForItsVersion() throws Exception {
        List<DLBean> devices = load();
        // Only one swiper type, M60, is listed. The NFC plug-in is kept as a separate entry that
        // getNfcDevice returns.
        assertEquals(1, devices.size());
        assertEquals("M60", devices.get(0).getDeviceTypeName());
        assertEquals("m60plugin.jar", devices.get(0).getFileName());
        assertEquals("fake.plugin.ReaderPlugin", devices.get(0).getClassName());
        assertEquals("fake.plugin.NfcPlugin", loader.getNfcDevice().getClassName());

        // The package is unpacked only once per version. After the jar is deleted, a second load
        // does not bring it back.
        File jar = new File(app.getDir("opp", 0), "m60plugin.jar");
        assertTrue(jar.delete());
        load();
        assertFalse(jar.exists());

        File dir = app.getDir("copy", 0);
        // Copying an asset that does not exist returns false and leaves no partial file behind.
        assertFalse(AssetFileUtils.copyAssetToFile(app, "testzip/none.zip", dir.getPath(), "none.zip"));
        assertFalse(new File(dir, "none.zip").exists());
    }

    @Test
    public void scanReportsTheReadersOfTheListedTypesAndSerialsUntilStopped() throws Exception {
        // Three readers are in range: two named M60 and one MPOS reader. The type filter and the
        // serial list together admit only the first. The reported string appends the terminal code
        // that the list pairs with that serial.
        BluetoothRange.put("M60-600101", MAC, new PluginReader(SN, false));
        BluetoothRange.put("M60-600202", "00:0D:18:60:02:02", new PluginReader("PR000D18600202000000", false));
        BluetoothRange.put("MPOS-3A01", "00:0D:18:3A:01:01", new DcReader("DC000D183A0101"));
        load();
        BluetoothScanner scanner = new BluetoothScanner(app, new String[]{"M60"},
                Arrays.asList("SN18600101&T6000101X"), (device, ended) -> calls.add("scan " + device + " " + ended));
        scanner.startScan();
        awaitScanning();
        // Idling delivers the found device that was posted to the main looper. ended is false
        // while the scan is still running.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.singletonList("scan M60-600101&" + MAC + "&M60&T6000101X false"), calls);

        calls.clear();
        // Stopping reports exactly once, with a null device and ended set to true.
        scanner.stopScan();
        assertEquals(Collections.singletonList("scan null true"), calls);
        // Stopping a scanner that was never started, and that has no list and no callback, must
        // not throw.
        new BluetoothScanner(app, new String[]{"M60"}, null, null).stopScan();
    }

    @Test
    public void aScanEndsWhenItsTimeIsUp() throws Exception {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        load();
        new BluetoothScanner(app, new String[]{"M60"}, null, (device, ended) -> calls.add("scan " + device + " " + ended))
                .startScan();
        awaitScanning();
        // Moving main-looper time forward by 30 s runs the posted timeout. The scan then ends with
        // the same null/true report that stopScan gives.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(Collections.singletonList("scan null true"), calls);
    }

    @Test
    public void aSwipeThroughThePluginGivesTheCardsDataPinAndKsn() throws Exception {
        // With true, the reader takes the PIN itself, and the task reports this through
        // isHasKeyBoard; the next test shows the opposite for false.
        PluginReader reader = new PluginReader(SN, true);
        Card card = new Card("insert", PAN, "2812", "201", "123456");
        reader.hold(card);
        connect(reader);
        assertTrue(task.isHasKeyBoard());

        task.swipeCard("user", "", "biz".getBytes());
        // The success line is the card JSON, the PIN and the KSN, separated by spaces. This split
        // only works because the JSON contains no spaces.
        String[] success = await("success ").split(" ");
        JSONObject json = new JSONObject(success[0]);
        assertEquals(SN, json.getString("terminalCode"));
        // snCode is the terminal serial without its first four characters.
        assertEquals(SN.substring(4), json.getString("snCode"));
        assertEquals("M6", json.getString("devType"));
        assertEquals("02", json.getString("handBrushWay"));
        // trkData is encrypted under the reader's KEY. Once decrypted it is track 2 with = written
        // as D and padded with FF.
        byte[] track = FakeReader.des3(false, PluginReader.KEY, FakeReader.bytes(json.getString("trkData")));
        assertEquals(card.track2().replace('=', 'D') + "FF", FakeReader.hex(track));
        String rnd = json.getString("rndNum");
        assertEquals(rnd, json.getString("icRand"));
        // The random number comes back as both rndNum and icRand. It also appears inside icData as
        // EMV tag 9F37 with length 04, which ties the chip data to this swipe.
        assertTrue(json.getString("icData").startsWith("5F3401019F360200019F3704" + rnd + "9F2608"));
        // The PIN field is 16 characters, and the KSN counter has moved from 00000 to 00001 after
        // this first transaction.
        assertEquals(16, success[1].length());
        assertEquals(KSN + "00001", success[2]);
    }

    @Test
    public void noCardInTimeTheCancelKeyAndAnAbsentReaderGiveTheirCodes() throws Exception {
        PluginReader reader = new PluginReader(SN, false);
        connect(reader);
        assertFalse(task.isHasKeyBoard());
        // No card is held. Advancing the main looper by 47 s passes the card wait, which ends with
        // SDK10.
        task.swipeCard("user", "", null);
        await("onWaitingForCardSwipe ");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(47));
        assertEquals("SDK10", await("onSwipeCardTimeout "));

        // The reader's cancel key ends the trade with SDK08.
        reader.pressCancel();
        assertEquals("SDK08", await("onTradeCancel "));

        // A MAC with no registered reader gives SDK09. The type X9 is not among the loaded devices
        // and gives SDK11.
        task.connect(app, "M60-600202&00:0D:18:60:02:02&M60&T6000202X", listener);
        assertEquals("SDK09", await("onConnectTimeout "));
        task.connect(app, "X9-600909&00:0D:18:60:09:09&X9&T6000909X", listener);
        assertEquals("SDK11", await("onError "));
    }

    @Test
    public void nfcOpensAsThePhoneAllowsAndReadsTheTappedCard() throws Exception {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // NFC hardware is present but switched off.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        shadowOf(adapter).setEnabled(false);
        load();
        NfcTask nfc = new NfcTask(app, loader.getNfcDevice());
        // the plug-in loads on a thread of its own (at the SDK's init, well before the NFC screen)
        int opened = -1;
        // openNFC is retried for as long as it answers -1, up to 50 times.
        for (int i = 0; i < 50 && opened == -1; i++) {
            opened = nfc.openNFC(activity);
        }
        // With NFC off, the first open returns 0 and sends the user to the NFC settings screen. A
        // second open while NFC is still off returns 1, and once NFC is on, 0.
        assertEquals(0, opened);
        assertEquals(Settings.ACTION_NFC_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(1, nfc.openNFC(activity));
        shadowOf(adapter).setEnabled(true);
        assertEquals(0, nfc.openNFC(activity));

        Card card = new Card("tap", PAN, "2812", "201", "123456");
        // The amount 1500 appears in icData as tag 9F02, six bytes 000000001500, followed by tag
        // 9F37 carrying icRand.
        nfc.nfcReadCard(NfcField.tap(card), "", "1500", "T1", new DLContract.NFCTaskImpl.NfcListener() {
            @Override
            public void UI(String content) {
            }

            @Override
            public void completed(Object... encryStr) {
                calls.add("read " + encryStr[0]);
            }
        });
        // completed hands over a status and the JSON joined by &. The limit of 2 keeps any &
        // inside the JSON in the second part.
        String[] read = await("read ").split("&", 2);
        assertEquals("0", read[0]);
        JSONObject json = new JSONObject(read[1]);
        assertEquals(card.track2().replace('=', 'D'), json.getString("trkData"));
        assertTrue(json.getString("icData").endsWith("9F0206000000001500" + "9F3704" + json.getString("icRand")));

        // Without NFC hardware, openNFC returns -1.
        ShadowNfcAdapter.setNfcHardwareExists(false);
        assertEquals(-1, nfc.openNFC(activity));
    }
}
