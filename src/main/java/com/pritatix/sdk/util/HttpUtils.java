/*
 * Blocking HTTP helper on HttpURLConnection that sends GET or form-encoded POST requests and
 * returns the body as a UTF-8 string. Every public method ends in request, which returns the
 * NET_ERROR text instead of throwing, so callers compare results with NET_ERROR. toQuery
 * URL-encodes map parameters. The async variants run the same request on a new thread and hand the
 * result to a Callable there.
 */
package com.pritatix.sdk.util;

import com.pritatix.sdk.callback.Callable;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUtils {

    /**
     * Returned both for transport errors and for non-200 status codes; callers detect failure with
     * equals against this constant.
     */
    public static final String NET_ERROR = "您当前网络不佳，请稍后再试";
    /**
     * Default connect and read timeout in milliseconds for post, getForIpv6 and the async methods.
     */
    private static final int TIMEOUT = 10000;

    public static String post(String url, String body) {
        return request("POST", url, body, null, TIMEOUT, TIMEOUT);
    }

    public static String post(String url, Map<String, String> params) {
        return post(url, toQuery(params));
    }

    public static String getNew(String url, int connectTimeout, int readTimeout) {
        return request("GET", url, null, null, connectTimeout, readTimeout);
    }

    public static String getForIpv6(String url, Map<String, Object> query, Map<String, String> headers) {
        String q = toQuery(query);
        // The query is joined with & when the URL already has a ?, otherwise with ?; for example,
        // base "a?x=1" with {k: v} becomes "a?x=1&k=v", and an empty query leaves the URL
        // unchanged.
        return request("GET", q.isEmpty() ? url : url + (url.contains("?") ? "&" : "?") + q, null, headers, TIMEOUT, TIMEOUT);
    }

    public static void asyncGet(final String url, final String params, final Callable<String> callable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A blank params string leaves the URL bare; params are appended as given, with no
                // encoding.
                String fullUrl = PreCheck.isAnyBlank(params) ? url : url + "?" + params;
                // The callback runs on this worker thread, not on the UI thread.
                callable.call(request("GET", fullUrl, null, null, TIMEOUT, TIMEOUT));
            }
        }).start();
    }

    public static void asyncPost(final String url, final String body, final Callable<String> callable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                callable.call(post(url, body));
            }
        }).start();
    }

    private static String toQuery(Map<String, ?> params) {
        StringBuilder sb = new StringBuilder();
        if (params == null) {
            return "";
        }
        try {
            for (Map.Entry<String, ?> entry : params.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                // URLEncoder writes spaces as +, so {"a b": 1} becomes a+b=1, and a null value
                // becomes the text null.
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    /**
     * 网络失败或超时返回 NET_ERROR
     */
    private static String request(String method, String url, String body, Map<String, String> headers, int connectTimeout, int readTimeout) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(connectTimeout);
            conn.setReadTimeout(readTimeout);
            if (headers != null) {
                for (Map.Entry<String, String> header : headers.entrySet()) {
                    conn.setRequestProperty(header.getKey(), header.getValue());
                }
            }
            // A non-null body turns on request output and sets a form-encoded content type, so
            // POST callers pass query-style text.
            if (body != null) {
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream os = conn.getOutputStream();
                os.write(body.getBytes(StandardCharsets.UTF_8));
                os.close();
            }
            // Any status other than 200, including 201 or 204, gives NET_ERROR without reading the
            // body.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return NET_ERROR;
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int len;
            while ((len = is.read(buffer)) != -1) {
                bos.write(buffer, 0, len);
            }
            is.close();
            // The body is decoded as UTF-8 whatever charset the response declares.
            return bos.toString("UTF-8");
        } catch (Exception e) {
            BaseUtil.logErrorMsg(ConstantUtil.TAG, "http error: " + url + " " + e);
            return NET_ERROR;
        } finally {
            // disconnect runs on every path, including the early NET_ERROR returns.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
