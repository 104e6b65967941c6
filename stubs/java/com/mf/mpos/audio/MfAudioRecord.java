// Stand-in for the receiving half of MoreFun's audio-jack modem (outside code; its decoder needs the
// native libAudioDecode, not here). It records the jack through an AudioRecord (from audioSource) as
// 8-bit PCM and takes each sample as a byte the reader sent, queued in queueData; recvheaderdata
// tells that the reader was heard since the host last sent. With trace on, what is heard is logged
// in hex. The decoder's settings (setDecodeFlag, setBpsBase) and paramstr belong to the missing
// decoder: they are taken, and change nothing here.
package com.mf.mpos.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class MfAudioRecord {
    public static String paramstr = "";
    public static int audioSource = MediaRecorder.AudioSource.MIC;
    public static volatile boolean recvheaderdata;
    public static final Queue<Byte> queueData = new ConcurrentLinkedQueue<Byte>();
    private static volatile Thread recorder;

    public static void setDecodeFlag(int[] flag) {
    }

    public static void setBpsBase(int base) {
    }

    public static synchronized void startRecord(boolean trace, boolean other) {
        stopRecord();
        AudioRecord record = new AudioRecord(audioSource, MfAudioTrack.RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_8BIT, MfAudioTrack.BUFFER);
        record.startRecording();
        recorder = new Thread(() -> {
            byte[] samples = new byte[256];
            while (recorder == Thread.currentThread()) {
                int n = record.read(samples, 0, samples.length);
                for (int i = 0; i < n; i++) {
                    queueData.add(samples[i]);
                }
                if (n > 0) {
                    recvheaderdata = true;
                    if (trace) {
                        MfAudioMisc.traceHex("MfAudioRecord", "heard", samples, n);
                    }
                } else {
                    MfAudioMisc.Sleep(5);
                }
            }
            record.stop();
            record.release();
        }, "MfAudioRecord");
        recorder.setDaemon(true);
        recorder.start();
    }

    public static synchronized void stopRecord() {
        recorder = null;
    }
}
