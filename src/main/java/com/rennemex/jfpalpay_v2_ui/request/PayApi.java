/*
 * Builds the JSON request bodies for card payment, order payment, wallet queries, withdrawals,
 * signature upload and transaction-flow queries, and hands each one to the request or
 * requestWithoutTag methods inherited from BaseRequest. Most methods copy fields from SDKPayInfo2
 * and its PayInfo into a JSONObject, wrap it with buildPayload and a fixed or caller-given
 * business code, and post it to transUrl or queryUrl. The public-task methods use
 * buildPublicPayload instead, and the flow queries sign and encrypt the body with the shared
 * CryptoHelper. Instances come only from getInstance, which also creates that helper. Every method
 * returns void, and outcomes arrive through the ResponseCallback.
 */
package com.rennemex.jfpalpay_v2_ui.request;

import android.text.TextUtils;

import com.syravex.paysdk.jni.DSSDKNativeSupport;
import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.util.CryptoHelper;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 收银台、充值、提现API
 */
public final class PayApi extends BaseRequest {
    private static PayApi instance;
    /**
     * Static so that getTransFlowDetail and getTransFlowList use one helper; it is assigned in
     * getInstance at the same moment as instance, so it is set before any instance method can run.
     */
    private static CryptoHelper cryptoHelper;
    /**
     * The endpoint URLs are computed once from ApiConfig when the class loads; they are public and
     * not final, so reassigning one changes the target of every later call that reads it.
     */
    public static String queryUrl = ApiConfig.BASE_URL + "rc-server/openpay/query";
    public static String transUrl = ApiConfig.BASE_URL + "rc-server/openpay/trans";
    public static String uploadUrl = ApiConfig.UPLOAD_BASE_URL + "v2/upload";
    public static String transFlowListUrl = ApiConfig.BASE_URL + "rc-server/ds/dsTransFlow/V1/list";
    public static String transFlowDetailUrl = ApiConfig.BASE_URL + "rc-server/ds/dsTransFlow/V1/detail";

    private PayApi() {}

    public static PayApi getInstance() {
        // The first call creates the helper and the single PayApi together, and later calls return
        // that same object.
        if (instance == null) {
            cryptoHelper = new CryptoHelper();
            instance = new PayApi();
        }
        return instance;
    }

    /**
     * 查询支付结果
     *
     * @param payInfo
     * @param callback
     */
    public void queryPayStatus(PayInfo payInfo, ResponseCallback callback) {
        HashMap<String, Object> paramsMap = new HashMap<>();
        paramsMap.put("sysOrderId", payInfo.getSysOrderId());
        paramsMap.put("orgCode", payInfo.getOrgCode());
        paramsMap.put("merchantCode", payInfo.getMerchantCode());
        paramsMap.put("mobileNo", payInfo.getMobileNo());
        // The status query uses business code WKQ_001 whatever the payment type.
        paramsMap.put("bizCode", "WKQ_001");

        // Goes through the public task path, which reads orgCode and bizCode from the map; a null
        // orgCode leaves the key out of the JSON, getString throws, and the callback gets SDK06.
        postPublicTask("rc-server/openpay/query", paramsMap, callback);
    }


    /**
     * 【信用卡签约/支付】
     *
     * @param info
     * @param callback
     */
    public void payWithCard(final SDKPayInfo2 info, ResponseCallback callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("mobileNo", info.getPayInfo().getMobileNo());
            obj.put("fromMobileNo", info.getPayInfo().getFromMobileNo());
            obj.put("merchantCode", info.getPayInfo().getMerchantCode());
            obj.put("fromMerchantCode", info.getPayInfo().getFromMerchantCode());
            obj.put("payMethod", info.getPayMethod());                       //复合支付类型
            obj.put("amount", info.getAmount());
            obj.put("sysTerminalCode", info.getPayInfo().getSysTerminalCode());
            obj.put("cardInfo", info.getCardInfo());                 //卡号
            obj.put("cardPassword", info.getCardPassword());             //密码信息
            obj.put("sysOrderId", info.getSysOrderId());               //主系统唯一订单号
            obj.put("transNo", info.getTransNo());                  //支付订单号
            obj.put("path", info.getPath());                         //支付路径
            obj.put("userBankList", info.getPayInfo().getUserBankList());
            obj.put("longitude", info.getPayInfo().getLongitude());
            obj.put("latitude", info.getPayInfo().getLatitude());
            obj.put("activityId", info.getPayInfo().getActivityId());
            obj.put("city", info.getPayInfo().getCity());
            obj.put("passwordType", info.getPasswordType());                    //密码类型
            obj.put("needRndArray", "1");

            String path = PayApi.transUrl;
            String payType = info.getPayInfo().getPayType();
            // YK_002 selects the card sign/pay business; the card number, password and password
            // type travel inside the JSON given to buildPayload.
            String playLoad = buildPayload(info, obj.toString(), "YK_002");
            // The fixed tag pay_00 is the one RetryCallback checks, so this request can be
            // reissued after a socket timeout while BaseRequest.retryCount stays positive;
            // requests with other tags report the failure at once.
            request(path, payType, "pay_00", playLoad, ResultCodes.SDK04, callback);
        } catch (Exception e) {
        }
    }


    /**
     * 确认支付（CPK_001）
     *
     * @param info
     * @param callback
     */
    public void confirmPayment(SDKPayInfo2 info, Object tag, ResponseCallback callback) {
        try {
            JSONObject obj = new JSONObject();
            // Only order identifiers and fixed flags are sent: transNo comes from SDKPayInfo2
            // while sysOrderId comes from its PayInfo, and isNfc is always "0" here.
            obj.put("sysOrderId", info.getPayInfo().getSysOrderId());
            obj.put("merchantCode", info.getPayInfo().getMerchantCode());
            obj.put("transNo", info.getTransNo());                  //支付订单号
            obj.put("needRndArray", "1");
            obj.put("isNfc", "0");

            String path = PayApi.transUrl;
            String payType = info.getPayInfo().getPayType();
            String playLoad = buildPayload(info, obj.toString(), "CPK_001");
            // The caller's tag is forwarded unchanged, so whether a timeout is retried depends on
            // whether the caller passes pay_00.
            request(path, payType, tag, playLoad, ResultCodes.SDK02, callback);
        } catch (Exception e) {
        }
    }


    /**
     * Sends an order payment whose business code is chosen by the caller, posting merchant, goods,
     * terminal and location fields to transUrl, with SDK05 as the result code handed to request.
     */
    public void payOrder(SDKPayInfo2 info, Object tag, String bizCode, ResponseCallback callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("merchantMessage", info.getPayInfo().getMerchantMessage());
            obj.put("mobileNo", info.getPayInfo().getMobileNo());
            obj.put("fromMobileNo", info.getPayInfo().getFromMobileNo());
            obj.put("merchantCode", info.getPayInfo().getMerchantCode());
            obj.put("fromMerchantCode", info.getPayInfo().getFromMerchantCode());
            obj.put("merchantName", info.getPayInfo().getMerchantName());
            obj.put("goodsDesc", info.getPayInfo().getGoodsDesc());
            // Unlike payWithCard, sysOrderId here is read from PayInfo rather than from
            // SDKPayInfo2.
            obj.put("sysOrderId", info.getPayInfo().getSysOrderId());
            obj.put("snCode", info.getPayInfo().getSnCode());
            obj.put("city", info.getPayInfo().getCity());
            obj.put("activityId", info.getPayInfo().getActivityId());
            obj.put("longitude", info.getPayInfo().getLongitude());
            obj.put("latitude", info.getPayInfo().getLatitude());
            obj.put("sysTerminalCode", info.getPayInfo().getSysTerminalCode());

            String path = PayApi.transUrl;
            String payType = info.getPayInfo().getPayType();
            String playLoad = buildPayload(info, obj.toString(), bizCode);
            request(path, payType, tag, playLoad, ResultCodes.SDK05, callback);
        } catch (Exception e) {
        }
    }

    /**
     * 上传手写签名
     *
     * @param sdkPayInfo
     * @param handSign
     * @param callback
     */
    public void uploadSignature(SDKPayInfo2 sdkPayInfo, String handSign, ResponseCallback callback) {
        try {
            JSONObject param = new JSONObject();
            JSONObject bodyJson = new JSONObject();

            // The upload body names the merchant and organisation with the keys merchantId and
            // orgId, not the merchantCode and orgCode used by the other requests.
            bodyJson.put("merchantId", sdkPayInfo.getPayInfo().getMerchantCode());
            // Concatenating with an empty string sends a null signature as the text "null" instead
            // of dropping the key.
            bodyJson.put("handSign", handSign + "");
            bodyJson.put("orgId", sdkPayInfo.getPayInfo().getOrgCode());

            String body = bodyJson.toString();
            // The native SDK signs the exact body string, and that same string is sent as plain
            // text under body, so the two must come from one serialisation.
            String sign = DSSDKNativeSupport.getInstance().getSignEncryptContentStr(body);
            param.put("sign", sign);
            param.put("body", body);
            requestWithoutTag(PayApi.uploadUrl, sdkPayInfo.getPayInfo().getPayType(), param.toString(), ResultCodes.SDK07, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * 公共请求接口
     *
     * @param params 所有请求{@param params}集合，key值须和方法声明的一致, 包括 {@param bizCode}
     * @param paths  请求路径片段
     */
    public void postPublicTask(String paths, HashMap<String, Object> params, ResponseCallback callback) {
        try {
            JSONObject json = new JSONObject();
            // Every map entry is copied as it is, so the request JSON carries all of the caller's
            // keys, orgCode and bizCode included, alongside the public parameters.
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }

            //组装请求参数
            String url = ApiConfig.BASE_URL + paths;
            // Requires orgCode and bizCode keys in params; without either one getString throws and
            // the callback gets SDK06.
            String playLoad = buildPublicPayload(json, buildPublicParams(json.getString("orgCode"), json.getString("bizCode")));
            // The empty payType and the fixed tag publicTask mean RetryCallback never retries
            // these calls on timeout.
            request(url, "", "publicTask", playLoad, ResultCodes.SDK06, callback);
        } catch (Exception e) {
            // Any exception thrown while building the JSON or starting the request reaches the
            // callback as SDK06.
            callback.onFailure(new ResponseBuilder(ResultCodes.SDK06));
        }
    }

    /**
     * 公共请求接口 规范化
     *
     * @param params   所有请求{@param params}集合，key值须和方法声明的一致, 不包括 {@param bizCode}
     * @param paramMap 一些接口请求需要独特的参数
     * @param paths    请求路径片段
     */
    public void postPublicTaskWithParams(String paths, HashMap<String, Object> params, HashMap<String, Object> paramMap, ResponseCallback callback) {
        try {
            JSONObject json = new JSONObject();
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                json.put(entry.getKey(), entry.getValue());
            }

            //组装请求参数
            String url = ApiConfig.BASE_URL + paths;
            // The public parameters come ready-made from paramMap instead of being derived from
            // orgCode and bizCode, so params need not contain either key.
            String playLoad = buildPublicPayload(json, paramMap);
            request(url, "", "publicTask", playLoad, ResultCodes.SDK06, callback);
        } catch (Exception e) {
        }
    }

    /**
     * 流水详情查询接口
     *
     * @param paramsMap
     * @param tag
     * @param callback
     */
    public void getTransFlowDetail(HashMap<String, Object> paramsMap, Object tag, ResponseCallback callback) {
        JSONObject obj = new JSONObject();
        try {
            JSONObject bodyJson = new JSONObject();

            // A null id or mobileNo in the map makes JSONObject.put drop that key from the body.
            bodyJson.put("id", paramsMap.get("id"));
            bodyJson.put("mobileNo", paramsMap.get("mobileNo"));

            String body = bodyJson.toString();
            // The signature is taken over the plain body bytes, and body is then replaced by its
            // encrypted form. Both byte arrays come from getBytes and become Strings with the
            // platform default charset.
            obj.put("sign", new String(cryptoHelper.sign(body.getBytes(), true, "UTF-8")));

            String playLoad = new String(cryptoHelper.encrypt(body.getBytes(), true, "UTF-8"));

            obj.put("body", playLoad);

            // The whole {sign, body} wrapper is URL-encoded as UTF-8 and sent to
            // transFlowDetailUrl with an empty payType.
            requestWithoutTag(transFlowDetailUrl, "", URLEncoder.encode(obj.toString(), "UTF-8"), ResultCodes.SDK06, callback);
        } catch (Exception e) {
        }
    }

    public void payByOrderId(SDKPayInfo2 sdkPayInfo, Object tag, ResponseCallback callback) {
        // TextUtils.isEmpty treats null and "" alike. A present sysOrderId hands off to
        // confirmPayment (CPK_001) with the same tag and callback. A missing one fails at once
        // with SDK06 carrying the text sysOrderId is empty.
        if (!TextUtils.isEmpty(sdkPayInfo.getPayInfo().getSysOrderId())) {
            confirmPayment(sdkPayInfo, tag, callback); //跳转到第二步
            return;
        } else if (TextUtils.isEmpty(sdkPayInfo.getPayInfo().getSysOrderId())) {
            callback.onFailure(new ResponseBuilder(ResultCodes.SDK06.setValue("sysOrderId is empty")));
            return;
        }

        try {
            JSONObject obj = new JSONObject();
            obj.put("merchantMessage", sdkPayInfo.getPayInfo().getMerchantMessage());
            obj.put("mobileNo", sdkPayInfo.getPayInfo().getMobileNo());
            obj.put("fromMobileNo", sdkPayInfo.getPayInfo().getFromMobileNo());
            obj.put("merchantCode", sdkPayInfo.getPayInfo().getMerchantCode());
            obj.put("fromMerchantCode", sdkPayInfo.getPayInfo().getFromMerchantCode());
            obj.put("reOrPayFlag", sdkPayInfo.getPayInfo().getReOrPayFlag());
            obj.put("longitude", sdkPayInfo.getPayInfo().getLongitude());
            obj.put("latitude", sdkPayInfo.getPayInfo().getLatitude());
            obj.put("transNo", sdkPayInfo.getTransNo());                  //支付订单号
            obj.put("needRndArray", "1");
            obj.put("isNfc", "0");

            String path = PayApi.transUrl;
            String payType = sdkPayInfo.getPayInfo().getPayType();
            String playLoad = buildPayload(sdkPayInfo, obj.toString(), "YK_001");
            request(path, payType, tag, playLoad, ResultCodes.SDK02, callback);
        } catch (Exception e) {
        }
    }


    /**
     * 流水列表查询接口
     *
     * @param paramsMap
     * @param tag
     * @param callback
     */
    public void getTransFlowList(HashMap<String, Object> paramsMap, Object tag, final ResponseCallback callback) {
        JSONObject obj = new JSONObject();
        try {
            JSONObject bodyJson = new JSONObject();

            // Paging values are copied unchanged from the map; absent keys are left out of the
            // body rather than given a default.
            bodyJson.put("mobileNo", paramsMap.get("mobileNo"));
            bodyJson.put("fromMobileNo", paramsMap.get("fromMobileNo"));
            bodyJson.put("pageSize", paramsMap.get("pageSize"));
            bodyJson.put("pageIndex", paramsMap.get("pageIndex"));

            String body = bodyJson.toString();
            // Signing and encryption follow getTransFlowDetail: sign the plain bytes, encrypt the
            // same bytes, then URL-encode the wrapper.
            obj.put("sign", new String(cryptoHelper.sign(body.getBytes(), true, "UTF-8")));
            String playLoad = new String(cryptoHelper.encrypt(body.getBytes(), true, "UTF-8"));
            obj.put("body", playLoad);


            requestWithoutTag(transFlowListUrl, "", URLEncoder.encode(obj.toString(), "UTF-8"), ResultCodes.SDK06, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 钱包余额查询接口   QB_001
     *
     * @param sdkPayInfo
     * @param callback
     */
    public void queryWallet(SDKPayInfo2 sdkPayInfo, Object tag, final ResponseCallback callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("mobileNo", sdkPayInfo.getPayInfo().getMobileNo());
            obj.put("merchantCode", sdkPayInfo.getPayInfo().getMerchantCode());

            String path = queryUrl;
            String payType = sdkPayInfo.getPayInfo().getPayType();
            // The QB_001 balance query and the QB_002 detail query send the same two fields, and
            // both go to queryUrl rather than transUrl; only the business code given to
            // buildPayload differs.
            String playLoad = buildPayload(sdkPayInfo, obj.toString(), "QB_001");
            request(path, payType, tag, playLoad, ResultCodes.SDK06, callback);
        } catch (Exception e) {
        }
    }

    /**
     * 钱包查询 QB_002
     *
     * @param sdkPayInfo
     * @param callback
     */
    public void queryWalletDetail(SDKPayInfo2 sdkPayInfo, Object tag, final ResponseCallback callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("mobileNo", sdkPayInfo.getPayInfo().getMobileNo());
            obj.put("merchantCode", sdkPayInfo.getPayInfo().getMerchantCode());


            String path = queryUrl;
            String payType = sdkPayInfo.getPayInfo().getPayType();
            String playLoad = buildPayload(sdkPayInfo, obj.toString(), "QB_002");
            request(path, payType, tag, playLoad, ResultCodes.SDK06, callback);
        } catch (Exception e) {
        }
    }


    /**
     * 授权码支付，业务码取自支付信息
     *
     * @param sdkPayInfo
     * @param tag
     * @param callback
     */
    public void payWithAuthCode(SDKPayInfo2 sdkPayInfo, Object tag, final ResponseCallback callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("merchantMessage", sdkPayInfo.getPayInfo().getMerchantMessage());
            obj.put("mobileNo", sdkPayInfo.getPayInfo().getMobileNo());
            obj.put("fromMobileNo", sdkPayInfo.getPayInfo().getFromMobileNo());
            obj.put("merchantCode", sdkPayInfo.getPayInfo().getMerchantCode());
            obj.put("merchantName", sdkPayInfo.getPayInfo().getMerchantName());
            obj.put("goodsDesc", sdkPayInfo.getPayInfo().getGoodsDesc());
            obj.put("sysOrderId", sdkPayInfo.getPayInfo().getSysOrderId());
            obj.put("authCode", sdkPayInfo.getPayInfo().getAuthCode());
            obj.put("activityId", sdkPayInfo.getPayInfo().getActivityId());
            obj.put("city", sdkPayInfo.getPayInfo().getCity());
            obj.put("longitude", sdkPayInfo.getPayInfo().getLongitude());
            obj.put("latitude", sdkPayInfo.getPayInfo().getLatitude());

            String path = transUrl;
            String payType = sdkPayInfo.getPayInfo().getPayType();
            // The business code is read from PayInfo instead of being fixed, so the same body
            // serves whichever auth-code payment type the caller configured.
            String playLoad = buildPayload(sdkPayInfo, obj.toString(), sdkPayInfo.getPayInfo().getBizCode());
            request(path, payType, tag, playLoad, ResultCodes.SDK05, callback);
        } catch (Exception e) {
        }
    }


    /**
     * 提现接口 WD_002
     *
     * @param sdkPayInfo
     * @param callback
     */
    public void withdrawBatch(SDKPayInfo2 sdkPayInfo, Object tag, final ResponseCallback callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("mobileNo", sdkPayInfo.getPayInfo().getMobileNo());
            obj.put("merchantCode", sdkPayInfo.getPayInfo().getMerchantCode());
            obj.put("amount", sdkPayInfo.getPayInfo().getAmount());
            // The order ids are wrapped in a JSONArray and sent under the singular key sysOrderId;
            // WD_001 below sends no order ids.
            obj.put("sysOrderId", new JSONArray(sdkPayInfo.getPayInfo().getSysOrderIds()));
            obj.put("secondToFlag", sdkPayInfo.getPayInfo().getSecondToFlag());

            String path = transUrl;
            String payType = sdkPayInfo.getPayInfo().getPayType();
            String playLoad = buildPayload(sdkPayInfo, obj.toString(), "WD_002");
            request(path, payType, tag, playLoad, ResultCodes.SDK06, callback);
        } catch (Exception e) {
        }
    }

    /**
     * 提现接口 WD_001
     *
     * @param sdkPayInfo
     * @param callback
     */
    public void withdraw(SDKPayInfo2 sdkPayInfo, Object tag, final ResponseCallback callback) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("mobileNo", sdkPayInfo.getPayInfo().getMobileNo());
            obj.put("merchantCode", sdkPayInfo.getPayInfo().getMerchantCode());
            obj.put("amount", sdkPayInfo.getPayInfo().getAmount());
            obj.put("secondToFlag", sdkPayInfo.getPayInfo().getSecondToFlag());

            String path = transUrl;
            String payType = sdkPayInfo.getPayInfo().getPayType();
            // WD_001 sends only mobile number, merchant, amount and secondToFlag.
            String playLoad = buildPayload(sdkPayInfo, obj.toString(), "WD_001");
            request(path, payType, tag, playLoad, ResultCodes.SDK06, callback);
        } catch (Exception e) {
        }
    }
}
