// Stand-in for the phone's audio jack with a reader plugged in (no jack here): what the app plays
// (AudioTrack, through Robolectric's audio shadows) reaches the reader, served on a thread of its own
// as in the Bluetooth surroundings, and what the reader sends is what the app records (AudioRecord).
// Robolectric drops the listener and the source after each test: plug the reader in each test.
package fake.audio;

import fake.bluetooth.BluetoothRange;
import fake.reader.FakeReader;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AudioJack {
    private static volatile FakeReader plugged;

    /** Plugs the reader into the jack. */
    public static void plug(FakeReader reader) {
        unplug();
        plugged = reader;
        LinkedBlockingQueue<Byte> sent = new LinkedBlockingQueue<>();
        OutputStream played = BluetoothRange.serve("reader on the jack", reader, () -> plugged == reader,
                new OutputStream() {
                    @Override
                    public void write(int b) {
                        sent.add((byte) b);
                    }
                });
        ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
            try {
                played.write(data);
            } catch (IOException e) {
                // the reader is gone
            }
        });
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                int n = 0;
                try {
                    Byte b = sent.poll(blocking ? 10 : 0, TimeUnit.MILLISECONDS);
                    while (b != null) {
                        data[offset + n++] = b;
                        b = n < size ? sent.poll() : null;
                    }
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
                return n;
            }
        });
    }

    public static void unplug() {
        plugged = null;
    }
}
