package com.rennemex.jfpalpay_v2_ui.request.builder;

import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.util.MessageFormatter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 请求结果：服务端应答 {"code","msg","result":{"success","mate":{"code","msg"},"result":{…}}}，
 * 或 SDK 自己的结果码。
 */
public class ResponseBuilder {
    private final String code;
    private final String message;
    private String payType;
    /**
     * The reply's "result": "success", "mate" (the business status) and the answer's own "result".
     */
    private final JSONObject result;

    public ResponseBuilder(ResultCodes codes) {
        this(codes.getCode(), codes.getValue());
    }

    /**
     * A result given by its code (a ResultCodes name or a reply's code) and message.
     */
    public ResponseBuilder(String code, String message) {
        this.code = code;
        this.message = message;
        result = new JSONObject();
        try {
            result.put("success", ResultCodes.SDK00.getCode().equals(code));
            result.put("mate", new JSONObject().put("code", code).put("msg", message));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * @throws JSONException when the reply is not such an envelope
     */
    public ResponseBuilder(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        code = obj.getString("code");
        message = obj.optString("msg");
        result = obj.getJSONObject("result");
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    /**
     * The reply's code is "0000"; the business status is in mate.
     */
    public boolean isSuccess() {
        return "0000".equals(code);
    }

    /**
     * The result's text, as the SDK's screens hand it on (an SDK result's value, a reply's msg).
     */
    public String getResultCode() {
        return message;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    /**
     * The object that holds "mate".
     */
    public String getJson() {
        return result.toString();
    }

    /**
     * The answer's own data (result.result), or null when there is none.
     */
    public String getData() {
        return result.optString("result", null);
    }

    /**
     * The result text handed back to the caller (see {@link MessageFormatter}).
     */
    public String build() {
        return MessageFormatter.format(this).toString();
    }
}
