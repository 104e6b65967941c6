// Stand-in for MoreFun's PosApi callback DisconnectCallback: the end of disconnecting.
package com.morefun.f;

public interface DisconnectCallback {
    void onSuccess();
}
