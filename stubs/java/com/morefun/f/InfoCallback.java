// Stand-in for MoreFun's PosApi callback InfoCallback: the reader's information.
package com.morefun.f;

import com.morefun.h.PosInfo;

public interface InfoCallback {
    void onSuccess(PosInfo info);

    void onError(int code, String message);
}
