/*
 * Declares static native entry points implemented in the AudioDecode library, which the static
 * initializer loads the first time the class is used. The Java side holds no logic of its own and
 * only logs around the load.
 */
package com.mf.audio.decode;

import android.util.Log;

public class NativeAudioDecode {
    private static String       LOG_TAG         = "nativa.class.pub";
    private static boolean      init            = false;
    static {
        Log.i(LOG_TAG, "before load library");
        // The load runs during class initialization, so if the library is missing, initialization
        // fails on first access and the second log line is never written.
        System.loadLibrary("AudioDecode");
        Log.i(LOG_TAG, "after load library");
    }
    public static native void lib_ver(byte[] ver);
    public static native void lib_init();
    public static native void decode_mode_init(int mode,int rate);
    public static native int decode_mode_proc(int mode,short[] data, int len,byte[] out,int[] switch_);
    public static native void decode_mode1_init(int mode);
    public static native void decode_mode1_proc(short[] data, int len,byte[] out,int[] switch_);
    public static native void decode_mode2_init(int mode);
    public static native void decode_mode2_proc(short[] data, int len,byte[] out,int[] switch_);
    public static native int  genqrcode(byte[] in, int len,int W,int H, int filter ,byte[] out);
}
