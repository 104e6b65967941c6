/*
 * Plays the prompt tone with one generator at a time, and the class lock guards start and stop.
 */
package com.rennemex.jfpalpay_v2_ui.voice;

import android.media.AudioManager;
import android.media.ToneGenerator;

/**
 * 提示音：界面需要用户操作时（如输入密码）响一声；startPrompt 为 false 时不响。
 */
public final class VoiceMedia {
    /**
     * 订单详情界面打开后为 true。
     */
    public static boolean startPrompt = false;
    private static ToneGenerator tone;

    private VoiceMedia() {}

    static synchronized void start() {
        // start does nothing while a tone exists, so stop must run before the next start can
        // sound; this is why stop releases the generator and clears it.
        if (startPrompt && tone == null) {
            tone = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, ToneGenerator.MAX_VOLUME / 2);
            tone.startTone(ToneGenerator.TONE_PROP_PROMPT, 300);
        }
    }

    static synchronized void stop() {
        if (tone != null) {
            tone.stopTone();
            tone.release();
            tone = null;
        }
    }
}
