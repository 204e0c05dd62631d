/*
 * Adds three handlers to a StubServer HTTP server under four paths, with the UC login check
 * mounted twice. The login and order checks answer HTTP 200 with a fail status and a message, and
 * success wraps the data map. order signs its concatenated fields plus a fixed key with MD5, and
 * points notifyUrl back at the address the request reached. The gift report keeps its sids for the
 * life of the process, so only a sid's first correctly signed report gives 0.
 */
package com.pritatix.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the SDK's channel servers (not this project's): UC login verification (a plain sign-in stand-in
 * that checks the sid the UC stand-in made), the channel pay order (a plain billing stand-in that checks the
 * order and signs it) and the move-user gift report (checks the sign, once per sid).
 */
final class ChannelEndpoints {

    /** 支付签名key（下单签名用） */
    private static final String PAY_SIGN_KEY = "pritatix_uc_pay_key";
    private static final String GIFT_SIGN_KEY = "#lt_gift_sign_key#";
    private static final Pattern SID = Pattern.compile("ucsid(\\d+)x([0-9a-f]{8})");
    private static final Gson GSON = new Gson();
    private static final AtomicInteger ORDER_SEQ = new AtomicInteger();
    private static final Set<String> GIFT_SIDS = ConcurrentHashMap.newKeySet();

    private ChannelEndpoints() {
    }

    static void register(HttpServer server) {
        server.createContext("/channel/uc.do", ChannelEndpoints::ucLogin);
        server.createContext("/sdk/channelSafe/uc", ChannelEndpoints::ucLogin);
        server.createContext("/pay/channel/order", ChannelEndpoints::order);
        server.createContext("/gift/report", ChannelEndpoints::giftReport);
    }

    /**
     * sid 须是 UC 替身按规则生成的：ucsid + 账号 + x + md5("uc_sid_" + 账号)前8位
     */
    private static void ucLogin(HttpExchange ex) {
        Map<String, String> form = StubServer.form(ex);
        String sid = form.get("sid");
        Matcher m = SID.matcher(sid == null ? "" : sid);
        if (!m.matches() || !StubServer.md5("uc_sid_" + m.group(1)).startsWith(m.group(2))) {
            StubServer.reply(ex, 200, fail("sid invalid"));
            return;
        }
        if (blank(form.get("game")) || blank(form.get("channelNo")) || !positive(form.get("gameId"))) {
            StubServer.reply(ex, 200, fail("game, channelNo and gameId are required"));
            return;
        }
        Map<String, String> data = new LinkedHashMap<>();
        data.put("accountId", "uc" + m.group(1));
        data.put("creator", "JY");
        StubServer.reply(ex, 200, success(data));
    }

    /**
     * 下单：校验游戏、渠道、用户、角色与金额（分），生成订单号并签名
     */
    private static void order(HttpExchange ex) {
        Map<String, String> form = StubServer.form(ex);
        if (blank(form.get("game")) || blank(form.get("channelNo")) || blank(form.get("userId"))
                || blank(form.get("roleId")) || !positive(form.get("amount"))) {
            StubServer.reply(ex, 200, fail("game, channelNo, userId, roleId and amount are required"));
            return;
        }
        String orderNo = "PX" + System.currentTimeMillis() + ORDER_SEQ.incrementAndGet();
        String callbackInfo = form.get("extInfo") == null ? "" : form.get("extInfo");
        String notifyUrl = "http://" + ex.getLocalAddress().getHostString() + ":" + ex.getLocalAddress().getPort()
                + "/pay/notify/uc";
        String text = "accountId=" + form.get("userId") + "amount=" + form.get("amount") + "callbackInfo=" + callbackInfo
                + "cpOrderId=" + orderNo + "notifyUrl=" + notifyUrl;
        Map<String, String> data = new LinkedHashMap<>();
        data.put("orderNo", orderNo);
        data.put("sign", StubServer.md5(text + PAY_SIGN_KEY));
        data.put("signType", "MD5");
        data.put("notifyUrl", notifyUrl);
        data.put("callbackInfo", callbackInfo);
        StubServer.reply(ex, 200, success(data));
    }

    /**
     * 老用户礼包：sign = md5(sid + gift + ip + key)，每个sid首次0，重复1，签名错-1
     */
    private static void giftReport(HttpExchange ex) {
        Map<String, String> form = StubServer.form(ex);
        String sid = form.get("sid");
        String sign = StubServer.md5(sid + form.get("gift") + form.get("ip") + GIFT_SIGN_KEY);
        int result;
        if (blank(sid) || !sign.equals(form.get("sign"))) {
            result = -1;
        } else {
            result = GIFT_SIDS.add(sid) ? 0 : 1;
        }
        StubServer.reply(ex, 200, "{\"result\":" + result + "}");
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty() || "null".equals(value);
    }

    private static boolean positive(String value) {
        try {
            return Double.parseDouble(value) > 0;
        } catch (Exception e) {
            return false;
        }
    }

    private static String success(Map<String, String> data) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", "success");
        body.put("message", "ok");
        body.put("data", data);
        return GSON.toJson(body);
    }

    private static String fail(String message) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("status", "fail");
        body.put("message", message);
        return GSON.toJson(body);
    }
}
