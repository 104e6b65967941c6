/*
 * Holds the caller's description of one payment as plain strings: payer and merchant, order,
 * amount and pay type, location, and the reader and screen choices. Screen, password-free mode and
 * reader model have defaults. Each field is read and written only through its accessors, with no
 * checks or conversions. Being Serializable, a PayInfo can be written whole with Java
 * serialization, so every field it holds must be serializable too.
 */
package com.rennemex.jfpalpay_v2_ui;

import java.io.Serializable;
import java.util.List;

/**
 * 支付信息，由调用方填写；金额单位为分。
 */
public class PayInfo implements Serializable {
    /**
     * Numbers are kept as text too, so each value is handed on exactly as the caller set it;
     * nothing here checks format, emptiness or null.
     */
    private String mobileNo;
    /**
     * This field has a getter but no setter in this class, as do userBankList, activityId,
     * secondToFlag, swiperList, snList and the three timeout and count fields. A PayInfo built
     * with this class's methods alone keeps them at their initial values: null, or {"M60"} for
     * swiperList.
     */
    private String fromMobileNo;
    private String merchantCode;
    private String fromMerchantCode;
    private String merchantName;
    private String merchantMessage;
    private String orgCode;
    private String sysOrderId;
    private String sysTerminalCode;
    private String snCode;
    private String payType;
    private String bizCode;
    private String authCode;
    /**
     * Amount is in fen as text, e.g. "1250" for 12.50 yuan; it is not parsed or range-checked
     * here.
     */
    private String amount;
    private String goodsDesc;
    private String userBankList;
    private String longitude;
    private String latitude;
    private String city;
    private String activityId;
    private String reOrPayFlag;
    private String secondToFlag;
    /**
     * The list must be a serializable List such as ArrayList, or serializing the PayInfo throws
     * NotSerializableException; the same holds for snList.
     */
    private List<String> sysOrderIds;
    /**
     * 刷卡器："名称&MAC&型号&终端号"
     */
    private String blInfo;
    /**
     * 支付界面：界面类名加 4 位后缀（见 RenneMexPay 的 *_SDK）。
     */
    private String appType = RenneMexPay.YMI_SDK;
    /**
     * 免密："1" 时 NFC 卡不输密码直接支付。
     */
    private String densityFree = "0";
    private String nfcSnCode;
    private String merchantOrderId;
    /**
     * 可用的刷卡器型号（设备名前缀）。
     */
    private String[] swiperList = {"M60"};
    /**
     * 可用的刷卡器："序列号&终端号"；为空时不限。
     */
    private List<String> snList;
    /**
     * 超时（秒）与请求次数，未填时用 SDK 的设置。
     */
    private String requestTimeout;
    private String readTimeout;
    private String requestAmount;

    public String getMobileNo() {
        return mobileNo;
    }

    public void setMobileNo(String mobileNo) {
        this.mobileNo = mobileNo;
    }

    public String getFromMobileNo() {
        return fromMobileNo;
    }

    public String getMerchantCode() {
        return merchantCode;
    }

    public void setMerchantCode(String merchantCode) {
        this.merchantCode = merchantCode;
    }

    public String getFromMerchantCode() {
        return fromMerchantCode;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public void setMerchantName(String merchantName) {
        this.merchantName = merchantName;
    }

    public String getMerchantMessage() {
        return merchantMessage;
    }

    public void setMerchantMessage(String merchantMessage) {
        this.merchantMessage = merchantMessage;
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getSysOrderId() {
        return sysOrderId;
    }

    public void setSysOrderId(String sysOrderId) {
        this.sysOrderId = sysOrderId;
    }

    public String getSysTerminalCode() {
        return sysTerminalCode;
    }

    public void setSysTerminalCode(String sysTerminalCode) {
        this.sysTerminalCode = sysTerminalCode;
    }

    public String getSnCode() {
        return snCode;
    }

    public void setSnCode(String snCode) {
        this.snCode = snCode;
    }

    public String getPayType() {
        return payType;
    }

    public void setPayType(String payType) {
        this.payType = payType;
    }

    public String getBizCode() {
        return bizCode;
    }

    public void setBizCode(String bizCode) {
        this.bizCode = bizCode;
    }

    public String getAuthCode() {
        return authCode;
    }

    public void setAuthCode(String authCode) {
        this.authCode = authCode;
    }

    public String getAmount() {
        return amount;
    }

    public void setAmount(String amount) {
        this.amount = amount;
    }

    public String getGoodsDesc() {
        return goodsDesc;
    }

    public void setGoodsDesc(String goodsDesc) {
        this.goodsDesc = goodsDesc;
    }

    public String getUserBankList() {
        return userBankList;
    }

    public String getLongitude() {
        return longitude;
    }

    public void setLongitude(String longitude) {
        this.longitude = longitude;
    }

    public String getLatitude() {
        return latitude;
    }

    public void setLatitude(String latitude) {
        this.latitude = latitude;
    }

    public String getCity() {
        return city;
    }

    public void setCity(String city) {
        this.city = city;
    }

    public String getActivityId() {
        return activityId;
    }

    public String getReOrPayFlag() {
        return reOrPayFlag;
    }

    public void setReOrPayFlag(String reOrPayFlag) {
        this.reOrPayFlag = reOrPayFlag;
    }

    public String getSecondToFlag() {
        return secondToFlag;
    }

    public List<String> getSysOrderIds() {
        return sysOrderIds;
    }

    /**
     * Stores the caller's list reference as given, so later changes to that list show through this
     * PayInfo.
     */
    public void setSysOrderIds(List<String> sysOrderIds) {
        this.sysOrderIds = sysOrderIds;
    }

    public String getBlInfo() {
        return blInfo;
    }

    /**
     * The first "&"-separated part is the reader's name, as in the entries of the reader list.
     */
    public void setBlInfo(String blInfo) {
        this.blInfo = blInfo;
    }

    public String getAppType() {
        return appType;
    }

    /**
     * Replaces the RenneMexPay.YMI_SDK default; a null passed here is stored as is.
     */
    public void setAppType(String appType) {
        this.appType = appType;
    }

    public String getDensityFree() {
        return densityFree;
    }

    /**
     * Unless this is called, the value stays at its default "0".
     */
    public void setDensityFree(String densityFree) {
        this.densityFree = densityFree;
    }

    public String getNfcSnCode() {
        return nfcSnCode;
    }

    public void setNfcSnCode(String nfcSnCode) {
        this.nfcSnCode = nfcSnCode;
    }

    public String getMerchantOrderId() {
        return merchantOrderId;
    }

    public void setMerchantOrderId(String merchantOrderId) {
        this.merchantOrderId = merchantOrderId;
    }

    /**
     * Returns the array itself, not a copy, so writing into it changes the reader models of this
     * PayInfo.
     */
    public String[] getSwiperList() {
        return swiperList;
    }

    public List<String> getSnList() {
        return snList;
    }

    public String getRequestTimeout() {
        return requestTimeout;
    }

    public String getReadTimeout() {
        return readTimeout;
    }

    public String getRequestAmount() {
        return requestAmount;
    }
}
