/*
 * Reads the owner BlueSocket's input stream and assembles packets in its shared buffer; a packet
 * starts with 'A', 'F' and a two-byte length, and spans that length plus 6 bytes. A finished
 * packet is published by copying receivedLen into receivedCount, which BlueSocket.receive polls,
 * copies out and resets to 0. Both sides touch buffer, receivedLen, expectedLen and receivedCount,
 * and the copy-out and publish steps are guarded by the owner's acquireLock/releaseLock pair.
 */
package com.zenrebex.anf01.lib.bluetooth;

import com.zenrebex.anf01.lib.util.AFCharUtils;

import java.io.IOException;

/**
 * The thread to receive data from inputStream
 */
final class ReceiveThread extends Thread {
    /**
     * Read buffer to get data from inputStream by byte array
     */
    private static final int READ_BUFFER_SIZE = 1024;

    private static final int FLAG_ONE = 1;

    private static final int FLAG_TWO = 2;

    /**
     * Owner whose fields this thread reads and writes directly.
     */
    private BlueSocket socket;

    private byte[] readBuffer = new byte[READ_BUFFER_SIZE];

    public ReceiveThread(BlueSocket owner) {
        super();
        socket = owner;
        this.setPriority(Thread.MAX_PRIORITY);
    }

    @Override
    public final void run() {

        // Setting receiving tells receive() that this thread is running; the counters start empty
        // for a new packet.
        socket.receiving = true;
        socket.receivedCount = 0;
        socket.receivedLen = 0;
        socket.expectedLen = 0;
        // The outer loop keeps reading until disconnect; the inner loop ends after each published
        // packet.
        while (socket.connected && socket.receiving) {
            try {
                while (true) {
                    AFCharUtils.showLogD("BlueSocket", "starting receive data...");
                    int len = socket.inputStream.read(readBuffer, 0, readBuffer.length);

                    AFCharUtils.showLogD("BlueSocket", "len::" + len + ">>>miBufDataSite::" + socket.receivedCount);

                    // Bytes are appended only while receivedCount is 0, that is after receive()
                    // has taken the previous packet; bytes read before then are not stored.
                    if (len > 0 && 0 == socket.receivedCount) {
                        socket.receivedLen += len;
                        // A single read is at most 1024 bytes, so one growth step is enough.
                        // Example: bufferSize 3072, receivedLen 3000 plus a 1024-byte read gives
                        // 4024, so the buffer becomes 4096 with the old bytes copied in.
                        if (socket.receivedLen > BlueSocket.bufferSize) {
                            byte[] data = new byte[BlueSocket.bufferSize];
                            System.arraycopy(socket.buffer, 0, data, 0, BlueSocket.bufferSize);
                            BlueSocket.setBufferSize(BlueSocket.bufferSize + READ_BUFFER_SIZE);
                            socket.buffer = new byte[BlueSocket.bufferSize];
                            System.arraycopy(data, 0, socket.buffer, 0, data.length);
                        }

                        // New bytes go right after the ones already held, at offset receivedLen -
                        // len.
                        System.arraycopy(readBuffer, 0, socket.buffer, socket.receivedLen - len, len);

                        if (socket.receivedLen < 5) {
                            continue;
                        }

                        // The header is read once per packet; expectedLen stays non-zero until the
                        // packet is published.
                        if (0 == socket.expectedLen) {
                            byte h0 = socket.buffer[0];
                            byte h1 = socket.buffer[1];
                            if (AFCharUtils.byte2char(h0) == 'A' && AFCharUtils.byte2char(h1) == 'F') {
                                byte lenH = socket.buffer[2];
                                byte lenL = socket.buffer[3];
                                AFCharUtils.showLogD("BlueSocket", "lenH::" + (int) AFCharUtils.byte2char(lenH) + ">>>lenL::" + (int) AFCharUtils.byte2char(lenL));
                                // lenH is the high byte and lenL the low byte; for 0x01 and 0x02
                                // expectedLen is 258, so the packet is complete at 264 bytes.
                                socket.expectedLen = (AFCharUtils.byte2char(lenH) << 8) + AFCharUtils.byte2char(lenL);
                                AFCharUtils.showLogD("BlueSocket", "dataLen::" + socket.expectedLen);
                                if (socket.receivedLen >= socket.expectedLen + 6) {
                                    socket.packetComplete = true;
                                } else {
                                    socket.packetComplete = false;
                                }
                            } else {
                                // Data not starting with 'A','F' is thrown away and accumulation
                                // restarts at offset 0.
                                socket.expectedLen = 0;
                                socket.receivedLen = 0;
                            }
                        }

                        // A packet whose header arrived together with all its bytes skips the
                        // length check below.
                        if (socket.packetComplete) {
                            socket.packetComplete = false;
                        } else {
                            if (0 == socket.expectedLen || socket.receivedLen < socket.expectedLen + 6) {
                                continue;
                            }
                            socket.expectedLen = 0;
                        }

                        // Waits while receive() holds its read lock, then publishes every byte
                        // collected, including any beyond expectedLen + 6.
                        socket.acquireLock(BlueSocket.LOCK_B_ACQUIRE);
                        socket.totalBytesReceived += socket.receivedLen;
                        if (null != socket.buffer) {
                            AFCharUtils.showLogD("BlueSocket", "iReadCnt::" + socket.receivedLen);
                            socket.receivedCount = socket.receivedLen;
                            socket.receivedLen = 0;
                            socket.expectedLen = 0;
                            socket.releaseLock(BlueSocket.LOCK_B_RELEASE);
                        }
                        // Leaves the inner loop so the outer loop checks connected and receiving
                        // before reading again.
                        break;
                    }
                }
            } catch (IOException e) {
                AFCharUtils.showLogE("BlueSocket", "IOException e" + e.toString());

                socket.inputStream = null;
                socket.outputStream = null;
                socket.socket = null;
                // Marking disconnected ends receive()'s wait loop, which runs only while
                // connected.
                socket.connected = false;
                socket.receiving = false;
                return;
            }
        }
    }

    /**
     * Same header check as in run: sets expectedLen and packetComplete from the first four bytes,
     * or clears the lengths when the 'A','F' mark is absent.
     */
    private void parseHeader() {
        byte h0 = socket.buffer[0];
        byte h1 = socket.buffer[1];
        if (AFCharUtils.byte2char(h0) == 'A' && AFCharUtils.byte2char(h1) == 'F') {
            byte lenH = socket.buffer[2];
            byte lenL = socket.buffer[3];
            AFCharUtils.showLogD("BlueSocket", "lenH::" + (int) AFCharUtils.byte2char(lenH) + ">>>lenL::" + (int) AFCharUtils.byte2char(lenL));
            socket.expectedLen = (AFCharUtils.byte2char(lenH) << 8) + AFCharUtils.byte2char(lenL);
            AFCharUtils.showLogD("BlueSocket", "dataLen::" + socket.expectedLen);
            if (socket.receivedLen >= socket.expectedLen + 6) {
                socket.packetComplete = true;
            } else {
                socket.packetComplete = false;
            }
        } else {
            socket.expectedLen = 0;
            socket.receivedLen = 0;
        }
    }
}
