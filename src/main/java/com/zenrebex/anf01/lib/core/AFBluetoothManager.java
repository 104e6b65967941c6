package com.zenrebex.anf01.lib.core;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;

import app.emv.core.ResponseChecker;
import app.emv.core.TlvEncoder;
import app.emv.core.TlvParser;

import com.zenrebex.anf01.lib.bluetooth.ConnectDevice;
import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;
import com.zenrebex.anf01.lib.inter.BlueStateListener;
import com.zenrebex.anf01.lib.util.AFCharUtils;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The Anfu reader's manager. It scans for readers (LE scan, names starting with a filter's
 * prefix), keeps the link through ConnectDevice and reports both to its BlueStateListener. Each
 * command sends a request and reads the reply into a map: "0000" holds the status (0000 done,
 * 0001 failed, 0002 timeout, 0003 card error, 0005 use the chip, 0006 the reader's cancel key,
 * 0007 cancelled), the other keys are the reply's TLV tags.
 * <p>
 * A request is laid out as a reply is: "AF", the length (two bytes, binary, from the type to the
 * body's end), the type '/', the command's two bytes, the sequence, a body of TLVs, ETX (03) and
 * the XOR of the bytes from the length on; a reply has a two-character status after the sequence.
 * The commands, those of the DC reader for the same jobs:
 * <pre>
 * D1 21 wait for a card: 01 mode, 02 amount, 04 timeout, 9C trade type; 01 its kind, 02 init flag
 * D1 22 a magnetic card: 05 number, 06 expiry, 08/09 track 2/3 length, 0A/0B tracks 2/3
 * 1C 05 a chip card, 1C 08 a contactless one: 9C, 9F02 amount, 9A date, 9F21 time; 57, 5A, 5F24,
 *       5F34, 55, DF75 (09 online with PIN, 03 no PIN, 02 declined, 05 service not allowed)
 * 1C 06 the online result: 01 the host's result, then the issuer's TLVs; DF75, 77 the card's return
 * 1A 21 PIN the app took: 01 block, 02 card kind; 1E 21 PIN on the keypad: 01 card kind,
 *       02 timeout, 03 amount, 9C; 1E 22 amount on the keypad: 02 timeout; each 01
 * 1E 03 main key (02); 1E 04 session keys, PIN, MAC, track (01); 1E 05 MAC of 01
 * F1 01 device info: 01 serial number, 02 init flag, 06 KSN; 80 21 field 59; 1D 08 cancel
 * </pre>
 */
public class AFBluetoothManager {
    private static final String TAG = "AFBluetoothManager";
    /** Seconds a reply may take beyond the reader's own timeout. */
    private static final int WAIT = 5;
    private static AFBluetoothManager instance;

    private final Context context;
    private final ConnectDevice link = new ConnectDevice();
    private final List<AFBleDevice> devices = new CopyOnWriteArrayList<>();
    private volatile BlueStateListener listener;
    private List<String> filter;
    private volatile boolean scanning;
    private char sequence;

    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            found(device.getName(), device.getAddress(), scanRecord);
        }
    };

    private AFBluetoothManager(Context context) {
        this.context = context;
    }

    /** The one manager, reporting to the listener of its latest controller. */
    public static synchronized AFBluetoothManager getInstance(Context context, BlueStateListener listener) {
        if (instance == null) {
            instance = new AFBluetoothManager(context);
        }
        instance.listener = listener;
        return instance;
    }

    public void release() {
        endScan();
        link.disconnect();
        synchronized (AFBluetoothManager.class) {
            instance = null;
        }
    }

    /* ---------------------------------- scanning ---------------------------------- */

    /** Names to look for, by prefix; null takes every reader. */
    public void setScanFilter(List<String> filter) {
        this.filter = filter;
    }

    public List<AFBleDevice> getDevices() {
        return devices;
    }

    public void startScan() {
        endScan();
        devices.clear();
        scanning = true;
        BluetoothAdapter.getDefaultAdapter().startLeScan(scanCallback);
    }

    public void stopScan() {
        if (endScan()) {
            listener.scanDeviceState(0, null);
        }
    }

    private boolean endScan() {
        if (!scanning) {
            return false;
        }
        scanning = false;
        BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
        return true;
    }

    private void found(String name, String address, byte[] scanRecord) {
        if (!scanning || name == null) {
            return;
        }
        for (AFBleDevice device : devices) {
            if (device.getAddress().equals(address)) {
                return;
            }
        }
        boolean wanted = filter == null;
        for (int i = 0; !wanted && i < filter.size(); i++) {
            wanted = name.startsWith(filter.get(i));
        }
        if (wanted) {
            AFBleDevice device = new AFBleDevice(name, address, scanRecord);
            devices.add(device);
            listener.scanDeviceState(1, device);
        }
    }

    /* ----------------------------------- link ------------------------------------ */

    /** Connects on a thread of its own (the scan stops first); the listener hears 1 or 0. */
    public void connect(final String mac, final long timeoutMs) {
        stopScan();
        new Thread(new Runnable() {
            @Override
            public void run() {
                link.connect(mac, context, timeoutMs);
                AFBleDevice device = link.getBleDevice();
                AFCharUtils.showLogD(TAG, "connect " + mac + ": " + (device != null));
                listener.conDeviceState(device != null ? 1 : 0, device != null ? device : new AFBleDevice(null, mac, null));
            }
        }).start();
    }

    public void disconnect() {
        AFBleDevice device = link.getBleDevice();
        link.disconnect();
        if (device != null) {
            listener.conDeviceState(2, device);
        }
    }

    public boolean isConnected() {
        return link.isConnected();
    }

    /* --------------------------------- commands ---------------------------------- */

    public Map<String, String> openDevice(int mode, String amount, int timeoutSeconds, int transType) {
        return command('\u00d1', '!', tlv("01", mode) + tlv("02", AFCharUtils.dealMoneyStr(amount))
                + tlv("04", timeoutSeconds) + tradeType(transType), timeoutSeconds + WAIT, 1);
    }

    public Map<String, String> readTrackInfo() {
        return command('\u00d1', '"', "", WAIT, 2);
    }

    public Map<String, String> startPbocTrans(int transType, String amount, String date, String time) {
        return command('\u001c', '\u0005', trade(transType, amount, date, time), WAIT, 2);
    }

    public Map<String, String> startRfTrans(int transType, String amount, String date, String time) {
        return command('\u001c', '\b', trade(transType, amount, date, time), WAIT, 2);
    }

    /** The host's result and the issuer's TLVs (hex) to the card; "cardReturn" is what it gave back. */
    public Map<String, String> sendOnlineResult(int result, String onlineData) {
        Map<String, String> map = command('\u001c', '\u0006', tlv("01", result) + onlineData, WAIT, 2);
        String cardReturn = map.get("77");
        if (cardReturn != null) {
            map.put("cardReturn", cardReturn);
        }
        return map;
    }

    /** A PIN block the app made (3DES under KeyConfig.pinKey), turned by the reader into its own. */
    public Map<String, String> getPinBlock(byte[] pinBlock, int cardType) {
        return command('\u001a', '!', tlv("01", AFCharUtils.showResult16Str(pinBlock)) + tlv("02", cardType), WAIT, 2);
    }

    /** The holder types the PIN on the reader's keypad, which shows the amount. */
    public Map<String, String> inputPinBlock(int timeoutSeconds, int cardType, int transType, String amount) {
        return command('\u001e', '!', tlv("01", cardType) + tlv("02", timeoutSeconds)
                + tlv("03", AFCharUtils.dealMoneyStr(amount)) + tradeType(transType), timeoutSeconds + WAIT, 2);
    }

    /** The holder types an amount on the reader's keypad. */
    public Map<String, String> getMoney(int timeoutSeconds) {
        return command('\u001e', '"', tlv("02", timeoutSeconds), timeoutSeconds + WAIT, 1);
    }

    public Map<String, String> getMac(byte[] data, boolean log) {
        String hex = AFCharUtils.showResult16Str(data);
        if (log) {
            AFCharUtils.showLogD(TAG, "macData::" + hex);
        }
        return command('\u001e', '\u0005', tlv("01", hex), WAIT, 2);
    }

    public boolean importMainKey(byte[] key) {
        return done(command('\u001e', '\u0003', tlv("02", AFCharUtils.showResult16Str(key)), WAIT, 2));
    }

    /** The PIN, MAC and track keys, one after another, each under the main key. */
    public boolean importSessionKey(byte[] keys) {
        return done(command('\u001e', '\u0004', tlv("01", AFCharUtils.showResult16Str(keys)), WAIT, 2));
    }

    public Map<String, String> getDeviceInfo() {
        return command('\u00f1', '\u0001', "", WAIT, 1);
    }

    public Map<String, String> getField59() {
        return command('\u0080', '!', "", WAIT, 2);
    }

    /** Cancels the trade and waits for the reader's word. */
    public void cancelTrade() {
        if (link.isConnected()) {
            link.sendAndReceive(frame('\u001d', '\b', ""), WAIT);
        }
    }

    /** Cancels the trade another thread waits on; the reader's word ends that wait ("0007"). */
    public void cancelTradeOnlySend() {
        link.sendOnly(frame('\u001d', '\b', ""), WAIT);
    }

    private static boolean done(Map<String, String> map) {
        return "0000".equals(map.get("0000"));
    }

    private static String trade(int transType, String amount, String date, String time) {
        return tradeType(transType) + tlv("9F02", AFCharUtils.dealMoneyStr(amount)) + tlv("9A", date)
                + tlv("9F21", time);
    }

    private static String tradeType(int transType) {
        return tlv("9C", String.format("%02d", transType));
    }

    private static String tlv(String tag, int value) {
        return TlvEncoder.encodeTlv(tag, String.format("%02X", value & 0xFF));
    }

    private static String tlv(String tag, String hex) {
        return TlvEncoder.encodeTlv(tag, hex);
    }

    /** Sends a request and reads its reply at the level given (1 characters, 2 hex); never null. */
    private Map<String, String> command(char cmd1, char cmd2, String body, int waitSeconds, int level) {
        Map<String, String> map = new HashMap<String, String>();
        if (!link.isConnected()) {
            listener.deviceNoConnect();
            map.put("0000", "0001");
            return map;
        }
        byte[] payload = payload(link.sendAndReceive(frame(cmd1, cmd2, body), waitSeconds));
        if (ResponseChecker.checkResponseStatus(map, payload, cmd1, cmd2)) {
            return map;
        }
        Map<String, String> fields = payload.length < 6 ? null
                : TlvParser.parseTlvList(AFCharUtils.praseTLVStr(Arrays.copyOfRange(payload, 6, payload.length)), level);
        if (fields == null) {
            map.put("0000", "0001");
            return map;
        }
        fields.put("0000", "0000");
        return fields;
    }

    private byte[] frame(char cmd1, char cmd2, String body) {
        byte[] data = AFCharUtils.hexString2ByteArray(body);
        if (data == null) {
            return null; // a body that is no hex: nothing is sent, and the command fails
        }
        sequence = (char) ((sequence + 1) & 0xFF);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write('A');
        out.write('F');
        out.write((4 + data.length) >> 8);
        out.write(4 + data.length);
        out.write('/');
        out.write(cmd1);
        out.write(cmd2);
        out.write(sequence);
        out.write(data, 0, data.length);
        out.write(3);
        out.write(xor(out.toByteArray(), 2, 8 + data.length));
        return out.toByteArray();
    }

    /** A reply's type, command, sequence, status and TLVs; null if it is no whole frame. */
    private static byte[] payload(byte[] reply) {
        if (reply == null || reply.length < 6) {
            return reply; // no reply, or the "07" of one that did not come in time
        }
        int len = ((reply[2] & 0xFF) << 8) | (reply[3] & 0xFF);
        if (reply.length < len + 6 || reply[len + 4] != 3 || xor(reply, 2, len + 4) != reply[len + 5]) {
            return null;
        }
        return Arrays.copyOfRange(reply, 4, len + 4);
    }

    private static byte xor(byte[] bytes, int from, int to) {
        byte xor = 0;
        for (int i = from; i < to; i++) {
            xor ^= bytes[i];
        }
        return xor;
    }
}
