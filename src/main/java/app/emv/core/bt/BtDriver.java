package app.emv.core.bt;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothSocket;
import android.content.Context;

import com.zaldalia.lib.util.DCLogUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * 传统蓝牙: the RFCOMM (serial port) link to the DC reader. A reader thread cuts what comes in into
 * whole reply frames ("LK", two length bytes, the payload, ETX and XOR); sendAndReceive hands back
 * one frame, or "07" (0x30 0x37) when none comes in time.
 */
public class BtDriver {
    private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    // the wait for a reply to a command sent without a timeout of its own (keypad entry included)
    private static final int DEFAULT_TIMEOUT = 60;

    private static volatile BtDriver instance;

    private final BlockingQueue<byte[]> frames = new LinkedBlockingQueue<byte[]>();
    private BluetoothAdapter adapter;
    private volatile BluetoothSocket socket;
    private Thread reader;
    private Runnable onClosed;

    public static BtDriver getInstance() {
        if (instance == null) {
            synchronized (BtDriver.class) {
                if (instance == null) {
                    instance = new BtDriver();
                }
            }
        }
        return instance;
    }

    public void init(Context context) {
        adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * Connects to the reader at mac within timeoutMs; onClosed runs once when the link ends.
     */
    public synchronized boolean connect(String mac, long timeoutMs, Runnable onClosed) {
        close();
        final BluetoothSocket s;
        try {
            adapter.cancelDiscovery();
            s = adapter.getRemoteDevice(mac).createInsecureRfcommSocketToServiceRecord(SPP_UUID);
        } catch (IOException e) {
            DCLogUtils.showLogE("create socket: " + e.getMessage());
            return false;
        }
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                closeQuietly(s);
            }
        }, timeoutMs);
        try {
            s.connect();
        } catch (IOException e) {
            DCLogUtils.showLogE("connect: " + e.getMessage());
            closeQuietly(s);
            return false;
        } finally {
            timer.cancel();
        }
        frames.clear();
        socket = s;
        this.onClosed = onClosed;
        reader = new Thread(new Runnable() {
            @Override
            public void run() {
                receive(s);
            }
        }, "BtDriver");
        reader.start();
        return true;
    }

    public void close() {
        Runnable closed;
        synchronized (this) {
            BluetoothSocket s = socket;
            if (s == null) {
                return;
            }
            socket = null;
            closeQuietly(s);
            reader.interrupt();
            closed = onClosed;
            onClosed = null;
        }
        if (closed != null) {
            closed.run();
        }
    }

    public byte[] sendAndReceive(byte[] frame, int timeoutInSec) {
        frames.clear();
        if (!write(frame)) {
            return null;
        }
        try {
            // a little longer than the reader's own wait, so that its answer comes first
            byte[] reply = frames.poll(timeoutInSec > 0 ? timeoutInSec + 2 : DEFAULT_TIMEOUT, TimeUnit.SECONDS);
            return reply != null ? reply : new byte[]{0x30, 0x37};
        } catch (InterruptedException e) {
            return null;
        }
    }

    /** Sends a frame whose reply goes to whoever is waiting in sendAndReceive. */
    public void send(byte[] frame, int timeoutInSec) {
        write(frame);
    }

    private boolean write(byte[] frame) {
        BluetoothSocket s = socket;
        if (s == null || frame == null) {
            return false;
        }
        try {
            OutputStream out = s.getOutputStream();
            out.write(frame);
            out.flush();
            return true;
        } catch (IOException e) {
            DCLogUtils.showLogE("write: " + e.getMessage());
            close();
            return false;
        }
    }

    private void receive(BluetoothSocket s) {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[1024];
        try {
            InputStream in = s.getInputStream();
            int n;
            while ((n = in.read(chunk)) > 0) {
                buffer.write(chunk, 0, n);
                byte[] frame;
                while ((frame = takeFrame(buffer)) != null) {
                    frames.add(frame);
                }
            }
        } catch (IOException e) {
            DCLogUtils.showLogE("receive: " + e.getMessage());
        }
        if (socket == s) {
            close();
        }
    }

    /**
     * Takes the first whole frame out of the bytes received, dropping what comes before its "LK";
     * null while it is not all there.
     */
    public static byte[] takeFrame(ByteArrayOutputStream buffer) {
        byte[] b = buffer.toByteArray();
        int start = 0;
        while (start < b.length && !(b[start] == 'L' && (start + 1 == b.length || b[start + 1] == 'K'))) {
            start++;
        }
        int end = start + 4 <= b.length ? start + (((b[start + 2] & 0xFF) << 8) | (b[start + 3] & 0xFF)) + 6 : -1;
        byte[] frame = end > 0 && end <= b.length ? Arrays.copyOfRange(b, start, end) : null;
        int rest = frame != null ? end : start;
        buffer.reset();
        buffer.write(b, rest, b.length - rest);
        return frame;
    }

    private static void closeQuietly(BluetoothSocket s) {
        try {
            s.close();
        } catch (IOException e) {
            DCLogUtils.showLogE("close: " + e.getMessage());
        }
    }
}
