// Stand-in for MoreFun's PosApi callback PinCallback: the PIN block, as hex text.
package com.morefun.f;

public interface PinCallback {
    void onSuccess(String pinBlock);

    void onError(int code, String message);
}
