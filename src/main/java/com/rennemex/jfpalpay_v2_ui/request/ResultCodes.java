package com.rennemex.jfpalpay_v2_ui.request;

/**
 * SDK 结果码：code 是常量名，value 是说明文字。
 */
public enum ResultCodes {
    SDK00("交易成功"),
    SDK01("用户取消"),
    SDK02("确认支付失败"),
    SDK04("刷卡支付失败"),
    SDK05("下单失败"),
    SDK06("请求失败"),
    SDK07("签名上传失败"),
    SDK08("交易中断"),
    SDK09("设备连接超时"),
    SDK10("刷卡超时"),
    SDK11("数据解析失败"),
    SDK12("NFC不可用"),
    SDK13("响应数据异常"),
    SDK14("读卡失败"),
    SDK15("请求超时，正在重试"),
    SDK18("二维码不符");

    private String value;

    ResultCodes(String value) {
        this.value = value;
    }

    public String getCode() {
        return name();
    }

    public String getValue() {
        return value;
    }

    /**
     * The constant named by a swiper's result code (SDK08 to SDK11).
     */
    public ResultCodes getSDKType(String sdkType) {
        return valueOf(sdkType);
    }

    /**
     * Changes the text of the shared constant and returns it.
     */
    public ResultCodes setValue(String value) {
        this.value = value;
        return this;
    }
}
