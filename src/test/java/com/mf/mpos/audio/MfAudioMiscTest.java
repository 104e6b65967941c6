/*
 * Exercises three MfAudioMisc helpers on one 20-byte buffer. traceHex logs a label and then hex
 * lines of sixteen bytes. WriteWaveFileHeader writes a 44-byte WAV header whose fields are read
 * back by offset. saveWaveFile stores the bytes under a name that loadWaveFile then reads with the
 * .xnv suffix.
 */
package com.mf.mpos.audio;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.stream.Collectors;

/** MfAudioMisc's helpers: the hex trace, the WAV header, saving and loading a file. */
@RunWith(RobolectricTestRunner.class)
public class MfAudioMiscTest {
    @Test
    public void traceHeaderAndFiles() throws IOException {
        byte[] data = new byte[20];
        for (int i = 0; i < data.length; i++) {
            // The values run from 0xF0 to 0x103; the cast keeps only the low byte, so the last
            // four bytes are 0x00 to 0x03, as the second trace line shows.
            data[i] = (byte) (0xF0 + i);
        }
        MfAudioMisc.traceHex("trace", "heard", data, data.length);
        assertEquals(Arrays.asList("heard", "F0 F1 F2 F3 F4 F5 F6 F7 F8 F9 FA FB FC FD FE FF ", "00 01 02 03 "),
                ShadowLog.getLogsForTag("trace").stream().map(log -> log.msg).collect(Collectors.toList()));

        String name = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rec").getPath();
        try (FileOutputStream out = new FileOutputStream(name + ".wav")) {
            // The first size, 1000, lands at offset 40 and the second, 1036, at offset 4; the
            // channels, rate and byte rate go to offsets 22, 24 and 28.
            MfAudioMisc.WriteWaveFileHeader(out, 1000, 1036, 44100, 2, 176400);
        }
        ByteBuffer header = ByteBuffer.wrap(MfAudioMisc.loadWaveFile(name + ".wav")).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(44, header.capacity());
        assertEquals("RIFF", new String(header.array(), 0, 4));
        assertEquals(1036, header.getInt(4));
        assertEquals("WAVEfmt ", new String(header.array(), 8, 8));
        assertEquals(2, header.getShort(22));
        assertEquals(44100, header.getInt(24));
        assertEquals(176400, header.getInt(28));
        assertEquals("data", new String(header.array(), 36, 4));
        assertEquals(1000, header.getInt(40));

        MfAudioMisc.saveWaveFile(name, data, 44100);
        assertArrayEquals(data, MfAudioMisc.loadWaveFile(name + ".xnv"));
    }
}
