package com.rennemex.jfpalpay_v2_ui.request;

import com.rennemex.jfpalpay_v2_ui.RennemexEnvironment;

/**
 * 服务地址，以 "/" 结尾，由 {@link RennemexEnvironment} 设置。
 */
public final class ApiConfig {
    public static String BASE_URL;
    public static String UPLOAD_BASE_URL;

    private ApiConfig() {}

    /**
     * Sets the base URLs and computes PayApi's URL fields from them again.
     */
    public static void setEnvironment(RennemexEnvironment envi) {
        BASE_URL = envi.getBaseUrl();
        UPLOAD_BASE_URL = envi.getUploadBaseUrl();
        PayApi.queryUrl = BASE_URL + "rc-server/openpay/query";
        PayApi.transUrl = BASE_URL + "rc-server/openpay/trans";
        PayApi.uploadUrl = UPLOAD_BASE_URL + "v2/upload";
        PayApi.transFlowListUrl = BASE_URL + "rc-server/ds/dsTransFlow/V1/list";
        PayApi.transFlowDetailUrl = BASE_URL + "rc-server/ds/dsTransFlow/V1/detail";
    }
}
