/*
 * Immutable pair of server base URLs set at construction; ApiConfig.setEnvironment appends request
 * paths to each, so each must end in "/" or the path runs into the last segment.
 */
package com.rennemex.jfpalpay_v2_ui;

/**
 * 支付服务环境：接口地址与上传地址，各以 "/" 结尾。
 */
public final class RennemexEnvironment {
    private final String baseUrl;
    private final String uploadBaseUrl;

    public RennemexEnvironment(String baseUrl, String uploadBaseUrl) {
        this.baseUrl = baseUrl;
        this.uploadBaseUrl = uploadBaseUrl;
    }

    public String getBaseUrl() {
        return baseUrl;
    }

    public String getUploadBaseUrl() {
        return uploadBaseUrl;
    }
}
