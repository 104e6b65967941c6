/*
 * Tests the socket factories in BluetoothManagerBase against a fake reader in a fake Bluetooth
 * range that echoes what it receives. connectBluetoothDevice tries four socket kinds in a fixed
 * order and logs each try under its tag. It returns the first socket that links, or null when none
 * does. tries() rebuilds that order from the log, and each socket that comes back is proved by an
 * echo round trip.
 */
package com.mf.mpos.message.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import fake.bluetooth.BluetoothRange;
import fake.reader.MfReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/** BluetoothManagerBase's RFCOMM link to a fake MoreFun reader, which sends back what it gets. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothManagerBaseTest {
    static final String MAC = "00:0D:18:3B:02:02";

    @After
    public void tearDown() {
        // Clearing the range keeps a reader that one test put there from answering in the next.
        BluetoothRange.clear();
    }

    private static BluetoothDevice device(String mac) {
        return BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac);
    }

    /** The socket kinds connectBluetoothDevice tried, in order. */
    private static List<String> tries() {
        // Only messages with the connectBluetoothDevice prefix count, so other logging under the
        // same tag does not change the expected list.
        return ShadowLog.getLogsForTag("BluetoothManagerBase").stream().map(log -> log.msg)
                .filter(msg -> msg.startsWith("connectBluetoothDevice ")).collect(Collectors.toList());
    }

    private static void assertLinked(BluetoothSocket socket) throws IOException {
        assertTrue(socket.isConnected());
        byte[] ping = {0x02, 0x50, 0x49, 0x4E, 0x47, 0x03};
        socket.getOutputStream().write(ping);
        byte[] back = new byte[ping.length];
        InputStream in = socket.getInputStream();
        // read may return fewer bytes than asked for, so the loop keeps reading at offset n until
        // all six have come back.
        for (int n = 0; n < back.length; ) {
            n += in.read(back, n, back.length - n);
        }
        assertArrayEquals(ping, back);
        socket.close();
    }

    @Test
    public void linksToTheReaderByEachSocketKind() throws IOException {
        BluetoothRange.put("MP46-3B02", MAC, new MfReader("MF000D183B0202", "MP46-V2.1"));
        assertLinked(BluetoothManagerBase.connectBluetoothDevice(device(MAC)));
        // The first kind succeeds, so no other kind is tried.
        assertEquals(Arrays.asList("connectBluetoothDevice createRfcommSocketToServiceRecord"), tries());
        assertLinked(BluetoothManagerBase.createInsecureRfcommSocketToServiceRecord(device(MAC),
                BluetoothManagerBase.SPP_UUID, 0));
        assertLinked(BluetoothManagerBase.createRfcommSocket(device(MAC), 0));
        assertLinked(BluetoothManagerBase.createInsecureRfcommSocket(device(MAC), 1, 0));
    }

    @Test
    public void triesEveryKindInOrderThenGivesNull() {
        // No reader was put at this address, so every kind fails and null comes back after all
        // four tries.
        assertNull(BluetoothManagerBase.connectBluetoothDevice(device("00:0D:18:3B:09:09")));
        assertEquals(Arrays.asList("connectBluetoothDevice createRfcommSocketToServiceRecord",
                "connectBluetoothDevice createInsecureRfcommSocketToServiceRecord",
                "connectBluetoothDevice createRfcommSocket",
                "connectBluetoothDevice createInsecureRfcommSocket"), tries());
    }
}
