/*
 * Exercises PayApi's requests against a PayServer started on a free port for each test, with
 * ApiConfig pointed at it. Every request goes through call, which hands an Answers callback to the
 * API and blocks until OkHttp delivers a ResponseBuilder; successes and failures arrive the same
 * way. Card payments follow a fixed order. payByOrderId confirms the order, SlipInfoBuilder copies
 * the reply's trans number, keyboard and offsets into the SDKPayInfo2, and track data and a PIN
 * block are set before payWithCard. The server keeps balances and order states for the length of a
 * test, so earlier payments feed the later wallet, flow and status checks.
 */
package com.rennemex.jfpalpay_v2_ui.request;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.rennemex.jfpalpay_v2_ui.PayInfo;
import com.rennemex.jfpalpay_v2_ui.RennemexEnvironment;
import com.rennemex.jfpalpay_v2_ui.bean.NoCardInfo;
import com.rennemex.jfpalpay_v2_ui.bean.SDKPayInfo2;
import com.rennemex.jfpalpay_v2_ui.bean.SalesSlipInfo;
import com.rennemex.jfpalpay_v2_ui.request.builder.ResponseBuilder;
import com.rennemex.jfpalpay_v2_ui.request.parser.SlipInfoBuilder;
import com.rennemex.jfpalpay_v2_ui.util.MessageFormatter;
import com.rennemex.payserver.PayServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

@RunWith(RobolectricTestRunner.class)
public class PayApiTest {
    private PayServer server;
    /**
     * PayApi is a singleton, so timeouts changed on BaseRequest carry over to later tests unless
     * they are restored, as the retry test does in finally.
     */
    private final PayApi api = PayApi.getInstance();

    /** Keeps the answers, which OkHttp hands over on its own threads. */
    static class Answers extends ResponseCallback {
        /**
         * The queue is unbounded and takes both outcomes. next returns whichever answer came
         * first, and a retried request can put several answers in it.
         */
        final BlockingQueue<ResponseBuilder> queue = new LinkedBlockingQueue<>();

        @Override
        protected void onSuccess(ResponseBuilder rb) {
            queue.add(rb);
        }

        @Override
        protected void onFailure(ResponseBuilder rb) {
            queue.add(rb);
        }

        ResponseBuilder next() throws InterruptedException {
            // Waits at most 20 s. A null result means nothing arrived and fails the test.
            ResponseBuilder rb = queue.poll(20, TimeUnit.SECONDS);
            assertNotNull("no answer", rb);
            return rb;
        }
    }

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the server pick a free port. Both environment URLs point at the same server.
        server = PayServer.start(0);
        ApiConfig.setEnvironment(new RennemexEnvironment(server.url(), server.url()));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * The lambda receives the callback it must pass to the API. Only the first answer is returned.
     */
    private static ResponseBuilder call(Consumer<ResponseCallback> request) throws InterruptedException {
        Answers answers = new Answers();
        request.accept(answers);
        return answers.next();
    }

    private static JSONObject data(ResponseBuilder rb) throws Exception {
        return new JSONObject(rb.getData());
    }

    /**
     * Pay type 2 is set here and comes back as getPayType on pay replies, including failed ones.
     */
    private static PayInfo payInfo(String sysOrderId, String amount) {
        PayInfo info = new PayInfo();
        info.setOrgCode("ORG1");
        info.setMerchantCode("M100");
        info.setMobileNo("13800000000");
        info.setSysTerminalCode("T0001");
        info.setPayType("2");
        info.setSysOrderId(sysOrderId);
        info.setAmount(amount);
        return info;
    }

    /** CPK_001: the order's trans number, keyboard and offsets go into the pay info. */
    private SDKPayInfo2 confirmed(PayInfo info) throws Exception {
        SDKPayInfo2 info2 = new SDKPayInfo2(info);
        ResponseBuilder rb = call(a -> api.payByOrderId(info2, "order", a));
        assertTrue(rb.getMessage(), rb.isSuccess());
        // The order reply is copied into info2 before the track and PIN block are set. That way
        // payWithCard carries the server's trans number, and getKeyboardKeys and getKeyOffsets are
        // filled in.
        new SlipInfoBuilder().build(rb, info2);
        info2.setSwiperInfo("6222020000000000018=2512");
        info2.setPinBlock("8F3A6C1D2B4E5F60");
        return info2;
    }

    private ResponseBuilder payByCard(String sysOrderId, String amount) throws Exception {
        // Confirms and pays one order. This leaves a paid order behind for the wallet and flow
        // queries to count.
        SDKPayInfo2 info2 = confirmed(payInfo(sysOrderId, amount));
        return call(a -> api.payWithCard(info2, a));
    }

    private String status(PayInfo info) throws Exception {
        return new NoCardInfo(call(a -> api.queryPayStatus(info, a))).getCode();
    }

    @Test
    public void cardPaymentIsConfirmedThenPaidWithItsSlip() throws Exception {
        PayInfo info = payInfo("C1", "12345");
        SDKPayInfo2 info2 = confirmed(info);
        // The keyboard has ten distinct keys and six offsets.
        assertEquals(10, new HashSet<>(Arrays.asList(info2.getKeyboardKeys())).size());
        assertEquals(6, info2.getKeyOffsets().length);
        // A confirmed but unpaid order reports status OPQ84; once paid it reports 0000.
        assertEquals("OPQ84", status(info));

        ResponseBuilder paid = call(a -> api.payWithCard(info2, a));
        SalesSlipInfo slip = new SlipInfoBuilder().build(paid.getData());
        // The amount 12345 reaches the slip as 123.45, with two decimal places.
        assertEquals("123.45", slip.getAmount());
        assertEquals("C1", slip.getOrderId());
        // The slip's selectId is the trans number taken from the confirmation.
        assertEquals(info2.getTransNo(), slip.getSelectId());
        assertEquals("M100", slip.getMerchantNo());
        assertEquals("T0001", slip.getTerminalId());
        assertEquals("0000", status(info));
    }

    @Test
    public void qrOrderIsPendingUntilItsCodeIsPaid() throws Exception {
        // This order has no amount. The snCode and terminal code set on it must come back in the
        // status reply.
        PayInfo info = payInfo("Q1", null);
        info.setSnCode("SN42");
        info.setSysTerminalCode("T9");
        NoCardInfo order = new NoCardInfo(call(a -> api.payOrder(new SDKPayInfo2(info), "qr", "WK_002", a)).build());
        assertTrue(order.isSuccess());

        ResponseBuilder pending = call(a -> api.queryPayStatus(info, a));
        assertEquals("OPQ84", new NoCardInfo(pending).getCode());
        assertEquals("SN42", data(pending).getString("snCode"));
        assertEquals("T9", data(pending).getString("sysTerminalCode"));

        // the payer's wallet opens the code
        new OkHttpClient().newCall(new Request.Builder().url(order.getCodeUrl()).build()).execute().close();
        // Opening the code URL marks the order as paid on the server.
        assertEquals("0000", status(info));
    }

    @Test
    public void payerCodePaysUnderThePayInfosBizCode() throws Exception {
        PayInfo info = payInfo("A1", null);
        // The biz code is taken from the PayInfo, and the status reply echoes it back.
        info.setBizCode("WK_014");
        info.setAuthCode("6212345678901234567");
        assertTrue(new NoCardInfo(call(a -> api.payWithAuthCode(new SDKPayInfo2(info), "auth", a)).build()).isSuccess());

        ResponseBuilder paid = call(a -> api.queryPayStatus(info, a));
        assertEquals("0000", new NoCardInfo(paid).getCode());
        assertEquals("WK_014", data(paid).getString("bizCode"));
    }

    @Test
    public void signatureIsUploaded() throws Exception {
        // The server reports the decoded size, so the Base64 text must decode back to all nine
        // bytes.
        byte[] image = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3, 4, 5};
        String b64 = Base64.encodeToString(image, Base64.NO_WRAP);
        ResponseBuilder rb = call(a -> api.uploadSignature(new SDKPayInfo2(payInfo("S1", "1")), b64, a));
        assertTrue(rb.getMessage(), rb.isSuccess());
        assertEquals(image.length, data(rb).getInt("size"));
    }

    @Test
    public void walletShowsPaymentsAndPaysOutWithdrawals() throws Exception {
        // Two paid orders, of 1000 and 2345, give a balance of 3345 and two detail orders.
        payByCard("W1", "1000");
        payByCard("W2", "2345");
        PayInfo info = payInfo(null, "1000");
        SDKPayInfo2 wallet = new SDKPayInfo2(info);
        assertEquals("3345", data(call(a -> api.queryWallet(wallet, "wallet", a))).getString("balance"));
        assertEquals(2, data(call(a -> api.queryWalletDetail(wallet, "wallet", a))).getJSONArray("orders").length());

        // withdraw uses the PayInfo amount of 1000, so 3345 - 1000 = 2345. A batch withdrawal of
        // W2 with amount 2345 then leaves 0.
        assertEquals("2345", data(call(a -> api.withdraw(wallet, "wd", a))).getString("balance"));
        info.setAmount("2345");
        info.setSysOrderIds(Arrays.asList("W2"));
        assertEquals("0", data(call(a -> api.withdrawBatch(wallet, "wd", a))).getString("balance"));

        // With a zero balance, withdrawing 1 is refused. The code 0001 and the server's message
        // sit in the built JSON under result.mate.msg.
        info.setAmount("1");
        ResponseBuilder refused = call(a -> api.withdraw(wallet, "wd", a));
        assertFalse(refused.isSuccess());
        JSONObject result = new JSONObject(refused.build());
        assertEquals("0001", result.getString("code"));
        assertEquals("余额不足", result.getJSONObject("result").getJSONObject("mate").getString("msg"));
    }

    @Test
    public void transFlowListAndDetail() throws Exception {
        payByCard("F1", "500");
        payByCard("F2", "700");
        // With pageSize 1 and pageIndex 2, the one listed item is F2, the second of two payments.
        // total still counts both.
        HashMap<String, Object> page = new HashMap<>();
        page.put("mobileNo", "13800000000");
        page.put("pageSize", 1);
        page.put("pageIndex", 2);
        JSONObject list = data(call(a -> api.getTransFlowList(page, "flow", a)));
        assertEquals(2, list.getInt("total"));
        JSONObject second = list.getJSONArray("list").getJSONObject(0);
        assertEquals("F2", second.getString("sysOrderId"));

        // The detail is looked up by the listed id together with the phone number. The amount
        // comes back as the number 700.
        HashMap<String, Object> id = new HashMap<>();
        id.put("id", second.getString("id"));
        id.put("mobileNo", "13800000000");
        assertEquals(700, data(call(a -> api.getTransFlowDetail(id, "flow", a))).getInt("amount"));
    }

    @Test
    public void publicTasksWithAndWithoutTheirOwnParameters() throws Exception {
        payByCard("P1", "800");
        HashMap<String, Object> params = new HashMap<>();
        params.put("orgCode", "ORG1");
        params.put("bizCode", "QB_001");
        params.put("merchantCode", "M100");
        params.put("mobileNo", "13800000000");
        // The params are posted as they are; the balance after one 800 payment is 800.
        assertEquals("800", data(call(a -> api.postPublicTask("rc-server/openpay/query", params, a))).getString("balance"));

        // With its own parameters, orgCode and bizCode WKQ_001 come from the second map. The first
        // map then names order P1 for the query.
        HashMap<String, Object> own = new HashMap<>();
        own.put("orgCode", "ORG1");
        own.put("bizCode", "WKQ_001");
        params.remove("bizCode");
        params.put("sysOrderId", "P1");
        ResponseBuilder rb = call(a -> api.postPublicTaskWithParams("rc-server/openpay/query", params, own, a));
        assertEquals("0000", new NoCardInfo(rb).getCode());
        assertEquals(800, data(rb).getInt("amount"));
    }

    @Test
    public void timeoutIsRetriedForPayRequestsOnly() throws Exception {
        SDKPayInfo2 info2 = confirmed(payInfo("R1", "100"));
        // Short timeouts make a reply held for 4000 ms count as timed out. They are restored in
        // finally, because BaseRequest's settings outlive the test.
        BaseRequest.setConnectTimeout(5, 2, 5);
        try {
            server.holdReplies(1, 4000);
            Answers answers = new Answers();
            api.payWithCard(info2, answers);
            ResponseBuilder rb = answers.next();
            // The first answer is SDK15, reported while the payment is sent again. More SDK15
            // answers may follow before the retried request succeeds.
            assertEquals("SDK15", rb.getCode());
            while ("SDK15".equals(rb.getCode())) {
                rb = answers.next();
            }
            assertTrue(rb.getMessage(), rb.isSuccess());
            assertEquals("2", rb.getPayType());
            assertEquals("1.00", new SlipInfoBuilder().build(rb.getData()).getAmount());
            // At least two requests containing YK_002 reached the server, and all of them were
            // identical, so each retry resends the same body.
            List<String> sent = server.received().stream().filter(r -> r.contains("\"YK_002\"")).collect(Collectors.toList());
            assertTrue(sent.size() >= 2);
            assertEquals(1, new HashSet<>(sent).size());

            // A wallet query held just as long is not retried. It fails with SDK06 after a single
            // QB_001 request.
            server.holdReplies(1, 4000);
            assertEquals("SDK06", call(a -> api.queryWallet(info2, "wallet", a)).getCode());
            assertEquals(1, server.received().stream().filter(r -> r.contains("\"QB_001\"")).count());
        } finally {
            BaseRequest.setConnectTimeout(10, 10, 10);
        }
    }

    @Test
    public void failuresAndUnusableRepliesReachTheCallbackWithTheirCodes() throws Exception {
        // A PayInfo without an order id gives SDK06 with the message "sysOrderId is empty".
        ResponseBuilder noOrder = call(a -> api.payByOrderId(new SDKPayInfo2(payInfo(null, "1")), "order", a));
        assertEquals("SDK06", noOrder.getCode());
        assertEquals("sysOrderId is empty", noOrder.getMessage());

        HashMap<String, Object> params = new HashMap<>();
        params.put("orgCode", "ORG1");
        params.put("bizCode", "QB_001");
        // An unknown path gives SDK13. Leaving out orgCode gives SDK06.
        assertEquals("SDK13", call(a -> api.postPublicTask("rc-server/no/such/task", params, a)).getCode());
        params.remove("orgCode");
        assertEquals("SDK06", call(a -> api.postPublicTask("rc-server/openpay/query", params, a)).getCode());

        // A 200 reply whose body is HTML rather than JSON is passed directly to
        // RetryCallback.onResponse and reported as SDK13.
        Response broken = new Response.Builder().request(new Request.Builder().url(server.url()).build())
                .protocol(Protocol.HTTP_1_1).code(200).message("OK").body(ResponseBody.create(null, "<html>busy</html>")).build();
        Answers answers = new Answers();
        new RetryCallback(api, "x", answers, server.url(), "2", "{}", ResultCodes.SDK06).onResponse(null, broken);
        assertEquals("SDK13", answers.next().getCode());

        // With the server stopped, the request cannot connect. It gives SDK05 and still carries
        // pay type 2.
        server.stop();
        ResponseBuilder down = call(a -> api.payOrder(new SDKPayInfo2(payInfo("D1", null)), "qr", "WK_002", a));
        assertEquals("SDK05", down.getCode());
        assertEquals("2", down.getPayType());
    }

    @Test
    public void resultCodesMapToTheCodesTheAppReads() throws Exception {
        // SDK00 becomes code 0000 with success true, and SDK01 becomes 0002. SDK04 becomes 0001
        // with success false, and the result code's value is used as the message.
        JSONObject ok = MessageFormatter.format(ResultCodes.SDK00, "2");
        assertEquals("0000", ok.getString("code"));
        assertTrue(ok.getJSONObject("result").getBoolean("success"));
        assertEquals("2", ok.getString("payType"));
        assertEquals("0002", MessageFormatter.format(ResultCodes.SDK01, "2").getString("code"));
        JSONObject failed = MessageFormatter.format(ResultCodes.SDK04, "2");
        assertEquals("0001", failed.getString("code"));
        assertFalse(failed.getJSONObject("result").getBoolean("success"));
        assertEquals(ResultCodes.SDK04.getValue(), failed.getJSONObject("result").getJSONObject("mate").getString("msg"));
    }

    @Test
    public void bizCodeMapsToTheQrType() {
        // setBizCode stores the QR type for a biz code: WK_002 gives 02, WK_003 gives 01, WK_004
        // gives 03 and WK_014 gives 00. c[0] is the assertion message, which names the failing
        // case.
        NoCardInfo info = new NoCardInfo("{\"result\":{\"mate\":{}}}");
        String[][] cases = {{"WK_002", "02"}, {"WK_003", "01"}, {"WK_004", "03"}, {"WK_014", "00"}};
        for (String[] c : cases) {
            info.setBizCode(c[0]);
            assertEquals(c[0], c[1], info.getBizCode());
        }
    }
}
