// Stand-in for the sending half of MoreFun's audio-jack modem (outside code; the modem's encoding is
// not in the tree). It plays the bytes themselves, as 8-bit PCM samples, on the jack through an
// AudioTrack; powerOnPlay starts the playback that powers the reader, and the link is up while it
// runs. The tone settings (sendleading, sendleading2, nMaxVolume, sendpacklen, sendmode) belong to
// the missing encoding: they are taken, and change nothing here.
package com.mf.mpos.audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

public class MfAudioTrack {
    static final int RATE = 44100;
    static final int BUFFER = 4096;

    public static int sendleading;
    public static int sendleading2;
    public static int nMaxVolume;
    public static int sendpacklen;
    public static int sendmode;
    public static volatile boolean isplaypoweron;
    private static AudioTrack track;

    public static synchronized void Init(Context context) {
        if (track == null) {
            track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE, AudioFormat.CHANNEL_OUT_MONO,
                    AudioFormat.ENCODING_PCM_8BIT, BUFFER, AudioTrack.MODE_STREAM);
        }
    }

    public static synchronized void powerOnPlay() {
        if (track != null) {
            track.play();
            isplaypoweron = true;
        }
    }

    public static boolean isconnect() {
        return isplaypoweron;
    }

    public static synchronized void startPlay(byte[] data) {
        if (isplaypoweron) {
            track.write(data, 0, data.length);
        }
    }

    public static synchronized void destory() {
        isplaypoweron = false;
        if (track != null) {
            track.release();
            track = null;
        }
    }
}
