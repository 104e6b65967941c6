/*
 * Holds a parsed payment result: the outer code, whether the payment succeeded, and the message.
 */
package com.tordarel.ocr;

/**
 * 支付结果（支付界面返回的 com.rennemex.jfpalpay.msg）：
 * {"code":"0000|0001|0002","result":{"success","mate":{"code","msg"}}}。
 */
public class ResultEntity {
    private String code;
    private Result result;

    /**
     * A code of 0000 means the payment was handled, not that it was paid; result.success gives the
     * outcome.
     */
    public String getCode() {
        return code;
    }

    public Result getResult() {
        return result;
    }

    public static class Result {
        private boolean success;
        private Mate mate;

        public boolean isSuccess() {
            return success;
        }

        public Mate getMate() {
            return mate;
        }
    }

    /**
     * Mate keeps only the message.
     */
    public static class Mate {
        private String msg;

        public String getMsg() {
            return msg;
        }
    }
}
