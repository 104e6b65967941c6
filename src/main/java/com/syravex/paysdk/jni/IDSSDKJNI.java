package com.syravex.paysdk.jni;

/**
 * Signing and encryption for the payment SDK's requests, done by the native DSSDKEncrypt library.
 */
public interface IDSSDKJNI {

    interface CallListener {
        void onError(String errMsg);
    }

    void addCallListener(CallListener callListener);

    void setEnvironmentFlag(int isShowLog);

    String getDecryptContent(String signStr, String content);

    String getKey();

    String getSignStr(String str);

    String getSignEncryptContentStr(String content);

    String getEncryptContent(String content);
}
