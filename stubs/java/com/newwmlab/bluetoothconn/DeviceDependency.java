// Stand-in for newwmlab's DeviceDependency (outside code): Print() logs the phone that the
// Bluetooth link is made on, as BluetoothManagerBase calls it before each socket kind it tries.
package com.newwmlab.bluetoothconn;

import android.os.Build;
import android.util.Log;

public class DeviceDependency {
    public static void Print() {
        Log.d("DeviceDependency", Build.MANUFACTURER + " " + Build.MODEL + " SDK " + Build.VERSION.SDK_INT);
    }
}
