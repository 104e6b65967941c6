package com.rennemex.jfpalpay_v2_ui.request.parser;

import com.google.gson.Gson;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.bean.SalesSlipInfo;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 解析支付应答：确认支付的订单与键盘信息，刷卡支付的签购单。
 */
public class SlipInfoBuilder {

    /**
     * Fills info from a confirm-payment (CPK_001) answer: order and trans numbers, pay method and
     * path, the keyboard's keys and the PIN offsets, and the answer itself.
     */
    public void build(ResponseBuilder rb, SDKPayInfo2 info) {
        try {
            JSONObject data = new JSONObject(rb.getData());
            info.setSysOrderId(data.optString("sysOrderId"));
            info.setTransNo(data.optString("transNo"));
            info.setPayMethod(data.optString("payMethod"));
            info.setPath(data.optString("path"));
            info.setKeyboardKeys(strings(data.getJSONArray("rndArray")));
            info.setKeyOffsets(strings(data.getJSONArray("keyOffsets")));
            info.setResultInfo(rb.getData());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The sales slip of a card payment's answer (null without data).
     */
    public SalesSlipInfo build(String data) {
        return new Gson().fromJson(data, SalesSlipInfo.class);
    }

    /**
     * The slip of a paid order's answer.
     */
    public SalesSlipInfo parseSuccess(String data) {
        return build(data);
    }

    /**
     * The slip of a refused order's answer.
     */
    public SalesSlipInfo parseError(String data) {
        return build(data);
    }

    private static String[] strings(JSONArray array) throws JSONException {
        String[] values = new String[array.length()];
        for (int i = 0; i < values.length; i++) {
            values[i] = array.getString(i);
        }
        return values;
    }
}
