// Stand-in for the payment server that the payment SDK (com.rennemex.jfpalpay_v2_ui.request.PayApi)
// talks to, which can't be had here. It serves PayApi's paths on 127.0.0.1, opens each request as
// BaseRequest and CryptoHelper write it (checking the sign with DSSDKEncrypt, the stand-in for the
// SDK's signing library), keeps orders in memory (pending until paid) and answers in the envelope
// the SDK parses: {"code","msg","result":{"success","mate":{"code","msg"},"result":{...}}}.
// A QR order is paid by opening its codeUrl, as a payer's wallet would.
package com.rennemex.payserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.syravex.paysdk.jni.DSSDKEncrypt;
import com.syravex.paysdk.jni.StringCodec;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.crypto.Cipher;

public final class PayServer {
    /** An order: a card payment, a QR order or a payer's-code payment. */
    static final class Order {
        int id;
        String sysOrderId, bizCode, merchantCode, mobileNo, snCode, sysTerminalCode, transNo, payTime;
        long amount;
        boolean paid, withdrawn;
        transient String payMethod, path;
    }

    private final HttpServer http;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Order> orders = new LinkedHashMap<>();
    private final Map<String, Long> withdrawals = new HashMap<>();
    private final List<String> received = new ArrayList<>();
    private final List<byte[]> signatures = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final Gson gson = new Gson();
    private int held;
    private long holdMillis;

    private PayServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.setExecutor(executor);
        http.start();
    }

    /** Starts a server on 127.0.0.1 at the port (0: a free one). */
    public static PayServer start(int port) throws IOException {
        return new PayServer(port);
    }

    public static void main(String[] args) throws IOException {
        PayServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("payment server stand-in at " + server.url());
    }

    /** The base URL to give the SDK's environment, for both its URLs. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Each request as it came: its path, a space, its body. */
    public synchronized List<String> received() {
        return new ArrayList<>(received);
    }

    /** A slow network: the next count replies are sent after millis. */
    public synchronized void holdReplies(int count, long millis) {
        held = count;
        holdMillis = millis;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String raw = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String reply;
        long hold = 0;
        synchronized (this) {
            received.add(path + " " + raw);
            reply = answer(path, raw);
            if (held > 0) {
                held--;
                hold = holdMillis;
            }
        }
        try {
            Thread.sleep(hold);
            byte[] bytes = reply == null ? new byte[0] : reply.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(reply == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (IOException | InterruptedException e) {
            // the client gave up waiting
        } finally {
            exchange.close();
        }
    }

    /** The reply to a request, or null for an unknown path. */
    private String answer(String path, String raw) {
        if (path.startsWith("/qr/")) {
            return payCode(path.substring(4));
        }
        if (!path.equals("/v2/upload") && !path.startsWith("/rc-server/openpay/") && !path.startsWith("/rc-server/ds/dsTransFlow/V1/")) {
            return null;
        }
        try {
            // the flow queries send their envelope URL-encoded
            JsonObject req = JsonParser.parseString(raw.startsWith("{") ? raw : URLDecoder.decode(raw, StandardCharsets.UTF_8)).getAsJsonObject();
            String body = path.equals("/v2/upload") ? uploadBody(req) : open(req);
            if (body == null) {
                return refuse("SIGN", "签名错误");
            }
            JsonObject b = JsonParser.parseString(body).getAsJsonObject();
            switch (path) {
                case "/v2/upload": return upload(b);
                case "/rc-server/openpay/trans": return trans(str(req, "bizCode"), b);
                case "/rc-server/openpay/query": return query(str(req, "bizCode"), b);
                case "/rc-server/ds/dsTransFlow/V1/list": return flowList(b);
                case "/rc-server/ds/dsTransFlow/V1/detail": return flowDetail(b);
                default: return null;
            }
        } catch (Exception e) {
            return refuse("FORMAT", "报文格式错误");
        }
    }

    /** The body of an encrypted request, when its sign (of the plain body) checks. */
    private static String open(JsonObject req) throws Exception {
        byte[] plain = DSSDKEncrypt.crypt(Cipher.DECRYPT_MODE, DSSDKEncrypt.key(), StringCodec.decode(str(req, "body")));
        String sign = Base64.getEncoder().encodeToString(DSSDKEncrypt.sha1Sign(plain));
        return StringCodec.encode(sign.getBytes(StandardCharsets.UTF_8)).equals(str(req, "sign"))
                ? new String(plain, StandardCharsets.UTF_8) : null;
    }

    /** The plain body of an upload, when its sign (the body's SHA-1, encrypted) checks. */
    private static String uploadBody(JsonObject req) throws Exception {
        String body = str(req, "body");
        String sign = Base64.getEncoder().encodeToString(DSSDKEncrypt.encryptSha1(body.getBytes(StandardCharsets.UTF_8)));
        return sign.equals(str(req, "sign")) ? body : null;
    }

    private String trans(String bizCode, JsonObject b) {
        if (bizCode == null) {
            return refuse("BIZ", "缺少业务码");
        }
        switch (bizCode) {
            case "CPK_001": return confirm(b);
            case "YK_002": return payWithCard(b);
            case "WD_001": return withdraw(b, null);
            case "WD_002": return withdraw(b, b.getAsJsonArray("sysOrderId"));
        }
        if (bizCode.startsWith("WK")) {
            return str(b, "authCode") != null ? payWithAuthCode(bizCode, b) : placeQrOrder(bizCode, b);
        }
        return refuse("BIZ", "不支持的业务 " + bizCode);
    }

    private String query(String bizCode, JsonObject b) {
        String merchant = str(b, "merchantCode");
        if ("QB_001".equals(bizCode) || "QB_002".equals(bizCode)) {
            JsonObject wallet = new JsonObject();
            wallet.addProperty("merchantCode", merchant);
            wallet.addProperty("balance", String.valueOf(balance(merchant)));
            if ("QB_002".equals(bizCode)) {
                JsonArray paid = new JsonArray();
                for (Order o : orders.values()) {
                    if (o.paid && Objects.equals(o.merchantCode, merchant)) {
                        paid.add(gson.toJsonTree(o));
                    }
                }
                wallet.add("orders", paid);
            }
            return ok(wallet);
        }
        if ("WKQ_001".equals(bizCode)) {
            Order o = orders.get(str(b, "sysOrderId"));
            if (o == null || !Objects.equals(o.merchantCode, merchant)) {
                return refuse("OPQ44", "订单不存在");
            }
            return o.paid ? ok(gson.toJsonTree(o)) : reply("0000", false, "OPQ84", "等待支付", gson.toJsonTree(o));
        }
        return refuse("BIZ", "不支持的业务 " + bizCode);
    }

    /** CPK_001: opens the card payment of an order, with a trans number and a shuffled keyboard. */
    private String confirm(JsonObject b) {
        String sysOrderId = str(b, "sysOrderId");
        Order o = orders.get(sysOrderId);
        if (sysOrderId == null || (o != null && o.paid)) {
            return refuse("CPK01", sysOrderId == null ? "缺少订单号" : "订单已支付");
        }
        o = newOrder(sysOrderId, "YK_002", b);
        o.transNo = String.format("%012d", Math.abs(random.nextLong() % 1_000_000_000_000L));
        o.payMethod = "01";
        o.path = "T1";
        List<String> keys = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            keys.add(String.valueOf(i));
        }
        Collections.shuffle(keys, random);
        JsonArray offsets = new JsonArray();
        for (int i = 0; i < 6; i++) {
            offsets.add(String.valueOf(random.nextInt(10)));
        }
        JsonObject data = new JsonObject();
        data.addProperty("sysOrderId", sysOrderId);
        data.addProperty("transNo", o.transNo);
        data.addProperty("payMethod", o.payMethod);
        data.addProperty("path", o.path);
        data.add("rndArray", gson.toJsonTree(keys));
        data.add("keyOffsets", offsets);
        return ok(data);
    }

    /** YK_002: pays the order its CPK_001 opened; sent again, it answers the same slip. */
    private String payWithCard(JsonObject b) {
        Order o = orders.get(str(b, "sysOrderId"));
        if (o == null || o.transNo == null || !o.transNo.equals(str(b, "transNo"))
                || !o.payMethod.equals(str(b, "payMethod")) || !o.path.equals(str(b, "path"))) {
            return refuse("YK01", "交易不存在");
        }
        if (str(b, "cardInfo") == null || str(b, "cardPassword") == null) {
            return refuse("YK02", "缺少卡信息或密码");
        }
        if (!o.paid) {
            long amount = fen(str(b, "amount"));
            if (amount <= 0) {
                return refuse("YK03", "金额错误");
            }
            o.amount = amount;
            o.mobileNo = str(b, "mobileNo");
            o.sysTerminalCode = str(b, "sysTerminalCode");
            pay(o);
        }
        JsonObject slip = new JsonObject();
        slip.addProperty("terminalId", o.sysTerminalCode);
        slip.addProperty("merchantNo", o.merchantCode);
        slip.addProperty("orderId", o.sysOrderId);
        slip.addProperty("selectId", o.transNo);
        slip.addProperty("transactionType", "消费");
        slip.addProperty("dateTime", o.payTime);
        slip.addProperty("amount", String.format("%d.%02d", o.amount / 100, o.amount % 100));
        return ok(slip);
    }

    private String placeQrOrder(String bizCode, JsonObject b) {
        Order o = orders.get(str(b, "sysOrderId"));
        if (o != null && o.paid) {
            return refuse("WK01", "订单已支付");
        }
        o = newOrder(str(b, "sysOrderId"), bizCode, b);
        JsonObject data = new JsonObject();
        data.addProperty("codeUrl", url() + "qr/" + o.sysOrderId);
        data.addProperty("sysOrderId", o.sysOrderId);
        data.addProperty("transState", "0");
        return ok(data);
    }

    /** A payer's code pays at once. */
    private String payWithAuthCode(String bizCode, JsonObject b) {
        Order o = orders.get(str(b, "sysOrderId"));
        if (o != null && o.paid) {
            return refuse("WK01", "订单已支付");
        }
        o = newOrder(str(b, "sysOrderId"), bizCode, b);
        pay(o);
        JsonObject data = new JsonObject();
        data.addProperty("sysOrderId", o.sysOrderId);
        data.addProperty("transState", "1");
        return ok(data);
    }

    /** The payer's wallet opening a QR order's codeUrl. */
    private String payCode(String sysOrderId) {
        Order o = orders.get(sysOrderId);
        if (o == null || o.paid) {
            return refuse("WK02", o == null ? "订单不存在" : "订单已支付");
        }
        pay(o);
        return ok(gson.toJsonTree(o));
    }

    /** WD_001 takes an amount from the balance; WD_002 takes the listed orders, whose sum is the amount. */
    private String withdraw(JsonObject b, JsonArray sysOrderIds) {
        String merchant = str(b, "merchantCode");
        long amount = fen(str(b, "amount"));
        List<Order> listed = new ArrayList<>();
        if (sysOrderIds != null) {
            long sum = 0;
            for (JsonElement id : sysOrderIds) {
                Order o = orders.get(id.getAsString());
                if (o == null || !o.paid || o.withdrawn || !Objects.equals(o.merchantCode, merchant)) {
                    return refuse("WD02", "订单不可提现 " + id.getAsString());
                }
                listed.add(o);
                sum += o.amount;
            }
            if (sum != amount) {
                return refuse("WD03", "金额与订单不符");
            }
        }
        if (amount <= 0 || amount > balance(merchant)) {
            return refuse("WD01", "余额不足");
        }
        if (sysOrderIds == null) {
            withdrawals.merge(merchant, amount, Long::sum);
        }
        for (Order o : listed) {
            o.withdrawn = true;
        }
        JsonObject data = new JsonObject();
        data.addProperty("amount", String.valueOf(amount));
        data.addProperty("balance", String.valueOf(balance(merchant)));
        data.addProperty("secondToFlag", str(b, "secondToFlag"));
        return ok(data);
    }

    private String flowList(JsonObject b) {
        String mobileNo = str(b, "mobileNo");
        int size = b.get("pageSize").getAsInt();
        int from = (b.get("pageIndex").getAsInt() - 1) * size;
        JsonArray list = new JsonArray();
        int total = 0;
        for (Order o : orders.values()) {
            if (o.mobileNo != null && o.mobileNo.equals(mobileNo)) {
                if (total >= from && total < from + size) {
                    list.add(gson.toJsonTree(o));
                }
                total++;
            }
        }
        JsonObject data = new JsonObject();
        data.addProperty("total", total);
        data.add("list", list);
        return ok(data);
    }

    private String flowDetail(JsonObject b) {
        for (Order o : orders.values()) {
            if (String.valueOf(o.id).equals(str(b, "id")) && o.mobileNo != null && o.mobileNo.equals(str(b, "mobileNo"))) {
                return ok(gson.toJsonTree(o));
            }
        }
        return refuse("TF01", "流水不存在");
    }

    private String upload(JsonObject b) {
        byte[] image;
        try {
            image = Base64.getDecoder().decode(str(b, "handSign"));
        } catch (RuntimeException e) {
            return refuse("UP01", "签名图片无效");
        }
        signatures.add(image);
        JsonObject data = new JsonObject();
        data.addProperty("signId", String.valueOf(signatures.size()));
        data.addProperty("size", image.length);
        return ok(data);
    }

    private Order newOrder(String sysOrderId, String bizCode, JsonObject b) {
        Order o = new Order();
        o.id = orders.size() + 1;
        o.sysOrderId = sysOrderId != null ? sysOrderId : "S" + System.currentTimeMillis() + o.id;
        o.bizCode = bizCode;
        o.merchantCode = str(b, "merchantCode");
        o.mobileNo = str(b, "mobileNo");
        o.snCode = str(b, "snCode");
        o.sysTerminalCode = str(b, "sysTerminalCode");
        Order before = orders.remove(o.sysOrderId);
        if (before != null) {
            o.id = before.id;
        }
        orders.put(o.sysOrderId, o);
        return o;
    }

    private static void pay(Order o) {
        o.paid = true;
        o.payTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
    }

    /** What the merchant's paid orders brought in, less what was withdrawn. */
    private long balance(String merchant) {
        long balance = -withdrawals.getOrDefault(merchant, 0L);
        for (Order o : orders.values()) {
            if (o.paid && !o.withdrawn && Objects.equals(o.merchantCode, merchant)) {
                balance += o.amount;
            }
        }
        return balance;
    }

    /** An amount in fen, or -1. */
    private static long fen(String amount) {
        return amount != null && amount.matches("\\d{1,12}") ? Long.parseLong(amount) : -1;
    }

    private static String str(JsonObject obj, String name) {
        JsonElement e = obj.get(name);
        return e == null || e.isJsonNull() || e.getAsString().isEmpty() ? null : e.getAsString();
    }

    private String ok(JsonElement data) {
        return reply("0000", true, "0000", "成功", data);
    }

    private String refuse(String code, String msg) {
        return reply("0001", false, code, msg, null);
    }

    private String reply(String code, boolean success, String mateCode, String msg, JsonElement data) {
        JsonObject mate = new JsonObject();
        mate.addProperty("code", mateCode);
        mate.addProperty("msg", msg);
        JsonObject result = new JsonObject();
        result.addProperty("success", success);
        result.add("mate", mate);
        if (data != null) {
            result.add("result", data);
        }
        JsonObject reply = new JsonObject();
        reply.addProperty("code", code);
        reply.addProperty("msg", msg);
        reply.add("result", result);
        return reply.toString();
    }
}
