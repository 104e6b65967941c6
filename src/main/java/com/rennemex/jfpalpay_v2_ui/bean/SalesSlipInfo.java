/*
 * Plain holder for a sales slip, filled by Gson from a card payment's answer in SlipInfoBuilder.
 * Gson matches each JSON key to a field name exactly and, as there are no setters, writes the
 * private fields directly. A key the answer lacks leaves its field null, and every value, amount
 * and date included, is kept as text.
 */
package com.rennemex.jfpalpay_v2_ui.bean;

import java.io.Serializable;

/**
 * 签购单，字段名同服务端应答。
 */
public class SalesSlipInfo implements Serializable {
    private String terminalId;
    private String merchantNo;
    private String merchantName;
    private String orderId;
    private String issuingBank;
    private String acquiringBank;
    private String cardNo;
    private String transactionType;
    private String expiry;
    private String cardAssociation;
    private String selectId;
    private String dateTime;
    private String amount;

    public String getTerminalId() {
        return terminalId;
    }

    public String getMerchantNo() {
        return merchantNo;
    }

    public String getMerchantName() {
        return merchantName;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getIssuingBank() {
        return issuingBank;
    }

    public String getAcquiringBank() {
        return acquiringBank;
    }

    public String getCardNo() {
        return cardNo;
    }

    public String getTransactionType() {
        return transactionType;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getCardAssociation() {
        return cardAssociation;
    }

    public String getSelectId() {
        return selectId;
    }

    public String getDateTime() {
        return dateTime;
    }

    public String getAmount() {
        return amount;
    }
}
