/*
 * Wraps the caller's PayInfo for one card payment and collects what later steps add.
 * SlipInfoBuilder fills the confirmed order data and keyboard layout from the CPK_001 answer; the
 * card data, PIN block or typed password, signature and sales slip follow. Amount, business code
 * and user id are read straight from the PayInfo, so these throw NullPointerException on an
 * instance made with the no-argument constructor. The order id and password getters each pick
 * between two sources, preferring the later one whenever it is not empty.
 */
package com.rennemex.jfpalpay_v2_ui.bean;

import android.text.TextUtils;

import com.rennemex.jfpalpay_v2_ui.PayInfo;

import java.io.Serializable;

/**
 * 一次刷卡支付的信息：调用方的 PayInfo，服务端确认支付（CPK_001）所给的订单信息与键盘，以及卡信息和密码。
 */
public class SDKPayInfo2 implements Serializable {
    private PayInfo payInfo;
    private String sysOrderId;
    private String transNo;
    private String payMethod;
    private String path;
    private String[] keyboardKeys;
    private String[] keyOffsets;
    private String swiperInfo;
    private String pinBlock;
    private String password;
    private String passwordFlag;
    private String pinKey;
    private String signData;
    private String signImage;
    private boolean signed;
    private String resultInfo;
    private SalesSlipInfo salesSlipInfo;

    public SDKPayInfo2() {}

    public SDKPayInfo2(PayInfo payInfo) {
        this.payInfo = payInfo;
    }

    public PayInfo getPayInfo() {
        return payInfo;
    }

    public String getAmount() {
        return payInfo.getAmount();
    }

    public String getBizCode() {
        return payInfo.getBizCode();
    }

    /**
     * 用户：调用方的手机号
     */
    public String getUserId() {
        return payInfo.getMobileNo();
    }

    /**
     * The order number the server confirmed, else the caller's.
     */
    public String getSysOrderId() {
        // TextUtils.isEmpty treats null and "" alike, so a confirm answer without sysOrderId,
        // which optString turns into "", still falls back to the caller's order id.
        return TextUtils.isEmpty(sysOrderId) ? payInfo.getSysOrderId() : sysOrderId;
    }

    public void setSysOrderId(String sysOrderId) {
        this.sysOrderId = sysOrderId;
    }

    public String getTransNo() {
        return transNo;
    }

    public void setTransNo(String transNo) {
        this.transNo = transNo;
    }

    public String getPayMethod() {
        return payMethod;
    }

    public void setPayMethod(String payMethod) {
        this.payMethod = payMethod;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * Filled from the answer's rndArray and returned as the stored array itself; null until a
     * confirm answer has been parsed.
     */
    public String[] getKeyboardKeys() {
        return keyboardKeys;
    }

    public void setKeyboardKeys(String[] keyboardKeys) {
        this.keyboardKeys = keyboardKeys;
    }

    /**
     * Filled from the answer's keyOffsets after the keys, so a missing keyOffsets array leaves
     * this null even when the keys were set.
     */
    public String[] getKeyOffsets() {
        return keyOffsets;
    }

    public void setKeyOffsets(String[] keyOffsets) {
        this.keyOffsets = keyOffsets;
    }

    /**
     * 卡信息：刷卡器或 NFC 读出的数据
     */
    public String getCardInfo() {
        return swiperInfo;
    }

    public void setSwiperInfo(String swiperInfo) {
        this.swiperInfo = swiperInfo;
    }

    public String getPinBlock() {
        return pinBlock;
    }

    public void setPinBlock(String pinBlock) {
        this.pinBlock = pinBlock;
    }

    public void setPinKey(String pinKey) {
        this.pinKey = pinKey;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPasswordFlag(String passwordFlag) {
        this.passwordFlag = passwordFlag;
    }

    /**
     * 密码信息：设备的 PIN 块，没有时为密码键盘的输入
     */
    public String getCardPassword() {
        // An empty or null pinBlock makes this return the typed password, which can itself be null
        // when no password was entered.
        return TextUtils.isEmpty(pinBlock) ? password : pinBlock;
    }

    public String getPasswordType() {
        return passwordFlag;
    }

    public void setSignData(String signData) {
        this.signData = signData;
    }

    /**
     * 签名图片（PNG，Base64），没有签名时为 null
     */
    public String getSignImage() {
        return signImage;
    }

    public void setSignImage(String signImage) {
        this.signImage = signImage;
    }

    public void setSigned(boolean signed) {
        this.signed = signed;
    }

    /**
     * 确认支付（CPK_001）应答的数据
     */
    public String getResultInfo() {
        return resultInfo;
    }

    public void setResultInfo(String resultInfo) {
        this.resultInfo = resultInfo;
    }

    public SalesSlipInfo getSalesSlipInfo() {
        return salesSlipInfo;
    }

    public void setSalesSlipInfo(SalesSlipInfo salesSlipInfo) {
        this.salesSlipInfo = salesSlipInfo;
    }
}
