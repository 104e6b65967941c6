// Stand-in for cloudwalk's ID card OCR SDK, which can't be had here. Its recogniser is made only
// under a licence the SDK accepts, and no licence can be checked here, so every licence is refused.
package cn.cloudwalk;

import android.content.Context;

public class IDCardSDK {
    private static IDCardSDK instance;

    public static synchronized IDCardSDK getInstance(Context context) {
        if (instance == null) {
            instance = new IDCardSDK();
        }
        return instance;
    }

    /** 0 when the recogniser is made; here the licence is always refused. */
    public int cwCreateIdCardRecog(Context context, String licence) {
        return BankOcrSDK.CW_LICENCE_REFUSED;
    }
}
