/*
 * Parses a payment server JSON reply into a serializable holder of a result code, code URLs, order
 * id and transaction state. Both constructors fill the fields through the setters and put an empty
 * string in place of any absent key. isSuccess then compares the stored code with "0000". A
 * JSONException is only printed, so any field not yet set stays null.
 */
package com.rennemex.jfpalpay_v2_ui.bean;

import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NoCardInfo implements Serializable {
    private String codeUrl;
    private String codeImgUrl;
    private String code;
    private String sysOrderId;
    private String bizCode;
    private String orgCode;
    private String merchantCode;
    private String transState;


    /**
     * 构造方法,回调用
     *
     * @param rb
     */
    public NoCardInfo(ResponseBuilder rb) {
        // Reads code from a "mate" object at the top level of the builder's JSON, whereas the
        // String constructor looks for "mate" inside "result".
        try {
            JSONObject obj = new JSONObject(rb.getJson());
            JSONObject result = obj.getJSONObject("mate");
            setCode(result.has("code") ? result.getString("code") : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    /**
     * 构造方法，网络请求回调用
     *
     * @param json
     */
    public NoCardInfo(String json) {
        try {
            JSONObject obj = new JSONObject(json);
            JSONObject result = obj.getJSONObject("result");
            JSONObject mate = result.getJSONObject("mate");

            // When the outer result wraps an inner "result" object, the URL, order id and state
            // are read from the inner one, while code still comes from the outer result's "mate".
            // For example, {"result":{"mate":{"code":"0000"},"result":{"codeUrl":"u"}}} gives code
            // "0000", codeUrl "u" and empty strings for the rest.
            if (result.has("result")) {
                result = result.getJSONObject("result");
            }

            setCode(mate.has("code") ? mate.getString("code") : "");
            setCodeImgUrl(result.has("codeImgUrl") ? result.getString("codeImgUrl") : "");
            setCodeUrl(result.has("codeUrl") ? result.getString("codeUrl") : "");
            setSysOrderId(result.has("sysOrderId") ? result.getString("sysOrderId") : "");
            setTransState(result.has("transState") ? result.getString("transState") : "");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String getBizCode() {
        return bizCode;
    }

    public void setBizCode(String bizCode) {
        // Maps WK_002 to 02, WK_003 to 01, WK_004 to 03 and anything else to 00; a null argument
        // throws NullPointerException.
        if (bizCode.equals("WK_002")) this.bizCode = "02";
        else if (bizCode.equals("WK_003")) this.bizCode = "01";
        else if (bizCode.equals("WK_004")) this.bizCode = "03";
        else this.bizCode = "00";
    }

    public String getCode() {
        return code;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public String getCodeUrl() {
        return codeUrl;
    }

    public void setCodeImgUrl(String codeImgUrl) {
        this.codeImgUrl = codeImgUrl;
    }

    public void setCodeUrl(String codeUrl) {
        this.codeUrl = codeUrl;
    }

    public boolean isSuccess() {
        // The literal is the receiver of equals, so a null code (left by a parse failure before
        // setCode ran) gives false rather than an exception.
        return "0000".equals(code);
    }

    public void setSysOrderId(String sysOrderId) {
        this.sysOrderId = sysOrderId;
    }

    public void setTransState(String transState) {
        this.transState = transState;
    }
}
