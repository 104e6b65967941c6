/*
 * Connects CommBlE by MAC to a fake reader in a fake Bluetooth range and sends 40 bytes, then
 * waits for the echo. It then drops the GATT link from the device's side and checks that the link
 * notices. CommAudioTest also uses the receive helper.
 */
package com.mf.mpos.message.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;

import fake.bluetooth.BluetoothRange;
import fake.reader.MfReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** CommBlE as an IComm over BLE, with a fake MoreFun reader that sends back what it gets. */
@RunWith(RobolectricTestRunner.class)
public class CommBlETest {
    static final String MAC = "00:0D:18:3B:02:02";

    @After
    public void tearDown() {
        BluetoothRange.clear();
    }

    /** What has come in once count bytes have, or by 2 seconds. */
    static byte[] receive(IComm link, int count) throws InterruptedException {
        // Polls every 10 ms, up to 200 times, so the wait lasts at most about 2 seconds; it stops
        // early once count bytes are available.
        for (int i = 0; i < 200 && link.available() < count; i++) {
            Thread.sleep(10);
        }
        // It reads whatever is there, even if fewer than count bytes arrived, so a short echo
        // shows up as an array mismatch in the caller, not as a hang.
        byte[] data = new byte[link.available()];
        assertEquals(data.length, link.recv(data, 0, data.length));
        return data;
    }

    @Test
    public void roundTripInChunksThroughTheUartService() throws InterruptedException {
        BluetoothRange.put("MP46-3B02", MAC, new MfReader("MF000D183B0202", "MP46-V2.1"));
        IComm link = new CommBlE();
        link.init(RuntimeEnvironment.getApplication());
        assertTrue(link.connect(MAC));
        assertTrue(link.isConnected());

        byte[] data = new byte[40];
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) (0xA0 + i);
        }
        assertEquals(40, link.send(data, 0, data.length));
        ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC));
        // The latest GATT write holds 6 bytes, not 40, so send split the data over more than one
        // write.
        assertEquals(6, shadowOf(device.getBluetoothGatts().get(0)).getLatestWrittenBytes().length);
        assertArrayEquals(data, receive(link, 40));

        device.simulateGattConnectionChange(0, BluetoothProfile.STATE_DISCONNECTED);
        assertFalse(link.isConnected());
        link.disconnect();
    }
}
