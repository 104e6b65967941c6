/*
 * Turns the OkHttp outcome of a request sent through BaseRequest into ResponseCallback success or
 * failure calls, and tags each ResponseBuilder with the stored key through setPayType. On a socket
 * timeout for the pay_00 tag it reports SDK15 and reissues the same request while the shared
 * static BaseRequest.retryCount allows. Other network errors report the stored resultCode.
 */
package com.rennemex.jfpalpay_v2_ui.request;

import com.rennemex.jfpalpay_v2_ui.util.LogUtil;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

import java.io.IOException;
import java.net.SocketTimeoutException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

class RetryCallback implements Callback {
    final BaseRequest requester;
    final Object tag;
    final ResponseCallback callback;
    final String path;
    final String key;
    final String payType;
    final ResultCodes resultCode;

    RetryCallback(BaseRequest requester, Object tag, ResponseCallback callback,
                   String path, String key, String payType, ResultCodes resultCode) {
        this.requester = requester;
        this.tag = tag;
        this.callback = callback;
        this.path = path;
        this.key = key;
        this.payType = payType;
        this.resultCode = resultCode;
    }

    @Override
    public void onFailure(Call call, IOException e) {

        if (e instanceof SocketTimeoutException) {
            // 支付请求超时时按剩余次数重试（计数每次检查都会减一）
            if (tag != null && tag.equals("pay_00") && BaseRequest.retryCount-- > 0) {
                // The callback receives SDK15 before each retry, so one payment can produce
                // several onFailure calls before its final result.
                callback.onFailure(new ResponseBuilder(ResultCodes.SDK15));
                requester.request(path, key, tag, payType, resultCode, callback);
                return;
            }
        }

        LogUtil.error("net error：%s", e.getMessage());
        ResponseBuilder rb = new ResponseBuilder(resultCode);
        rb.setPayType(key);
        callback.onFailure(rb);
    }

    @Override
    public void onResponse(Call call, Response response) {
        try {
            String json = response.body().string();
            // A body of two characters or fewer, such as {} or an empty string, counts as no data
            // and ends in SDK13.
            if (null == json || json.length() <= 2) {
                throw new Exception();
            }

            ResponseBuilder rb = new ResponseBuilder(json);
            rb.setPayType(key);
            // Success or failure is decided by the parsed ResponseBuilder, so a well-formed server
            // error still goes to onFailure with the server's own code.
            if (rb.isSuccess()) {
                callback.onSuccess(rb);
            } else {
                callback.onFailure(rb);
            }

        } catch (Exception e) {
            // Any read or parse failure, including a null response body, is reported as SDK13 with
            // the stored key.
            e.printStackTrace();
            ResponseBuilder rb = new ResponseBuilder(ResultCodes.SDK13);
            rb.setPayType(key);
            callback.onFailure(rb);
        }
    }
}
