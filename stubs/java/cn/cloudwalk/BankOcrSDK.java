// Stand-in for cloudwalk's bank card OCR SDK, which can't be had here. Its handle is made only under
// a licence the SDK accepts, and no licence can be checked here, so every licence is refused.
package cn.cloudwalk;

import android.content.Context;

public class BankOcrSDK {
    /** What the SDK answers when it won't work under the licence given. */
    public static final int CW_LICENCE_REFUSED = -1;
    private static BankOcrSDK instance;

    public static synchronized BankOcrSDK getInstance(Context context) {
        if (instance == null) {
            instance = new BankOcrSDK();
        }
        return instance;
    }

    /** 0 when the card reader's handle is made; here the licence is always refused. */
    public int cwCreateCardHandle(Context context, String licence) {
        return CW_LICENCE_REFUSED;
    }
}
