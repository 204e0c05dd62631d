/*
 * Builds policy-view report parameters and posts reports on a worker thread, retrying one saved
 * payload before each new report. setFailDatas stores a payload under a single preferences key,
 * and the next report call sends it first and clears it once the server answers with success.
 */
package com.pritatix.sdk.util;

import android.content.Context;

import com.pritatix.sdk.SdkConfigManager;
import com.pritatix.sdk.bean.PolicyReportTypeItemBean;
import com.pritatix.sdk.callback.Callable;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 协议查看状态上报，上报失败的数据保存在本地，下次上报时补报
 */
public class PolicyReportUtil {

    /**
     * Only one payload fits under this key, so each setFailDatas call replaces any earlier unsent
     * one.
     */
    private static final String FAIL_DATAS_KEY = "policy_report_fail_datas";

    private static class PolicyReportHolder {
        private static final PolicyReportUtil INSTANCE = new PolicyReportUtil();
    }

    public static PolicyReportUtil getInstance() {
        return PolicyReportHolder.INSTANCE;
    }

    /**
     * 上报参数
     *
     * @param extra     附加信息，无则传null
     * @param documents 各文档类型及其md5
     */
    public static Map<String, Object> getPolicyReportParams(Context context, String game, String channelNo, int pageType,
                                                            Object extra, List<PolicyReportTypeItemBean> documents) {
        Map<String, Object> params = new HashMap<>();
        params.put("game", game);
        params.put("channelNo", channelNo);
        params.put("pageType", pageType);
        params.put("sdkVersion", PropertiesUtil.getPropertiesValue(PropertiesUtil.SDK_VERSION_NAME));
        params.put("androidId", AesUtil.aesEncrypt(PhoneUtil.getAndroidId(context), false));
        params.put("oaid", SdkConfigManager.getInstanse().getOaid());
        params.put("time", DateUtil.getTimeFormat(new Date(), "yyyy-MM-dd HH:mm:ss"));
        // extra and documents are stored as objects, so their shape on the wire depends on how the
        // caller serializes this map.
        params.put("extra", extra);
        params.put("documents", documents);
        return params;
    }

    /**
     * 子线程上报，先补报本地保存的失败数据，回调服务端返回
     */
    public void report(final Context context, final String url, final String json, final Callable<String> callable) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                String failDatas = String.valueOf(SharedPreferencesUtil.get(context, FAIL_DATAS_KEY, ""));
                if (!PreCheck.isAnyBlank(failDatas)) {
                    String failResult = HttpUtils.post(url, failDatas);
                    BaseUtil.logDebugMsg(ConstantUtil.TAG, "协议失败数据补报：" + failResult);
                    // Success is found by a substring match on "success"; NET_ERROR or any other
                    // body keeps the saved data for the next call.
                    if (failResult.contains("success")) {
                        SharedPreferencesUtil.put(context, FAIL_DATAS_KEY, "");
                    }
                }
                // The new report is sent even if the retry failed, and only its result reaches the
                // callback, on this worker thread.
                callable.call(HttpUtils.post(url, json));
            }
        }).start();
    }

    /**
     * 保存上报失败的数据，下次上报时补报
     */
    public void setFailDatas(Context context, String json) {
        SharedPreferencesUtil.put(context, FAIL_DATAS_KEY, json);
    }
}
