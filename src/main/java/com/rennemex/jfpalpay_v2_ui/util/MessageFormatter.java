/*
 * Builds the caller's result JSON from a ResponseBuilder: the SDK's result codes are mapped onto
 * three outward codes, and the builder's own JSON is nested under result.
 */
package com.rennemex.jfpalpay_v2_ui.util;

import com.rennemex.jfpalpay_v2_ui.request.ResultCodes;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 支付结果信息：{"code":"0000|0001|0002","payType","result":{"success","mate":{"code","msg"},"result"}}。
 * code 0000 为已处理（成败看 result.success），0001 为失败，0002 为用户取消。
 */
public final class MessageFormatter {

    private MessageFormatter() {}

    public static JSONObject format(ResultCodes codes, String payType) {
        ResponseBuilder rb = new ResponseBuilder(codes);
        rb.setPayType(payType);
        return format(rb);
    }

    public static JSONObject format(ResponseBuilder rb) {
        JSONObject obj = new JSONObject();
        try {
            // SDK00 or a successful builder gives 0000; SDK01 gives 0002; any other code gives
            // 0001.
            if (rb.isSuccess() || ResultCodes.SDK00.getCode().equals(rb.getCode())) {
                obj.put("code", "0000");
            } else {
                obj.put("code", ResultCodes.SDK01.getCode().equals(rb.getCode()) ? "0002" : "0001");
            }
            obj.put("payType", rb.getPayType());
            obj.put("result", new JSONObject(rb.getJson()));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return obj;
    }
}
