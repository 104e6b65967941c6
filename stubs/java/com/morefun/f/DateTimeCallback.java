// Stand-in for MoreFun's PosApi callback DateTimeCallback: the reader's date and time.
package com.morefun.f;

public interface DateTimeCallback {
    void onSuccess(String dateTime);

    void onError(int code, String message);
}
