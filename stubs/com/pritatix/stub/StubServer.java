/*
 * start builds the single instance once and binds one HttpServer per loopback address on the same
 * port: IPv4 always, IPv6 when that bind succeeds. Both servers carry the same handlers, and later
 * calls return that instance. Handlers read their parameters through form, which merges the query
 * string and the body, a body value replacing a query value of the same name. They answer through
 * reply, which sets a text/plain type and counts each path in hits once sInstance is set. The
 * checks in this class answer 200 with an error body, and unknown paths get 404. The collected
 * lists and hits are shared by both servers for the life of the process.
 */
package com.pritatix.stub;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the SDK's servers (not this project's): one small HTTP server on this machine's loopback,
 * port {@link #PORT}, which ltsdk.properties (testEnvUrl) and ltsdk_config.json point at. Each endpoint works
 * from the request: the IP echo answers the caller's address, the collector and the event log check and keep
 * what they get, the device-id server checks the sign and derives ids. Started by the example and the tests.
 */
public class StubServer {

    public static final int PORT = 18765;
    /** 与 SdkConstant.G_2 相同的签名key */
    private static final String DEVICE_SIGN_KEY = "pritatix_yd_device_sign_2024";
    private static StubServer sInstance;

    /** 事件日志（/logmonitor/event）收到的表单 */
    public final List<Map<String, String>> eventLogs = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    /** 数数收集器收到的事件，每个带上 appid */
    public final List<Map<String, Object>> shushuEvents = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    /** 设备上报（带 accountName 的 /yidun_device_log/new/report） */
    public final List<Map<String, Object>> deviceReports = Collections.synchronizedList(new ArrayList<Map<String, Object>>());
    /** 每个路径被请求的次数 */
    public final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final Gson mGson = new Gson();

    public static synchronized StubServer start() throws Exception {
        if (sInstance == null) {
            StubServer stub = new StubServer();
            stub.bind(InetAddress.getByName("127.0.0.1"));
            try {
                stub.bind(InetAddress.getByName("::1"));
            } catch (Exception e) {
                // 本机无ipv6回环
            }
            sInstance = stub;
        }
        return sInstance;
    }

    public int hits(String path) {
        AtomicInteger count = hits.get(path);
        return count == null ? 0 : count.get();
    }

    private void bind(InetAddress address) throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress(address, PORT), 0);
        server.createContext("/", this::notFound);
        server.createContext("/ip", ex -> reply(ex, 200, json("ip", caller(ex))));
        server.createContext("/myip", ex -> reply(ex, 200, json("ip", caller(ex))));
        server.createContext("/ipbk", ex -> reply(ex, 200, "var returnCitySN = " + json("cip", caller(ex)) + ";"));
        server.createContext("/logmonitor/event", this::eventLog);
        server.createContext("/sync_data", this::collect);
        server.createContext("/yidun_device_log/new/report", this::deviceId);
        server.createContext("/ipcheck", this::ipCheck);
        ChannelEndpoints.register(server);
        PolicyEndpoints.register(server);
        server.start();
    }

    private void notFound(HttpExchange ex) {
        reply(ex, 404, "not found");
    }

    private void eventLog(HttpExchange ex) {
        Map<String, String> form = form(ex);
        if (form.get("type") == null || form.get("project") == null) {
            reply(ex, 200, "{\"status\":\"fail\",\"message\":\"type and project are required\"}");
            return;
        }
        eventLogs.add(form);
        reply(ex, 200, "{\"status\":\"success\"}");
    }

    /**
     * 数数收集器：appid、client 与 data（单条）或 data_list（批量）
     */
    private void collect(HttpExchange ex) {
        Map<String, String> form = form(ex);
        String appid = form.get("appid");
        List<Map<String, Object>> events = new ArrayList<>();
        try {
            if (form.get("data") != null) {
                events.add(mGson.fromJson(form.get("data"), Map.class));
            } else {
                for (Object event : mGson.fromJson(form.get("data_list"), List.class)) {
                    events.add((Map<String, Object>) event);
                }
            }
        } catch (Exception e) {
            reply(ex, 200, "{\"code\":-2,\"msg\":\"data is not json\"}");
            return;
        }
        if (appid == null || appid.isEmpty() || events.isEmpty()) {
            reply(ex, 200, "{\"code\":-1,\"msg\":\"appid and data are required\"}");
            return;
        }
        for (Map<String, Object> event : events) {
            Object type = event.get("#type");
            boolean hasId = event.get("#account_id") != null && !"".equals(event.get("#account_id"))
                    || event.get("#distinct_id") != null && !"".equals(event.get("#distinct_id"));
            if (!hasId || type == null || event.get("#time") == null
                    || "track".equals(type) && event.get("#event_name") == null) {
                reply(ex, 200, "{\"code\":-3,\"msg\":\"#account_id or #distinct_id, #type, #time and #event_name are required\"}");
                return;
            }
        }
        for (Map<String, Object> event : events) {
            event.put("appid", appid);
            shushuEvents.add(event);
        }
        reply(ex, 200, "{\"code\":0}");
    }

    /**
     * 易盾设备id：params为json，sign = md5(key + createDate)
     */
    private void deviceId(HttpExchange ex) {
        Map<String, Object> params;
        try {
            params = mGson.fromJson(form(ex).get("params"), Map.class);
        } catch (Exception e) {
            params = null;
        }
        if (params == null || params.get("createDate") == null
                || !md5(DEVICE_SIGN_KEY + params.get("createDate")).equals(params.get("sign"))) {
            reply(ex, 200, "{\"status\":\"fail\",\"message\":\"sign error\"}");
            return;
        }
        if (params.get("accountName") != null) {
            deviceReports.add(params);
            reply(ex, 200, "{\"status\":\"success\",\"message\":\"ok\"}");
            return;
        }
        String token = String.valueOf(params.get("token"));
        if (token.isEmpty() || "null".equals(token)) {
            reply(ex, 200, "{\"status\":\"fail\",\"message\":\"token is required\"}");
            return;
        }
        Map<String, Object> result = new LinkedHashMap<>();
        result.put("status", "success");
        result.put("data", Collections.singletonMap("deviceId", "yd" + md5(token).substring(0, 16)));
        reply(ex, 200, mGson.toJson(result));
    }

    /**
     * ip检测：设备上报的ip与请求来源一致为pass，否则refuse
     */
    private void ipCheck(HttpExchange ex) {
        Map<String, String> form = form(ex);
        String status = caller(ex).equals(form.get("ip")) && form.get("game") != null ? "pass" : "refuse";
        reply(ex, 200, json("status", status));
    }

    static String caller(HttpExchange ex) {
        return ex.getRemoteAddress().getAddress().getHostAddress();
    }

    String json(String key, String value) {
        return mGson.toJson(Collections.singletonMap(key, value));
    }

    static String md5(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : java.security.MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * url参数与表单体合并
     */
    static Map<String, String> form(HttpExchange ex) {
        Map<String, String> form = new HashMap<>();
        try {
            String query = ex.getRequestURI().getRawQuery();
            String text = (query == null ? "" : query) + "&" + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return form;
    }

    static void reply(HttpExchange ex, int code, String body) {
        try {
            StubServer stub = sInstance;
            if (stub != null) {
                stub.hits.computeIfAbsent(ex.getRequestURI().getPath(), k -> new AtomicInteger()).incrementAndGet();
            }
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
            ex.sendResponseHeaders(code, bytes.length);
            OutputStream os = ex.getResponseBody();
            os.write(bytes);
            os.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
