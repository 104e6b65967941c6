// Stand-in for the Bluetooth around the phone (no radio here): the fake readers in range (stubs/java
// fake.reader), each with a name and a MAC, and the Robolectric shadows through which the app finds
// and reaches them. LE scans (BluetoothAdapter.startLeScan and BluetoothLeScanner) and classic
// discovery (ACTION_FOUND broadcasts) find every reader in range; an RFCOMM socket made for a
// reader's device serves the reader on the socket's pipes, one thread per connection, until the
// socket is closed; for any other device it fails. The shadows are named in robolectric.properties.
package fake.bluetooth;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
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
import org.robolectric.shadows.ShadowBluetoothLeScanner;
import org.robolectric.shadows.ShadowBluetoothSocket;

import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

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
        InputStream fromHost = new FilterInputStream(pipes.getOutputStreamSink()) {
            private boolean opened;

            @Override
            public int available() throws IOException {
                if (socket.isConnected()) {
                    opened = true;
                } else if (opened) {
                    throw new EOFException("the host closed the link");
                }
                return super.available();
            }
        };
        Thread thread = new Thread(() -> {
            try {
                reader.serve(fromHost, pipes.getInputStreamFeeder());
            } catch (IOException e) {
                // the link ended
            }
        }, "reader " + mac);
        thread.setDaemon(true);
        thread.start();
        return socket;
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
    }
}
