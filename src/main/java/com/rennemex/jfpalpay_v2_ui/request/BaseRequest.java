/*
 * Builds and sends the SDK's JSON POST requests. The public parameters become top-level keys, and
 * the business JSON is signed and encrypted by CryptoHelper into "sign" and "body". Requests go
 * out asynchronously through one shared OkHttpClient, and each reply reaches a RetryCallback that
 * holds this object so it can resend the same payload. A payload comes from buildPayload, or from
 * buildPublicParams then buildPublicPayload, before request is called.
 */
package com.rennemex.jfpalpay_v2_ui.request;

import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.util.CryptoHelper;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 网络请求：POST 报文 {公共参数…,"sign":签名(明文),"body":加密(明文)}，应答交给 {@link RetryCallback}。
 */
public class BaseRequest {
    private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
    /**
     * What is left of the timeout retries of pay requests, for the whole process.
     */
    static int retryCount = 3;
    /**
     * This client is shared by every instance. setConnectTimeout replaces it, so only calls
     * started afterwards use the new timeouts.
     */
    private static OkHttpClient client = new OkHttpClient();
    private final CryptoHelper cryptoHelper = new CryptoHelper();

    /**
     * 设置超时时间（秒）
     */
    public static void setConnectTimeout(int connectTimeout, int readTimeout, int writeTimeout) {
        client = client.newBuilder()
                .connectTimeout(connectTimeout, TimeUnit.SECONDS)
                .readTimeout(readTimeout, TimeUnit.SECONDS)
                .writeTimeout(writeTimeout, TimeUnit.SECONDS)
                .build();
    }

    void request(String path, String payType, Object tag, String payload, ResultCodes resultCode, ResponseCallback callback) {
        // RequestBody.create encodes the payload with the UTF-8 charset named in the JSON media
        // type.
        Request request = new Request.Builder().url(path).tag(tag).post(RequestBody.create(JSON, payload)).build();
        // RetryCallback names its fields (path, key, payType) and resends request(path, key, tag,
        // payType, ...), so its "key" holds the pay type and its "payType" the payload.
        client.newCall(request).enqueue(new RetryCallback(this, tag, callback, path, payType, payload, resultCode));
    }

    /**
     * Without a tag, a timeout is not retried.
     */
    void requestWithoutTag(String url, String payType, String payload, ResultCodes resultCode, ResponseCallback callback) {
        request(url, payType, null, payload, resultCode, callback);
    }

    String buildPayload(SDKPayInfo2 info, String jsonBody, String bizCode) throws JSONException, UnsupportedEncodingException {
        // The body string must parse as a JSON object, or JSONException reaches the caller before
        // anything is sent.
        return buildPublicPayload(new JSONObject(jsonBody), buildPublicParams(info.getPayInfo().getOrgCode(), bizCode));
    }

    HashMap<String, Object> buildPublicParams(String orgCode, String bizCode) {
        HashMap<String, Object> params = new HashMap<>();
        params.put("orgCode", orgCode);
        params.put("bizCode", bizCode);
        return params;
    }

    String buildPublicPayload(JSONObject body, HashMap<String, Object> publicParams) throws JSONException, UnsupportedEncodingException {
        JSONObject payload = new JSONObject();
        // A public parameter named "sign" or "body" is overwritten by the two puts below, since
        // put replaces an existing key.
        for (Map.Entry<String, Object> entry : publicParams.entrySet()) {
            payload.put(entry.getKey(), entry.getValue());
        }
        // Signing and encryption take the same UTF-8 bytes, so the signature covers exactly the
        // plaintext that is encrypted into "body".
        byte[] plain = body.toString().getBytes("UTF-8");
        payload.put("sign", new String(cryptoHelper.sign(plain, true, "UTF-8"), "UTF-8"));
        payload.put("body", new String(cryptoHelper.encrypt(plain, true, "UTF-8"), "UTF-8"));
        return payload.toString();
    }
}
