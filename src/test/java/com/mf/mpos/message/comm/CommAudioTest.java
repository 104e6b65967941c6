/*
 * Runs CommAudio through the IComm calls with a fake reader plugged into a fake audio jack: init,
 * connect with a parameter string, send, receive by polling, then disconnect. tearDown destroys
 * the link before unplugging, so the next test starts with no reader and no link.
 */
package com.mf.mpos.message.comm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.mf.mpos.audio.MfAudioRecord;
import com.mf.mpos.audio.MfAudioTrack;

import fake.audio.AudioJack;
import fake.reader.MfReader;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** CommAudio as an IComm on the audio jack, with a fake MoreFun reader that sends back what it gets. */
@RunWith(RobolectricTestRunner.class)
public class CommAudioTest {
    private final IComm link = new CommAudio();

    @After
    public void tearDown() {
        link.destory();
        AudioJack.unplug();
    }

    @Test
    public void roundTripWithTheConnectParameters() throws InterruptedException {
        AudioJack.plug(new MfReader("MF000D183B0202", "MP46-V2.1"));
        link.init(RuntimeEnvironment.getApplication());
        // The connect text sets the audio options. Its three values reappear as paramstr 1-64-1,
        // as the send packet length 64 in MfAudioTrack, and as audio source 1 in MfAudioRecord.
        assertTrue(link.connect("audiosave=1;nsendpacksize=64;audioSource=1"));
        assertEquals("1-64-1", MfAudioRecord.paramstr);
        assertEquals(64, MfAudioTrack.sendpacklen);
        assertEquals(1, MfAudioRecord.audioSource);
        assertTrue(link.isConnected());

        byte[] data = {0x02, 0x00, 0x03, 0x1D, 0x08, (byte) 0xFF};
        assertEquals(6, link.send(data, 0, data.length));
        assertArrayEquals(data, CommBlETest.receive(link, 6));

        link.disconnect();
        assertFalse(link.isConnected());
    }
}
