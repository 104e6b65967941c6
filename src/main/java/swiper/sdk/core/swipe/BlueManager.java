/*
 * Each call to create builds a separate manager, and this class keeps no instance of its own. A
 * scan clears the found list and posts a timeout on the main looper, and every stop goes through
 * endScan. The connect thread picks a driver, records connectedDevice and gives the driver
 * linkClosed, which clears it and reports state 2. Each command passes the frame the sender builds
 * straight to the matching receiver method.
 */
package swiper.sdk.core.swipe;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.emv.core.Config;
import app.emv.core.TlvEncoder;
import app.emv.core.ble.BleDriver;
import app.emv.core.bt.BtDriver;
import swiper.sdk.core.callback.DeviceStateListener;
import swipe.SwipeResultManager;
import swipe.SwipeSendManager;

import com.zaldalia.lib.inter.constant.ErrorCode;
import com.zaldalia.lib.model.DcBlueDevice;
import com.zaldalia.lib.util.DCCharUtils;
import com.zaldalia.lib.util.DCLogUtils;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The DC reader's manager. It scans for readers (LE scan, names starting with a filter's prefix),
 * keeps the link through BtDriver (BleDriver while BLE is in use) and reports both to its
 * DeviceStateListener; each command is a send through SwipeSendManager and a check and parse
 * through SwipeResultManager.
 */
public class BlueManager {
    private final Context context;
    private final DeviceStateListener listener;
    private final SwipeSendManager sender;
    private final SwipeResultManager receiver;
    /**
     * The scan timeout runs on the main thread, whichever thread started the scan.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * The scan callback adds to this list while callers may be iterating what getDevices returned;
     * copy-on-write iteration works on a snapshot.
     */
    private final List<DcBlueDevice> devices = new CopyOnWriteArrayList<>();
    /**
     * Null lets every named device through, and an empty list lets none through.
     */
    private List<String> filter;
    /**
     * Set on the caller's thread and read in the scan callback, so it is volatile.
     */
    private volatile boolean scanning;
    /**
     * Written by the connect thread and by linkClosed; a non-null value is all that isConnected
     * checks.
     */
    private volatile DcBlueDevice connectedDevice;

    /**
     * The rssi is dropped, and only the name, address and record are kept.
     */
    private final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            found(device.getName(), device.getAddress(), scanRecord);
        }
    };

    private final Runnable scanTimeout = new Runnable() {
        @Override
        public void run() {
            // The check keeps a scan that has already stopped from also reporting a timeout.
            if (endScan()) {
                listener.scanDeviceState(2, null);
            }
        }
    };

    private final Runnable linkClosed = new Runnable() {
        @Override
        public void run() {
            // The field is read and cleared before reporting, so a later run finds null and
            // reports nothing.
            DcBlueDevice device = connectedDevice;
            connectedDevice = null;
            if (device != null) {
                listener.conDeviceState(2, device);
            }
        }
    };

    private BlueManager(Context context, DeviceStateListener listener) {
        this.context = context;
        this.listener = listener;
        this.sender = SwipeSendManager.getInstance(context);
        this.receiver = SwipeResultManager.getInstance();
    }

    public static BlueManager create(Context context, DeviceStateListener listener) {
        return new BlueManager(context, listener);
    }

    public void release() {
        endScan();
        // Cleared before disconnect, so if a driver runs linkClosed while closing, no state 2 is
        // reported for a release.
        connectedDevice = null;
        disconnect();
        sender.release();
        receiver.release();
    }

    /* ---------------------------------- scanning ---------------------------------- */

    public void setFilter(List<String> filter) {
        this.filter = filter;
    }

    public List<DcBlueDevice> getDevices() {
        return devices;
    }

    public void startScan(Handler errorHandler, long timeoutMs) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            // With Bluetooth missing or off, the error goes only to errorHandler and the listener
            // hears nothing.
            errorHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_BLT_SERVICE_DONT_USE);
            return;
        }
        // From API 23 on, LE scans need location to be on, so that case is reported as state 3 and
        // no scan starts.
        if (Build.VERSION.SDK_INT >= 23 && !DCCharUtils.isLocationEnabled(context)) {
            listener.scanDeviceState(3, null);
            return;
        }
        // This removes a running scan's callback and its pending timeout before the list is
        // cleared.
        endScan();
        devices.clear();
        scanning = true;
        adapter.startLeScan(scanCallback);
        // For example, with timeoutMs 10000 the listener hears state 2 after ten seconds unless
        // the scan was stopped first.
        mainHandler.postDelayed(scanTimeout, timeoutMs);
    }

    /** Stops the scan; report tells the listener it stopped (state 0). */
    public void stopScan(boolean report) {
        // connect passes false, so the listener is not told that a scan stopped while it waits for
        // a link.
        if (endScan() && report) {
            listener.scanDeviceState(0, null);
        }
    }

    private boolean endScan() {
        // The pending timeout is removed even when no scan is marked running, which drops a stale
        // post.
        mainHandler.removeCallbacks(scanTimeout);
        if (!scanning) {
            return false;
        }
        scanning = false;
        BluetoothAdapter.getDefaultAdapter().stopLeScan(scanCallback);
        return true;
    }

    private void found(String name, String address, byte[] scanRecord) {
        // LE scans report the same device many times, so unnamed devices and addresses already
        // listed are skipped.
        if (!scanning || name == null || find(address) != null) {
            return;
        }
        // With the filter ["AB"], a device named "AB12" is kept and one named "XAB" is not.
        boolean wanted = filter == null;
        for (int i = 0; !wanted && i < filter.size(); i++) {
            wanted = name.startsWith(filter.get(i));
        }
        if (wanted) {
            DcBlueDevice device = new DcBlueDevice(name, address, scanRecord);
            devices.add(device);
            listener.scanDeviceState(1, device);
        }
    }

    private DcBlueDevice find(String address) {
        for (DcBlueDevice device : devices) {
            if (device.getAddress().equals(address)) {
                return device;
            }
        }
        return null;
    }

    /* ----------------------------------- link ------------------------------------ */

    public void connect(Handler errorHandler, final String mac, final long timeoutMs) {
        final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            errorHandler.sendEmptyMessage(ErrorCode.DCSWIPER_ERROR_BLT_SERVICE_DONT_USE);
            return;
        }
        stopScan(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A device not found by this scan takes its name from the adapter, which can be
                // null for a device the adapter does not know.
                DcBlueDevice device = find(mac);
                if (device == null) {
                    device = new DcBlueDevice(adapter.getRemoteDevice(mac).getName(), mac, null);
                }
                // Config.useBle is read at each connect, so changing it affects only later links.
                boolean connected = Config.useBle
                        ? BleDriver.getInstance().connect(mac, timeoutMs, linkClosed)
                        : BtDriver.getInstance().connect(mac, timeoutMs, linkClosed);
                DCLogUtils.showLogD("connect " + mac + ": " + connected);
                // This is set before the listener hears 1, so isConnected is already true inside
                // that callback.
                connectedDevice = connected ? device : null;
                // The listener is called on this worker thread, not the main thread.
                listener.conDeviceState(connected ? 1 : 0, device);
            }
        }).start();
    }

    public void disconnect() {
        // BtDriver is always closed and the BLE sender only if it exists; connectedDevice stays
        // set until linkClosed runs.
        BtDriver.getInstance().close();
        if (SwipeSendManager.bleSender != null) {
            SwipeSendManager.bleSender.close();
        }
    }

    public boolean isConnected() {
        return connectedDevice != null;
    }

    public DcBlueDevice getConnectedDevice() {
        return connectedDevice;
    }

    /* --------------------------------- commands ---------------------------------- */

    public Map<String, Integer> detectCardType(int transType, String amount, char typeAlt, int timeout, Handler h) {
        // The typeAlt and timeout values go only into the sender's frame, and the map comes
        // straight from the receiver.
        return receiver.startCSwiper(sender.startCSwiper(transType, amount, typeAlt, timeout), h);
    }

    /** Magnetic card: its tracks. */
    public Map<String, String> readCardInfo(Handler h) {
        return receiver.getCardNumber(sender.getCardNumber(), h);
    }

    /** Chip card (1C 05). */
    public Map<String, String> readIcCardInfo(int transType, String amount, Handler h) {
        // The amount reaches the reader only as the 9F02 TLV built by hostData.
        return receiver.sendPBOCStandTrans(2, sender.sendPBOCStandTrans(transType, hostData(amount)), h);
    }

    /** Contactless card (1C 08). */
    public Map<String, String> readRfCardInfo(int transType, String amount, Handler h) {
        return receiver.sendPBOCStandTransEmv(3, sender.sendPBOCStandTransEmv(transType, hostData(amount)), h);
    }

    private static String hostData(String amount) {
        // An amount string of 000000000100 gives 9F0206000000000100, and encodeTlv returns null
        // for an odd-length value such as 123.
        return TlvEncoder.encodeTlv("9F02", DCCharUtils.dealMoneyStr(amount));
    }

    /** PIN typed on the reader's keypad ("84", 1E 21). */
    public String getPinBlock(int cardType, int transType, String amount, int timeout, Handler h) {
        // The sender takes timeout before amount and transType last, unlike this method's order.
        return receiver.getPinBlock(sender.getPinBlock(cardType, timeout, amount, transType), h);
    }

    /** PIN the app took ("27", 1A 21). */
    public String encryptPinBlock(byte[] pinBlock, int cardType, Handler h) {
        return receiver.encryptPinBlock(sender.encryptPinBlock(pinBlock, cardType), h);
    }

    public boolean loadMainKey(int index, byte[] key) {
        return receiver.loadMainKey(sender.loadMainKey(index, key));
    }

    public boolean loadWorkKey(String keys, String pinKey, String macKey) {
        return receiver.loadSubKey(sender.loadWorkKey(keys, pinKey, macKey));
    }

    public String calcMac(byte[] data, boolean forLogging, Handler h) {
        return receiver.calcMac(sender.calcMac(data, forLogging), h);
    }

    public Map<String, String> getDeviceInfo(Handler h) {
        return receiver.getDeviceInfoDetail(sender.getDeviceInfo(), h);
    }

    /**
     * Sends the same frame as getDeviceInfo but reads the reply as one string, without a handler.
     */
    public String queryDeviceInfo() {
        return receiver.getDeviceInfo(sender.getDeviceInfo());
    }

    public String queryTag59() {
        return receiver.get59(sender.get59());
    }

    public Map<String, String> getQrCode(int timeout, Handler h) {
        return receiver.getQRCode(sender.getQRCode(timeout), h);
    }

    public boolean shutDown(Handler h) {
        return receiver.verifyResponse(sender.shutdown(), h);
    }

    public void cancel() {
        // Only sends the cancel; this method reads no reply.
        sender.cancelTrans();
    }
}
