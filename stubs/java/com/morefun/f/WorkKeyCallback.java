// Stand-in for MoreFun's PosApi callback WorkKeyCallback: the result of loading a work key.
package com.morefun.f;

public interface WorkKeyCallback {
    void onSuccess();

    void onError(int code, String message);
}
