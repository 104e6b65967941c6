// Stand-in for MoreFun's PosApi callback ElectricityCallback: the reader's battery level.
package com.morefun.f;

public interface ElectricityCallback {
    void onSuccess(int level);

    void onError(int code, String message);
}
