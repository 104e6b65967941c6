// Stand-in for MoreFun's PosApi callback ConnectCallback: the result of connecting.
package com.morefun.f;

public interface ConnectCallback {
    void onSuccess();

    void onError(int code, String message);
}
