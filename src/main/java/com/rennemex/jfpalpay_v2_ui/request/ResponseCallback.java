/*
 * Subclasses receive each result on OkHttp's thread, so any view change must be posted to the main
 * thread.
 */
package com.rennemex.jfpalpay_v2_ui.request;

import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

/**
 * 网络请求回调：服务端应答码为 0000 时 onSuccess，否则（含网络错误）onFailure。在 OkHttp 的线程上调用。
 */
public abstract class ResponseCallback {

    protected abstract void onSuccess(ResponseBuilder rb);

    protected abstract void onFailure(ResponseBuilder rb);
}
