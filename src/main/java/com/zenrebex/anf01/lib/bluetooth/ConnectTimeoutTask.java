/*
 * Runs on its own thread while BlueSocket.connect blocks, polling the owner every 100 ms until it
 * reports connected, the time since connectRequestTime passes timeoutMs, or connectError is set.
 * connect must set connectRequestTime before starting this task. Only when the wait ends with
 * neither a connection nor an error does it close the owner's streams and socket and record
 * connectEndTime.
 */
package com.zenrebex.anf01.lib.bluetooth;

import android.os.SystemClock;

import com.zenrebex.anf01.lib.util.AFCharUtils;

import java.io.IOException;

/**
 * Task to handle connection timeout
 */
final class ConnectTimeoutTask implements Runnable {

    private BlueSocket owner;

    private final long timeoutMs;

    ConnectTimeoutTask(BlueSocket bluetoothSocket, long outTime) {
        owner = bluetoothSocket;
        timeoutMs = outTime;
    }

    @Override
    public final void run() {

        // Cleared here because connect sets it to true when socket.connect throws, which ends this
        // wait early.
        owner.connectError = false;
        while (false == owner.connected) {
            SystemClock.sleep(100);
            owner.currentTime = System.currentTimeMillis();
            // Example: with timeoutMs 5000, the loop breaks on the first 100 ms check after 5000
            // ms have passed since connectRequestTime.
            if ((owner.currentTime - owner.connectRequestTime) > timeoutMs || owner.connectError) {
                AFCharUtils.showLogD("BlueSocket", "break");
                break;
            }
        }

        AFCharUtils.showLogD("BlueSocket", "mbConectOk::" + owner.connected);
        // connect's catch block has already closed the socket on this path, so nothing is closed
        // here.
        if (owner.connectError) {
            AFCharUtils.showLogD("BlueSocket", "errortag == true");
            return;
        }
        if (false == owner.connected) {
            try {
                AFCharUtils.showLogD("BlueSocket", "timerOut");
                owner.closing = true;
                if (null != owner.inputStream) {
                    owner.inputStream.close();
                }
                if (null != owner.outputStream) {
                    owner.outputStream.close();
                }
                if (null != owner.socket) {
                    owner.socket.close();
                }
                owner.connected = false;
            } catch (IOException e) {
                owner.inputStream = null;
                owner.outputStream = null;
                owner.socket = null;
                owner.connected = false;
            } finally {
                owner.connectEndTime = System.currentTimeMillis();
            }
        }
    }
}
