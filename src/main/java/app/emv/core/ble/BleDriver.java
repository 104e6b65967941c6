/*
 * Keeps one shared BLE link to a reader and exchanges whole request and reply frames over it; init
 * must supply the Context before connect. connect opens GATT and blocks on the ready latch. The
 * callback counts that latch down once the serial service is found and notifications are enabled,
 * or once the search fails or the link drops. Notified bytes gather in buffer, which
 * BtDriver.takeFrame cuts into frames for the frames queue. sendAndReceive empties that queue,
 * writes the request in chunks, waits for each chunk's acknowledgement on written, then takes one
 * frame.
 */
package app.emv.core.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;

import app.emv.core.bt.BtDriver;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * BLE: the link to a DC reader used over BLE (BtDriver's twin). The reader's serial service is the
 * one with a characteristic to write to and one that notifies; frames go out in 20-byte writes and
 * come back in notifications, cut into whole frames as BtDriver does.
 */
public class BleDriver {
    /**
     * The standard Client Characteristic Configuration descriptor. Writing the enable value to it
     * switches notifications on at the device.
     */
    private static final UUID CLIENT_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Seconds to wait for a reply when the caller gives no positive timeout.
     */
    private static final int DEFAULT_TIMEOUT = 60;

    private static volatile BleDriver instance;

    /**
     * Filled on the GATT callback thread and drained by sendAndReceive.
     */
    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
    /**
     * Holds bytes of a frame that is still incomplete across notifications. It is only touched
     * under its own lock.
     */
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    private final Semaphore written = new Semaphore(0);
    private Context context;
    private volatile BluetoothGatt gatt;
    private volatile BluetoothGattCharacteristic tx;
    /**
     * Replaced by connect for each attempt before connectGatt, so callbacks always find it set.
     */
    private volatile CountDownLatch ready;
    private Runnable onClosed;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                g.discoverServices();
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                // Lets a pending connect stop waiting at once; tx is still null, so the attempt
                // fails.
                ready.countDown();
                // A GATT from a failed or earlier attempt never closes the current link.
                if (g == gatt) {
                    close();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            for (BluetoothGattService service : g.getServices()) {
                BluetoothGattCharacteristic write = null;
                BluetoothGattCharacteristic notify = null;
                for (BluetoothGattCharacteristic c : service.getCharacteristics()) {
                    int p = c.getProperties();
                    // Within a service, the last matching characteristic of each kind is kept.
                    if ((p & (BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)) != 0) {
                        write = c;
                    }
                    if ((p & BluetoothGattCharacteristic.PROPERTY_NOTIFY) != 0) {
                        notify = c;
                    }
                }
                if (write != null && notify != null) {
                    tx = write;
                    g.setCharacteristicNotification(notify, true);
                    BluetoothGattDescriptor config = notify.getDescriptor(CLIENT_CONFIG);
                    if (config != null) {
                        config.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                        g.writeDescriptor(config);
                        // connect is released later by onDescriptorWrite, whatever that write's
                        // status.
                        return;
                    }
                    break;
                }
            }
            // Also reached when no service has both kinds; tx stays null, so connect fails.
            ready.countDown();
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            ready.countDown();
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            written.release();
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            synchronized (buffer) {
                buffer.write(c.getValue(), 0, c.getValue().length);
                byte[] frame;
                // Each call removes one whole frame and leaves any partial tail for the next
                // notification.
                while ((frame = BtDriver.takeFrame(buffer)) != null) {
                    frames.add(frame);
                }
            }
        }
    };

    public static BleDriver getInstance() {
        if (instance == null) {
            synchronized (BleDriver.class) {
                if (instance == null) {
                    instance = new BleDriver();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        this.context = context;
    }

    /**
     * Connects to the reader at mac within timeoutMs; onClosed runs once when the link ends.
     */
    public synchronized boolean connect(String mac, long timeoutMs, Runnable onClosed) {
        // Ends any current link first, which runs that link's onClosed.
        close();
        // Cleared so that a characteristic from an earlier link cannot make a failed discovery
        // look successful.
        tx = null;
        ready = new CountDownLatch(1);
        BluetoothGatt g = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter()
                .getRemoteDevice(mac).connectGatt(context, false, callback);
        try {
            if (g != null && ready.await(timeoutMs, TimeUnit.MILLISECONDS) && tx != null) {
                gatt = g;
                // Set only on success, so a failed attempt never runs onClosed.
                this.onClosed = onClosed;
                return true;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // The failed attempt's GATT is closed here, because gatt was never set to it.
        if (g != null) {
            g.close();
        }
        return false;
    }

    public void close() {
        Runnable closed;
        // onClosed is cleared under the lock and run after it, so it runs at most once per link.
        synchronized (this) {
            BluetoothGatt g = gatt;
            if (g == null) {
                return;
            }
            gatt = null;
            g.disconnect();
            g.close();
            closed = onClosed;
            onClosed = null;
        }
        if (closed != null) {
            closed.run();
        }
    }

    /** Sends a frame and waits a few seconds for its reply. */
    public byte[] send(byte[] frame) {
        return sendAndReceive(frame, 5);
    }

    public byte[] sendAndReceive(byte[] frame, int timeoutInSec) {
        BluetoothGatt g = gatt;
        if (g == null || frame == null) {
            return null;
        }
        // Drops stale replies so the frame taken belongs to this request.
        frames.clear();
        try {
            // A 45-byte frame goes out as writes of 20, 20 and 5 bytes.
            for (int i = 0; i < frame.length; i += 20) {
                tx.setValue(Arrays.copyOfRange(frame, i, Math.min(i + 20, frame.length)));
                // The next chunk reuses tx's value, so each chunk must be acknowledged within 2
                // seconds; otherwise null is returned.
                if (!g.writeCharacteristic(tx) || !written.tryAcquire(2, TimeUnit.SECONDS)) {
                    return null;
                }
            }
            // timeoutInSec 5 waits 7 seconds; 0 or less waits DEFAULT_TIMEOUT.
            byte[] reply = frames.poll(timeoutInSec > 0 ? timeoutInSec + 2 : DEFAULT_TIMEOUT, TimeUnit.SECONDS);
            // On timeout, returns the bytes 0x30 0x37, as BtDriver does.
            return reply != null ? reply : new byte[]{0x30, 0x37};
        } catch (InterruptedException e) {
            return null;
        }
    }
}
