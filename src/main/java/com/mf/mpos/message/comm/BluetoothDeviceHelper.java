package com.mf.mpos.message.comm;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.util.Log;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The GATT link that CommBlE drives, to one BLE device by its MAC. connect, discoverServices,
 * readCharacteristic, writeDescriptor and writeCharacteristic each wait for the device's answer
 * (its callback), so CommBlE can go one step at a time; the bytes the device notifies are queued
 * one by one in queueData. m_isConnected (and isConnected()) is the link's state.
 */
public class BluetoothDeviceHelper {
    private static final String TAG = "BluetoothDeviceHelper";
    private static final long TIMEOUT_MS = 10000;

    public final Queue<Byte> queueData = new ConcurrentLinkedQueue<Byte>();
    public volatile boolean m_isConnected;
    private final Context context;
    private final Semaphore answered = new Semaphore(0);
    private volatile boolean succeeded;
    private volatile BluetoothGatt gatt;
    private String mac;

    private final BluetoothGattCallback callback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            Log.d(TAG, "onConnectionStateChange " + status + " " + newState);
            if (gatt != null && g != gatt) {
                return; // an earlier link's news
            }
            m_isConnected = status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED;
            answer(m_isConnected);
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            answer(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            answer(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            answer(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            answer(status == BluetoothGatt.GATT_SUCCESS);
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic c) {
            for (byte b : c.getValue()) {
                queueData.add(b);
            }
        }
    };

    public BluetoothDeviceHelper(Context context) {
        this.context = context;
    }

    private void answer(boolean success) {
        succeeded = success;
        answered.release();
    }

    /** Forgets earlier answers before a step is started. */
    private BluetoothGatt begin() {
        answered.drainPermits();
        succeeded = false;
        return gatt;
    }

    /** Waits for the answer to a step that started. */
    private boolean await(boolean started) {
        try {
            return started && answered.tryAcquire(TIMEOUT_MS, TimeUnit.MILLISECONDS) && succeeded;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void setDevice(String mac) {
        this.mac = mac;
    }

    /** Connects to the device set and waits until it is connected; false if it is not. */
    public boolean connect() {
        BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        if (adapter == null || mac == null || !BluetoothAdapter.checkBluetoothAddress(mac)) {
            return false;
        }
        begin();
        gatt = adapter.getRemoteDevice(mac).connectGatt(context, false, callback);
        if (!await(gatt != null) || !m_isConnected) {
            disconnect();
        }
        return m_isConnected;
    }

    public boolean isConnected() {
        return m_isConnected;
    }

    public BluetoothGatt getBluetoothGatt() {
        return gatt;
    }

    public boolean discoverServices() {
        BluetoothGatt g = begin();
        return g != null && await(g.discoverServices());
    }

    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enable) {
        BluetoothGatt g = gatt;
        return g != null && g.setCharacteristicNotification(characteristic, enable);
    }

    public boolean readCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt g = begin();
        return g != null && await(g.readCharacteristic(characteristic));
    }

    public boolean writeDescriptor(BluetoothGattDescriptor descriptor) {
        BluetoothGatt g = begin();
        return g != null && await(g.writeDescriptor(descriptor));
    }

    /** Writes the characteristic's value and waits until the device has taken it. */
    public boolean writeCharacteristic(BluetoothGattCharacteristic characteristic) {
        BluetoothGatt g = begin();
        return g != null && await(g.writeCharacteristic(characteristic));
    }

    public void disconnect() {
        BluetoothGatt g = gatt;
        gatt = null;
        m_isConnected = false;
        if (g != null) {
            g.disconnect();
            g.close();
        }
    }
}
