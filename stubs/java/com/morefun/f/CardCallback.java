// Stand-in for MoreFun's PosApi callback CardCallback: the card read.
package com.morefun.f;

import com.morefun.h.CardInfo;

public interface CardCallback {
    void onSuccess(CardInfo info);

    void onError(int code, String message);
}
