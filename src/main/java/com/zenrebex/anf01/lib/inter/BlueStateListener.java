package com.zenrebex.anf01.lib.inter;

import com.zenrebex.anf01.lib.bluetooth4.AFBleDevice;

/**
 * AFBluetoothManager's reports. Scan states: 1 a reader found, 0 the scan ended. Link states:
 * 1 connected, 0 the connection failed, 2 disconnected. deviceNoConnect: a command found no link.
 */
public interface BlueStateListener {

    void scanDeviceState(int state, AFBleDevice device);

    void conDeviceState(int state, AFBleDevice device);

    void deviceNoConnect();
}
