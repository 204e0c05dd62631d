/*
 * Finds the device's public IP address by asking remote lookup endpoints and keeps the results in
 * the shared singleton. getDeviceIPAsync runs requestIp on a two-thread pool and falls back to
 * requestBkIp when that yields nothing. It stores a non-blank answer in mDeviceIp and posts
 * getResult to the main thread for the callback. getDeviceIPSync and getDeviceIp only read what is
 * stored. initIPv4 and initIPv6 each resolve a lookup domain on a new thread, query its addresses
 * one by one and keep the first non-blank answer in mIpv4 or mIpv6. Settings come from plugin
 * config with built-in fallbacks.
 */
package com.pritatix.sdk.business.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.callback.Callable;
import com.pritatix.sdk.util.AesUtil;
import com.pritatix.sdk.util.BaseUtil;
import com.pritatix.sdk.util.ConstantUtil;
import com.pritatix.sdk.util.HttpUtils;
import com.pritatix.sdk.util.PreCheck;
import com.pritatix.sdk.util.PropertiesUtil;

import java.lang.ref.WeakReference;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class DeviceIpHelper {

    /**
     * Passed as both timeout arguments of HttpUtils.getNew in requestIp and requestBkIp.
     */
    private static final int TIMEOUT = 1000;
    private static final String DEFAULT_DEVICE_IP_URL = "";
    private static final String DEFAULT_DEVICE_IP_BK_URL = "";

    /**
     * Fills the "gameCode" placeholder in mIpUrl; the constructor overwrites it with the GAME
     * property unless the config read throws first.
     */
    private String mGame = "lt";

    /**
     * Only "0" turns off the remote lookup in getDeviceIPAsync; any other value leaves it on.
     */
    private String mSwitch;
    private String mIpv6 = "";
    private String mIpv4 = "";
    private String mIpUrl;
    private String mIpBkUrl;
    /**
     * Baseline address: getResult reports isDefaultIP "1" while mDeviceIp still equals it, meaning
     * no lookup has replaced it.
     */
    private String mDefaultIp;
    /**
     * Written by pool threads in getDeviceIPAsync and read by getResult on the caller's thread or
     * the main thread.
     */
    private String mDeviceIp;
    private WeakReference<Context> weakReference;
    private ExecutorService executorService;

    public DeviceIpHelper() {
        mSwitch = "1";
        mIpUrl =
                AesUtil.aesDecrypt(DEFAULT_DEVICE_IP_URL);
        mIpBkUrl =
                AesUtil
                        .aesDecrypt(DEFAULT_DEVICE_IP_BK_URL);
        mDeviceIp =
                mDefaultIp =
                        AesUtil.decrypt(DEFAULT_DEVICE_IP_URL);
        // Two workers, so at most two lookups run at once and further calls wait in the pool's
        // queue.
        executorService = Executors.newFixedThreadPool(2);
        try {
            // If the config is missing, config.get throws and the catch keeps the defaults set
            // above, including mGame "lt", because the GAME read below is skipped too.
            Map<String, Object> config =
                    SdkConfigManager.getInstanse()
                            .getPlugConfig("deviceIp");
            String switchValue = String.valueOf(config.get("switch"));
            String ipUrl = String.valueOf(config.get("ipUrl"));
            String backupUrl = String.valueOf(config.get("backupUrl"));
            String defaultIp = String.valueOf(config.get("defaultIp"));
            if (!PreCheck.isAnyBlankOrNull(switchValue)) {
                mSwitch = switchValue;
            }
            if (!PreCheck.isAnyBlankOrNull(ipUrl)) {
                mIpUrl = ipUrl;
            }
            if (!PreCheck.isAnyBlankOrNull(backupUrl)) {
                mIpBkUrl = backupUrl;
            }
            // Both fields are set so the stored address starts equal to the baseline and getResult
            // flags it as default until a lookup succeeds.
            if (!PreCheck.isAnyBlankOrNull(defaultIp)) {
                mDefaultIp = defaultIp;
                mDeviceIp = defaultIp;
            }
            mGame = PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static DeviceIpHelper getInstance() {
        return DeviceIpHolder.INSTANCE;
    }

    private static class DeviceIpHolder {

        private static final DeviceIpHelper INSTANCE =
                new DeviceIpHelper();
    }

    public String getDeviceIp() {
        return mDeviceIp;
    }

    /**
     * Runs no lookup and only formats the stored address, so before any lookup completes it
     * returns the default with isDefaultIP "1".
     */
    public String getDeviceIPSync(String type) {
        return getResult(type);
    }

    /**
     * 请求客户端ip并进行缓存
     */
    public void initDeviceIp(Context context) {
        try {
            // Starts the IPv4 lookup on its own thread, then queues the public-IP lookup without a
            // callback; neither waits, so this returns at once.
            initIPv4();
            getDeviceIPAsync(context, "", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 异步获取ip，回调在主线程执行
     *
     * @param context
     * @param callable
     */
    public void getDeviceIPAsync(Context context, final String type, final Callable<String> callable) {
        try {
            weakReference = new WeakReference<>(context);
            // With the switch off, the callback runs synchronously on the calling thread with the
            // stored address, not on the main thread.
            if ("0".equals(mSwitch)) {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "获取外网ip功能已关闭");
                if (callable != null) {
                    callable.call(getResult(type));
                }
                return;
            }
            executorService.execute(
                    new Runnable() {
                        @Override
                        public void run() {
                            try {
                                String ip = requestIp();
                                // The backup endpoint is tried only when the primary returns blank
                                // or fails.
                                if (PreCheck.isAnyBlankOrNull(ip)) {
                                    ip = requestBkIp();
                                }
                                // A blank result leaves the previous mDeviceIp, such as the
                                // default, in place.
                                if (!PreCheck.isAnyBlankOrNull(ip)) {
                                    mDeviceIp = ip;
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            try {
                                if (callable != null) {
                                    // Posting to the main looper makes the callback run on the
                                    // main thread after the lookup, whatever thread called this
                                    // method.
                                    new Handler(Looper.getMainLooper())
                                            .post(
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            callable.call(getResult(type));
                                                        }
                                                    });
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
        } catch (Exception e) {
            e.printStackTrace();
            // If submitting the task fails, for example when the pool rejects it, the callback
            // still runs, synchronously, with the stored address.
            if (callable != null) {
                callable.call(getResult(type));
            }
        }
    }

    /**
     * 获取ip返回值的封装 1、2 返回aes加密的ip，其他返回明文ip
     *
     * @param type
     * @return
     */
    private String getResult(String type) {
        try {
            if (PreCheck.isAnyBlankOrNull(type)) {
                type = "0";
            }
            String defaultIp = "0";
            if (mDeviceIp.equals(mDefaultIp)) {
                defaultIp = "1";
            }
            JSONObject json = new JSONObject();
            json.put("isDefaultIP", defaultIp);
            String resultIp = mDeviceIp;
            if ("1".equals(type)) {
                resultIp = AesUtil.aesEncrypt(mDeviceIp);
            } else if ("2".equals(type)) {
                resultIp =
                        AesUtil.aesEncrypt(mDeviceIp, false);
            } else {
                resultIp = mDeviceIp;
            }
            // A blank address or encryption result becomes "" for types "1" and "2" and the
            // loopback address for plain text, so plain-text callers always get an address.
            if (PreCheck.isAnyBlankOrNull(resultIp)) {
                if ("1".equals(type) || "2".equals(type)) {
                    resultIp = "";
                } else {
                    resultIp = "127.0.0.1";
                }
            }
            json.put("ip", resultIp);
            return json.toString();
        } catch (Exception e) {
            e.printStackTrace();
            // This fallback marks the address as default; types "1" and "2" get a fixed string in
            // place of the plain loopback address.
            if ("1".equals(type) || "2".equals(type)) {
                return "{\"isDefaultIP\" : \"1\", \"ip\" : \"" + "02VI1W1jqpq5AB23GaAV0A==" + "\"}";
            } else {
                return "{\"isDefaultIP\" : \"1\", \"ip\" : \"127.0.0.1\"}";
            }
        }
    }


    /**
     * 客户端调用ip地址接口，从中提取ip数据，同步阻塞。
     */
    public String requestIp() {
        try {
            // Substitutes the game code into the URL template; a URL without "gameCode" is used
            // unchanged.
            String replaceUrl = mIpUrl.replace("gameCode", mGame);
            String res =
                    HttpUtils.getNew(
                            replaceUrl, TIMEOUT, TIMEOUT);
            // A response containing HttpUtils.NET_ERROR counts as a failed request; a body without
            // an "ip" key makes getString throw, the catch logs it and "" is returned.
            if (!PreCheck.isAnyBlankOrNull(res) && !(res.contains(HttpUtils.NET_ERROR))) {
                String ip = new JSONObject(res).getString("ip");
                if (!PreCheck.isAnyBlankOrNull(ip)) {
                    return ip;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * 客户端调用备用ip地址接口，从中提取ip数据，同步阻塞。
     */
    public String requestBkIp() {
        try {
            String res =
                    HttpUtils.getNew(
                            mIpBkUrl, TIMEOUT, TIMEOUT);
            if (!PreCheck.isAnyBlankOrNull(res) && !(res.contains(HttpUtils.NET_ERROR))) {
                int start = res.indexOf("{");
                int end = res.indexOf("}");
                String filterValue = res.substring(start, end + 1);
                String ip = new JSONObject(filterValue).optString("cip", "");
                if (!PreCheck.isAnyBlankOrNull(ip)) {
                    return ip;
                }
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Unlike initIPv4, this reports its outcome to callable, on the worker thread or, when
     * switched off, on the caller's thread, never through the main looper.
     */
    public void initIPv6(final Callable callable) {
        String ipv6Domain = "";
        String url = "";
        try {
            Map<String, Object> config =
                    SdkConfigManager.getInstanse()
                            .getPlugConfig("ipv6Config");
            // An empty or missing config leaves the lookup on and falls through to the built-in
            // domain and URL.
            if (config != null && config.size() > 0) {
                // Only the exact string "0" disables the lookup; a missing key becomes "null"
                // through String.valueOf and keeps it on.
                boolean ipv6OpenSwitch = !"0".equals(String.valueOf(config.get("IPv6Switch")));
                if (!ipv6OpenSwitch) {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "不开启ipv6获取");
                    if (callable != null) {
                        callable.call("");
                    }
                    return;
                }
                ipv6Domain = String.valueOf(config.get("IPv6Domain"));
                url = String.valueOf(config.get(""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (PreCheck.isAnyBlankOrNull(ipv6Domain)) {
            ipv6Domain = "ipcheck.example";
        }

        // A configured URL must start with "http"; otherwise the built-in URL is used.
        if (PreCheck.isAnyBlankOrNull(url) || !url.startsWith("http")) {
            url = "https://ipcheck.example/myip";
        }
        final String domain = ipv6Domain;
        final String urlValue = url;

        /**
         * 开启线程解析域名对应的ipv6 地址
         */
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> ipv6List = new ArrayList<>();
                    // A failed DNS lookup throws UnknownHostException, which is caught below so
                    // the callback still receives mIpv6, possibly a value from an earlier run.
                    InetAddress[] inetAddresses =
                            InetAddress.getAllByName(domain);
                    if (inetAddresses != null && inetAddresses.length > 0) {
                        for (InetAddress address : inetAddresses) {
                            if (address instanceof Inet6Address) {
                                ipv6List.add(address.getHostAddress());
                            }
                        }
                    }
                    //保证请求头中对应正确的域名
                    Map<String, String> header = new HashMap<>();
                    // The URL's host is replaced by a literal address below, so the domain is sent
                    // as the Host header so the server still sees the right host name.
                    header.put("Host", domain);

                    Map<String, Object> body = new HashMap<>();
                    body.put("project", PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME));

                    //依次用域名对应的ipv6地址请求
                    if (ipv6List.size() > 0) {
                        for (int i = 0; i < ipv6List.size(); i++) {
                            String res = HttpUtils.getForIpv6(urlValue.replace(domain, "[" + ipv6List.get(i) + "]"), body, header);
                            if (!PreCheck.isAnyBlankOrNull(res) && !(res.contains(HttpUtils.NET_ERROR))) {
                                try {
                                    BaseUtil.logDebugMsg(ConstantUtil.TAG, res);
                                    JSONObject jsonObject = new JSONObject(res);
                                    // optString returns "" for a missing key, so a reply without
                                    // an address clears mIpv6 and the loop moves on to the next
                                    // address.
                                    mIpv6 = jsonObject.optString("ip");
                                    if (!PreCheck.isAnyBlankOrNull(mIpv6)) {
                                        if (callable != null) {
                                            callable.call(mIpv6);
                                        }
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // No address gave a usable answer, so the callback receives the last mIpv6
                        // value, which may be blank.
                        if (callable != null) {
                            callable.call(mIpv6);
                        }
                    } else {
                        if (callable != null) {
                            callable.call(mIpv6);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (callable != null) {
                        callable.call(mIpv6);
                    }
                }
            }
        }).start();
    }

    public void initIPv4() {
        String ipv4Domain = "";
        String url = "";
        try {
            Map<String, Object> config =
                    SdkConfigManager.getInstanse()
                            .getPlugConfig("ipv4Config");
            // The config rules match initIPv6, but when the switch is off nothing is reported
            // because this method has no callback.
            if (config != null && config.size() > 0) {
                boolean ipv4OpenSwitch = !"0".equals(String.valueOf(config.get("IPv4Switch")));
                if (!ipv4OpenSwitch) {
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "不开启ipv4获取");
                    return;
                }
                ipv4Domain = String.valueOf(config.get("IPv4Domain"));
                url = String.valueOf(config.get(""));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (PreCheck.isAnyBlankOrNull(ipv4Domain)) {
            ipv4Domain = "ipcheck.example";
        }

        if (PreCheck.isAnyBlankOrNull(url) || !url.startsWith("http")) {
            url = "https://ipcheck.example/myip";
        }

        final String domain = ipv4Domain;
        final String urlValue = url;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    List<String> ipv4List = new ArrayList<>();
                    InetAddress[] inetAddresses =
                            InetAddress.getAllByName(domain);
                    if (inetAddresses != null && inetAddresses.length > 0) {
                        for (InetAddress address : inetAddresses) {
                            if (address instanceof Inet4Address) {
                                ipv4List.add(address.getHostAddress());
                            }
                        }
                    }
                    //保证请求头中对应正确的域名
                    Map<String, String> header = new HashMap<>();
                    header.put("Host", domain);

                    Map<String, Object> body = new HashMap<>();
                    body.put("project", PropertiesUtil.getPropertiesValue(PropertiesUtil.GAME));

                    //依次用域名对应的ipv4地址请求
                    if (ipv4List.size() > 0) {
                        for (int i = 0; i < ipv4List.size(); i++) {
                            // IPv4 literals go into the URL without brackets, and the request goes
                            // through the same HttpUtils.getForIpv6 call as in initIPv6.
                            String res = HttpUtils.getForIpv6(urlValue.replace(domain, ipv4List.get(i)), body, header);
                            if (!PreCheck.isAnyBlankOrNull(res) && !(res.contains(HttpUtils.NET_ERROR))) {
                                try {
                                    BaseUtil.logDebugMsg(ConstantUtil.TAG, res);
                                    JSONObject jsonObject = new JSONObject(res);
                                    mIpv4 = jsonObject.optString("ip");
                                    if (!PreCheck.isAnyBlankOrNull(mIpv4)) {
                                        // Stops at the first address whose reply has a non-blank
                                        // "ip"; callers pick the value up later through getIpv4.
                                        return;
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Reads the field without waiting, so while initIPv6 is still running this may return "" or an
     * older value.
     */
    public String getIpv6() {
        return mIpv6;
    }

    public String getIpv4() {
        return mIpv4;
    }
}
