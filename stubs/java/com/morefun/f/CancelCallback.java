// Stand-in for MoreFun's PosApi callback CancelCallback: the end of cancelling.
package com.morefun.f;

public interface CancelCallback {
    void onSuccess();
}
