/*
 * Builds an event-log form with type, message, project, channel, AES-encrypted IP and Android ID,
 * and a timestamp. It posts the form to the log-monitor URL from SdkConfigManager, either on a new
 * thread or on the caller's thread, and logs the server's answer.
 */
package com.pritatix.sdk.util;

import android.app.Activity;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.business.helper.DeviceIpHelper;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * 事件日志上报到日志服务（getLogmonitorUrl + /logmonitor/event）
 */
public class ExceptionReportUtil {

    private static final String EVENT_LOG_URL = "/logmonitor/event";

    /**
     * @param isAsync true 在子线程上报
     */
    public static void eventLog(Activity activity, boolean isAsync, String type, String msg, String project, String channelType) {
        final Map<String, String> params = new HashMap<>();
        params.put("type", type);
        params.put("msg", msg);
        params.put("project", project);
        params.put("channelType", channelType);
        // All parameters are gathered on the calling thread, even in async mode, so the worker
        // thread only does the network post.
        params.put("ip", AesUtil.aesEncrypt(DeviceIpHelper.getInstance().getDeviceIp(), false));
        params.put("androidId", AesUtil.aesEncrypt(PhoneUtil.getAndroidId(activity), false));
        params.put("time", DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss"));
        final String url = SdkConfigManager.getInstanse().getLogmonitorUrl() + EVENT_LOG_URL;
        Runnable report = new Runnable() {
            @Override
            public void run() {
                BaseUtil.logDebugMsg(ConstantUtil.TAG, "事件日志上报：" + HttpUtils.post(url, params));
            }
        };
        if (isAsync) {
            new Thread(report).start();
        } else {
            // Synchronous mode blocks the caller until the post returns or times out.
            report.run();
        }
    }
}
