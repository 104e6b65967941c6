// Stand-in for the Bluetooth around the phone (no radio here): the fake readers in range (stubs/java
// fake.reader), each with a name and a MAC, and the Robolectric shadows through which the app finds
// and reaches them. LE scans (BluetoothAdapter.startLeScan and BluetoothLeScanner) and classic
// discovery (ACTION_FOUND broadcasts) find every reader in range; an RFCOMM socket made for a
// reader's device (by any of the four factories) serves the reader on the socket's pipes, one
// thread per connection, until the socket is closed; for any other device it fails. A GATT
// connection to a reader's device finds its BLE UART service (uart below). The shadows are named
// in robolectric.properties.
package fake.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import fake.reader.FakeReader;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBluetoothAdapter;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;

public class BluetoothRange {
    private static final Map<String, String> names = new LinkedHashMap<>();
    private static final Map<String, FakeReader> readers = new LinkedHashMap<>();

    /** Puts a reader in range, with the phone's Bluetooth on. */
    public static synchronized void put(String name, String mac, FakeReader reader) {
        names.put(mac, name);
        readers.put(mac, reader);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
    }

    public static synchronized FakeReader reader(String mac) {
        return readers.get(mac);
    }

    /** Takes every reader out of range (a test's end). */
    public static synchronized void clear() {
        names.clear();
        readers.clear();
    }

    private static synchronized Map<String, String> inRange() {
        return new LinkedHashMap<>(names);
    }

    private static BluetoothDevice device(String mac, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
        shadowOf(device).setName(name);
        return device;
    }

    /** An advertisement: the flags, then the complete local name. */
    private static byte[] advertisement(String name) {
        byte[] text = name.getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[5 + text.length];
        record[0] = 2;
        record[1] = 1;
        record[2] = 6;
        record[3] = (byte) (text.length + 1);
        record[4] = 9;
        System.arraycopy(text, 0, record, 5, text.length);
        return record;
    }

    private static BluetoothSocket open(String mac) throws IOException {
        FakeReader reader = reader(mac);
        if (reader == null) {
            throw new IOException("no reader in range at " + mac);
        }
        BluetoothSocket socket = Shadow.newInstanceOf(BluetoothSocket.class);
        ShadowBluetoothSocket pipes = shadowOf(socket);
        serve("reader " + mac, reader, pipes.getOutputStreamSink(), socket::isConnected, pipes.getInputStreamFeeder());
        return socket;
    }

    /**
     * Serves the reader over one link, on a thread of its own: it reads fromHost and writes toHost
     * until the link, once up, is down.
     */
    public static void serve(String name, FakeReader reader, InputStream fromHost, BooleanSupplier up,
            OutputStream toHost) {
        InputStream in = new FilterInputStream(fromHost) {
            private boolean opened;

            @Override
            public int available() throws IOException {
                if (up.getAsBoolean()) {
                    opened = true;
                } else if (opened) {
                    throw new EOFException("the host closed the link");
                }
                return super.available();
            }
        };
        Thread thread = new Thread(() -> {
            try {
                reader.serve(in, toHost);
            } catch (IOException e) {
                // the link ended
            }
        }, name);
        thread.setDaemon(true);
        thread.start();
    }

    /** As above, on a new line to the reader: what is written to the stream returned reaches it. */
    public static OutputStream serve(String name, FakeReader reader, BooleanSupplier up, OutputStream toHost) {
        PipedOutputStream line = new PipedOutputStream();
        try {
            serve(name, reader, new PipedInputStream(line, 4096), up, toHost);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return line;
    }

    private static UUID uuid(String shortId) {
        return UUID.fromString("0000" + shortId + "-0000-1000-8000-00805F9B34FB");
    }

    /**
     * A reader's BLE side, on a new GATT connection: a UART service (FFF0; FFF1 notifies, FFF2 is
     * written), the connection taken at once (Robolectric's connectGatt leaves it pending). What the
     * host writes reaches the reader; what the reader sends is notified, 20 bytes a value, once the
     * host has turned notifications on in FFF1's CCCD.
     */
    private static void uart(String mac, FakeReader reader, BluetoothGatt gatt) {
        BluetoothGattService service = new BluetoothGattService(uuid("FFF0"), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(uuid("FFF1"),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(uuid("2902"),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        BluetoothGattCharacteristic write = new BluetoothGattCharacteristic(uuid("FFF2"),
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                BluetoothGattCharacteristic.PERMISSION_WRITE);
        service.addCharacteristic(notify);
        service.addCharacteristic(write);
        ShadowBluetoothGatt peer = shadowOf(gatt);
        peer.addDiscoverableService(service);
        peer.allowCharacteristicNotification(notify);
        BluetoothGattCallback host = peer.getGattCallback();
        boolean[] notifying = new boolean[1];
        OutputStream written = serve("reader " + mac + " (BLE)", reader, peer::isConnected, new OutputStream() {
            @Override
            public void write(int b) {
                write(new byte[] {(byte) b}, 0, 1);
            }

            @Override
            public void write(byte[] b, int off, int len) {
                for (int i = 0; i < len && notifying[0]; i += 20) {
                    byte[] value = Arrays.copyOfRange(b, off + i, off + Math.min(i + 20, len));
                    notify.setValue(value);
                    host.onCharacteristicChanged(gatt, notify, value);
                }
            }
        });
        peer.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                host.onConnectionStateChange(g, status, newState);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                host.onServicesDiscovered(g, status);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                if (d.getCharacteristic() == notify) {
                    notifying[0] = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                }
                host.onDescriptorWrite(g, d, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
                try {
                    written.write(c.getValue());
                } catch (IOException e) {
                    status = BluetoothGatt.GATT_FAILURE;
                }
                host.onCharacteristicWrite(g, c, status);
            }
        });
        gatt.connect();
    }

    @Implements(BluetoothAdapter.class)
    public static class Adapter extends ShadowBluetoothAdapter {
        @Implementation
        @Override
        protected boolean startLeScan(UUID[] serviceUuids, BluetoothAdapter.LeScanCallback callback) {
            boolean started = super.startLeScan(serviceUuids, callback);
            Handler main = new Handler(Looper.getMainLooper());
            for (Map.Entry<String, String> r : inRange().entrySet()) {
                main.post(() -> {
                    if (getLeScanCallbacks().contains(callback)) {
                        callback.onLeScan(device(r.getKey(), r.getValue()), -50, advertisement(r.getValue()));
                    }
                });
            }
            return started;
        }

        @Implementation
        @Override
        protected boolean startDiscovery() {
            boolean started = super.startDiscovery();
            for (Map.Entry<String, String> r : inRange().entrySet()) {
                RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND)
                        .putExtra(BluetoothDevice.EXTRA_DEVICE, device(r.getKey(), r.getValue()))
                        .putExtra(BluetoothDevice.EXTRA_NAME, r.getValue())
                        .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -50));
            }
            return started;
        }
    }

    @Implements(BluetoothLeScanner.class)
    public static class LeScanner extends ShadowBluetoothLeScanner {
        @Implementation
        @Override
        protected void startScan(List<ScanFilter> filters, ScanSettings settings, ScanCallback callback) {
            for (Map.Entry<String, String> r : inRange().entrySet()) {
                addScanResult(new ScanResult(device(r.getKey(), r.getValue()),
                        ScanRecord.parseFromBytes(advertisement(r.getValue())), -50, 0));
            }
            super.startScan(filters, settings, callback);
        }
    }

    @Implements(BluetoothDevice.class)
    public static class Device extends ShadowBluetoothDevice {
        @RealObject
        private BluetoothDevice realDevice;

        @Implementation
        @Override
        protected BluetoothSocket createRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return open(realDevice.getAddress());
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocketToServiceRecord(UUID uuid) throws IOException {
            return open(realDevice.getAddress());
        }

        @Implementation
        protected BluetoothSocket createRfcommSocket(int channel) throws IOException {
            return open(realDevice.getAddress());
        }

        @Implementation
        protected BluetoothSocket createInsecureRfcommSocket(int channel) throws IOException {
            return open(realDevice.getAddress());
        }

        @Implementation
        @Override
        protected BluetoothGatt connectGatt(Context context, boolean autoConnect, BluetoothGattCallback callback) {
            String mac = realDevice.getAddress();
            FakeReader reader = reader(mac);
            setGattConnectionInterceptor(reader == null ? null : gatt -> uart(mac, reader, gatt));
            return super.connectGatt(context, autoConnect, callback);
        }
    }
}
